/*
 * Stand-in for the data server on the boat, which this repository does not have. It sends the
 * display real messages read from a file and announces itself for discovery.
 *
 *   java stubs/DataServer.java <messages-file> [tcp-port] [announce-host]
 *
 * Each line of the file is one JSON message. Every TCP client gets the lines in order, one a
 * second, from the top again at the end. Every second a UDP datagram holding the TCP port as text
 * goes to announce-host, port 58170 (default 127.0.0.1; on a boat network, the broadcast address).
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DataServer {

    static final int PORT = 58170;

    public static void main(String[] args) throws Exception {
        List<String> messages = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                messages.add(line.trim());
            }
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        InetAddress announceHost = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");

        ServerSocket server = new ServerSocket(port);
        System.out.println("DataServer: " + messages.size() + " messages on port " + port);

        Thread announcer = new Thread(() -> announce(port, announceHost));
        announcer.setDaemon(true);
        announcer.start();

        while (true) {
            Socket client = server.accept();
            new Thread(() -> send(client, messages)).start();
        }
    }

    static void announce(int port, InetAddress host) {
        byte[] text = String.valueOf(port).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            while (true) {
                socket.send(new DatagramPacket(text, text.length, host, PORT));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("DataServer: announcing stopped: " + e);
        }
    }

    static void send(Socket client, List<String> messages) {
        try (Socket socket = client; OutputStream out = socket.getOutputStream()) {
            while (true) {
                for (String message : messages) {
                    out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }
}
