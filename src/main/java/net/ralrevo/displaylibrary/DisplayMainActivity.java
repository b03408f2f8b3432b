package net.ralrevo.displaylibrary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The data side of the display. It connects to the data server, finds it on the network or plays
 * the demo file, and hands each JSON message, one a line, to updateScreen on the UI thread. Only
 * one data, demo or discovery thread runs at a time; resetConnection stops it.
 */
public abstract class DisplayMainActivity extends Activity {

	// The server's default TCP port, and the UDP port its announcements arrive on.
	public static final int PORT = 58170;
	private static final int RETRY_MILLIS = 3000;

	public SharedPreferences settings;
	public SharedPreferences.Editor editor;
	public File ipFile;
	public File demoFile;
	public String url = "";

	private volatile Thread worker = null;
	private Closeable socket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File directory = new File(Environment.getExternalStorageDirectory(), "ralrevo.net");
		ipFile = new File(directory, "ip");
		demoFile = new File(directory, "demo");
	}

	public abstract void updateScreen(String json);

	public abstract void showDialog(String text);

	public abstract void hideDialog();

	/**
	 * The URL in the ip file when there is one, else the one remembered in settings, else "".
	 */
	public String getSavedUrl() {
		if (ipFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(ipFile))) {
				String line = reader.readLine();
				return line == null ? "" : line.trim();
			} catch (IOException e) {
				return "";
			}
		}
		return settings.getString("url", "");
	}

	/**
	 * Connects to host[:port] and keeps connecting again until resetConnection.
	 */
	public void startData(final String url, boolean save) {
		resetConnection();
		this.url = url;
		if (save) {
			editor.putString("url", url);
			editor.commit();
		}
		showDialog("Connecting to " + url);
		start(new Runnable() {
			@Override
			public void run() {
				receive(url);
			}
		});
	}

	/**
	 * Connects to the URL of the ip file, else plays the demo file, else waits for a server's
	 * announcement.
	 */
	public void startDiscovery() {
		resetConnection();
		if (ipFile.exists()) {
			startData(getSavedUrl(), true);
		} else if (demoFile.exists()) {
			start(new Runnable() {
				@Override
				public void run() {
					playDemo();
				}
			});
		} else {
			editor.remove("url");
			editor.commit();
			showDialog("Searching for server");
			start(new Runnable() {
				@Override
				public void run() {
					discover();
				}
			});
		}
	}

	public synchronized void resetConnection() {
		Thread running = worker;
		worker = null;
		if (running != null) {
			running.interrupt();
		}
		close(socket);
	}

	public void hideNavigationOthers() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Without the sticky flag, so that a touch brings the bars back.
	 */
	public void hideNavigationInk() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	public void showNavigationInk() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private void start(Runnable job) {
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		worker = thread;
		thread.start();
	}

	private boolean isCurrent() {
		return worker == Thread.currentThread();
	}

	/**
	 * Keeps the current thread's socket for resetConnection to close; one opened by a thread that
	 * was stopped meanwhile is closed at once.
	 */
	private synchronized void hold(Closeable opened) {
		if (isCurrent()) {
			socket = opened;
		} else {
			close(opened);
		}
	}

	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	private void post(final String message) {
		final Thread sender = Thread.currentThread();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (worker == sender) {
					updateScreen(message);
				}
			}
		});
	}

	private void receive(String url) {
		int colon = url.lastIndexOf(':');
		while (isCurrent()) {
			try (Socket connection = new Socket()) {
				hold(connection);
				String host = colon < 0 ? url : url.substring(0, colon);
				int port = colon < 0 ? PORT : Integer.parseInt(url.substring(colon + 1).trim());
				connection.connect(new InetSocketAddress(host, port), RETRY_MILLIS);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				boolean first = true;
				String line;
				while ((line = reader.readLine()) != null && isCurrent()) {
					if (first) {
						hideDialog();
						first = false;
					}
					post(line);
				}
				if (isCurrent()) {
					showDialog("Connection to " + url + " lost");
				}
			} catch (IOException | RuntimeException e) {
				if (isCurrent()) {
					showDialog("Cannot reach server " + url);
				}
			}
			try {
				Thread.sleep(RETRY_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void playDemo() {
		int played = 1;
		while (isCurrent() && played > 0) {
			played = 0;
			try (BufferedReader reader = new BufferedReader(new FileReader(demoFile))) {
				String line;
				while ((line = reader.readLine()) != null && isCurrent()) {
					if (!line.trim().isEmpty()) {
						post(line);
						played++;
						Thread.sleep(1000);
					}
				}
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A server announces itself with a datagram holding its TCP port as text.
	 */
	private void discover() {
		try (DatagramSocket listener = new DatagramSocket(null)) {
			hold(listener);
			listener.bind(new InetSocketAddress(PORT));
			while (isCurrent()) {
				DatagramPacket packet = new DatagramPacket(new byte[64], 64);
				listener.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim();
				try {
					final String found = packet.getAddress().getHostAddress() + ":" + Integer.parseInt(text);
					final Thread sender = Thread.currentThread();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (worker == sender) {
								startData(found, true);
							}
						}
					});
					return;
				} catch (NumberFormatException e) {
					// not an announcement
				}
			}
		} catch (IOException e) {
			if (isCurrent()) {
				showDialog("Cannot search for server: " + e.getMessage());
			}
		}
	}
}
