/*
 * Runs the main display screen: it builds one of two layouts, shows a chosen set of compass,
 * parameter and graph views, and fills them from JSON messages passed to updateScreen. A stored
 * integer configuration code drives the screen. onCreate reads it, configureDisplay turns it into
 * a display index plus parameter-set indexes, and setDisplay shows or hides the views to match.
 * The long-press menus pick a new code, which saveConfiguration stores before recreating the
 * activity, so the choice is applied from a fresh onCreate. Each message updates nine shared
 * Parameter objects and seven graph series, then binds those objects to the views according to the
 * indexes. A lock file under the ralrevo.net folder, once written, keeps the touch menus off
 * across restarts.
 */
package net.ralrevo.display;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artatech.sdk.InkBookSDK;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.ralrevo.displaylibrary.DisplayMainActivity;
import net.ralrevo.displaylibrary.GraphData;
import net.ralrevo.displaylibrary.GraphDataCourse;
import net.ralrevo.displaylibrary.GraphDataSpeed;
import net.ralrevo.displaylibrary.Parameter;
import net.ralrevo.displaylibrary.Polar;
import net.ralrevo.displaylibrary.ViewCompass;
import net.ralrevo.displaylibrary.ViewFourParameters;
import net.ralrevo.displaylibrary.ViewGraph;
import net.ralrevo.displaylibrary.ViewOneParameter;
import net.ralrevo.displaylibrary.ViewTwoParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends DisplayMainActivity {
    /**
     * Set to this activity in onCreate; the anonymous dialog callbacks reach it as
     * Main.this.context.
     */
    Context context;
    /**
     * Folder ralrevo.net on external storage. onCreate creates it if absent, and the menu writes
     * its ip and lock files here.
     */
    File directory;
    /**
     * If this file exists at startup, onCreate turns touch handling off. The menu's lock choice
     * creates a file at the same path (directory plus "lock").
     */
    File lockfile;
    private RelativeLayout layout;
    private ViewCompass viewCompass;
    private ViewFourParameters viewFour;
    private ViewTwoParameters viewTwo;
    private ViewGraph viewGraph;
    private ViewOneParameter viewParam;
    /**
     * Stored layout code read from preferences. 0-2 are the combined landscape choices, 10-13 show
     * one view, 20-28 show one parameter, and 30-38 show two neighbouring parameters.
     * configureDisplay holds the full mapping.
     */
    private int configuration=0;
    /**
     * True only for codes 0-2 while in landscape. It selects the wide layout and the wide branch
     * of setDisplay.
     */
    private boolean isExtendedScreen=false;
    // Graph values by packets
    public GraphDataCourse  twd_data_short =new GraphDataCourse(1.2f);
    /**
     * Series are numbered 0 to 6 in declaration order: twd short, tws short? No. The order is twd
     * short, twd long, course short, tws short, tws long, speed short, current speed short. That
     * numbering is shared by getGraph, the "3" sample array and the "data0".."data6" keys.
     */
    public GraphDataSpeed   tws_data_short =new GraphDataSpeed(1.2f);
    public GraphDataCourse  twd_data_long  =new GraphDataCourse(12f);
    public GraphDataSpeed   tws_data_long  =new GraphDataSpeed(12f);
    public GraphDataCourse  course_data_short =new GraphDataCourse(1.2f);
    public GraphDataSpeed   speed_data_short =new GraphDataSpeed(1.2f);
    public GraphDataSpeed   current_speed_data_short = new GraphDataSpeed(1.2f);

    /**
     * Last index passed to setDisplay. In the vertical layout: 1 is the compass, 2 and 3 the
     * four-parameter view, 4 the graph, 5 a single parameter, 6 two parameters.
     */
    int displayIndex=1;
    /**
     * 1 binds parameters 1-4 to viewFour and 2 binds parameters 5-8. configureDisplay sets it, and
     * updateScreen applies it on every message.
     */
    int fourParamIndex=1;
    /**
     * Ranges 1-9. Index n binds parameters n-1 and n to viewTwo, with 9 wrapping round to
     * parameters 8 and 0.
     */
    int twoParamIndex=1;
    /**
     * Ranges 1-9. Index n binds parameters[n-1] to viewParam.
     */
    int singleParamIndex=1;
    /**
     * Cleared when the lock file exists or the screen is locked from the menu. While false, no
     * menu listener is installed.
     */
    boolean isTouchEnabled=true;
    /**
     * On InkBook devices onPause finishes the activity while this is true. It is cleared before
     * recreate() and before the first-launch splash, so those pauses don't close the screen.
     */
    boolean exitWhenPausing=true;

    /**
     * Centred message view. It is non-null only while showDialog's text is on screen.
     */
    public TextView alert = null;

    /**
     * True between onPause and onResume.
     */
    boolean isPaused=true;
    /**
     * Comes from key "t". Graph samples are only added once this is positive.
     */
    long serverTimestamp=0;
    /**
     * Comes from key "version". Any value above 1 switches the parameter views to big numbers.
     */
    int version = 1;


    /**
     * Nine slots, filled by keys such as t0..t8 and v0..v8. Slot 0 is always bound to the compass
     * view.
     */
    public Parameter[] parameters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("Main","onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context=this;
        // The nine Parameter objects are created before any view or menu reads their titles. Later
        // messages only change their fields.
        parameters=new Parameter[9];
        for (int t=0;t<parameters.length;t++) {
            parameters[t]=new Parameter();
        }
        // restoring the configuration
        settings = getSharedPreferences("RalreVoDisplay", MODE_PRIVATE);
        editor = settings.edit();
        directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net");
        lockfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net/lock");
        // The folder must exist before the menu writes the ip or lock file into it.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Checked once per creation. Removing the file takes effect the next time the activity is
        // created.
        if (lockfile.exists()) {
            isTouchEnabled=false;
        }
        configuration=settings.getInt("configuration",0);
        // ink
        if (InkBookSDK.isInkBook()) {
            InkBookSDK.setRAPIDMode(this);
            hideNavigationInk();

        } else {
            hideNavigationOthers();
        }
        // Only the combined codes 0-2 can use the wide layout, and only in landscape. For example,
        // code 11 in landscape still gets the vertical layout and shows just the four-parameter
        // view.
        if (configuration==0 || configuration==1 || configuration==2) {
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
                isExtendedScreen=false;
            } else {
                isExtendedScreen=true;
            }
        } else {
            isExtendedScreen=false;
        }
        // Starting layout
        if (isExtendedScreen) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_vertical);
        }
        // Both layouts must provide all five ids, because onResume, onPause and updateScreen use
        // every view without a null check.
        layout = findViewById(R.id.layout);
        viewCompass= findViewById(R.id.viewCompass);
        viewFour= findViewById(R.id.viewFour);
        viewTwo= findViewById(R.id.viewTwo);
        viewGraph= findViewById(R.id.viewGraph);
        viewParam= findViewById(R.id.viewParam);
        // listen touches, launch menu
        if (isTouchEnabled) {
            // On InkBook a single tap calls showNavigationInk. On every device a long press opens
            // the menu, and returning true consumes it.
            if (InkBookSDK.isInkBook()) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("navigation","click");
                        showNavigationInk();
                    }
                });
            }
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.d("navigation","longclick");
                    showMenu();
                    return true;
                }
            });
        }
        // Displaying configuration
        configureDisplay();
        // On a fresh start with no stored URL, pausing for the splash must not finish the
        // activity. The splash is shown only while demoFile is absent.
        if (savedInstanceState==null && settings.getString("url","").isEmpty()) {
            exitWhenPausing=false;
            if (demoFile.exists() == false) {
                //for the first launch show an intro
                Intent i = new Intent(context, Splash.class);
                Bundle b = new Bundle();
                b.putString("file", "info.html");
                i.putExtras(b);
                startActivity(i);
            }
        }
    }

    /**
     * Builds a three-item menu. Item 1's label and action depend on whether ipFile exists, so the
     * same item either clears or sets the connection address.
     */
    public void showMenu() {
        String[] choices=new String[3];

        choices[0]="Display options";
        if (ipFile.exists()) {
            choices[1]="Reset connection URL";
        } else {
            choices[1]="Set connection URL";
        }
        choices[2]="Lock screen";
        new DialogChoose(this, choices, -1) {
            @Override
            public void Callback(int position) {
                switch (position) {
                    case 0:
                        // Orientation, not isExtendedScreen, picks the option list. A landscape
                        // device therefore always sees the nine landscape choices, whatever the
                        // current code.
                        if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
                            showVerticalScreenOptions();
                        } else {
                            showHorizontalScreenOptions();
                        }
                        break;
                    case 1:
                        // Deleting the file and restarting discovery drops the manually set
                        // address.
                        if (ipFile.exists()) {
                            ipFile.delete();
                            startDiscovery();
                        } else {
                            // Prefills the input with this default, or with the current url when
                            // one is known.
                            String ip="0.0.0.0:58170";
                            if (url.isEmpty() == false) {
                                ip=url;
                            }
                            new DialogInputText(Main.this.context, "Connection URL", "Todo message.", ip) {
                                @Override
                                public void Callback(String result) {
                                    try {
                                        // FileWriter(File) truncates the file, so only the latest
                                        // entry is kept. A write error is only logged, and
                                        // discovery still starts.
                                        FileWriter fileWriter = new FileWriter(new File(directory, "ip"));
                                        fileWriter.append(result);
                                        fileWriter.flush();
                                        fileWriter.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    startDiscovery();
                                }
                            };
                        }
                        break;
                    case 2:
                        // The file is written only if absent. This persists the lock for later
                        // runs through onCreate's lockfile check.
                        if (lockfile.exists()==false) {
                            try {
                                FileWriter fileWriter = new FileWriter(new File(directory, "lock"));
                                fileWriter.append("To enable screen touches remove this file");
                                fileWriter.flush();
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Touches are disabled for the current run by replacing the listeners with
                        // ones that do nothing.
                        isTouchEnabled=false;
                        if (InkBookSDK.isInkBook()) {
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                        }
                        // Returning true consumes the long press, so it has no effect at all.
                        layout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                return true;
                            }
                        });
                        new DialogAlert(Main.this.context, "Screen is locked", "To unlock, go to <br/><br/>Apps > Files > <b>ralrevo.net</b> folder <br/><br/>and delete '<b>lock</b>' file.");
                        break;
                }
            }
        };
    }

    /**
     * Turns the configuration code into a display index and, where needed, a parameter-set index.
     * For example, code 12 sets fourParamIndex 2 and display 3, so viewFour shows parameters 5-8.
     * Code 35 sets twoParamIndex 6, showing parameters 5 and 6. Codes 2 and 13 leave
     * fourParamIndex at its current value, and an unknown code falls back to display 2.
     */
    public void configureDisplay() {
        switch (configuration) {
            case 0: fourParamIndex = 1; setDisplay(2); break;
            case 1: fourParamIndex = 2; setDisplay(3); break;
            case 2: setDisplay(4); break;
            case 10: setDisplay(1); break;
            case 11: fourParamIndex = 1; setDisplay(2); break;
            case 12: fourParamIndex = 2; setDisplay(3); break;
            case 13: setDisplay(4); break;
            case 20: singleParamIndex = 1; setDisplay(5); break;
            case 21: singleParamIndex = 2; setDisplay(5); break;
            case 22: singleParamIndex = 3; setDisplay(5); break;
            case 23: singleParamIndex = 4; setDisplay(5); break;
            case 24: singleParamIndex = 5; setDisplay(5); break;
            case 25: singleParamIndex = 6; setDisplay(5); break;
            case 26: singleParamIndex = 7; setDisplay(5); break;
            case 27: singleParamIndex = 8; setDisplay(5); break;
            case 28: singleParamIndex = 9; setDisplay(5); break;
            case 30: twoParamIndex = 1; setDisplay(6); break;
            case 31: twoParamIndex = 2; setDisplay(6); break;
            case 32: twoParamIndex = 3; setDisplay(6); break;
            case 33: twoParamIndex = 4; setDisplay(6); break;
            case 34: twoParamIndex = 5; setDisplay(6); break;
            case 35: twoParamIndex = 6; setDisplay(6); break;
            case 36: twoParamIndex = 7; setDisplay(6); break;
            case 37: twoParamIndex = 8; setDisplay(6); break;
            case 38: twoParamIndex = 9; setDisplay(6); break;
            default: setDisplay(2);
        }
    }


    /**
     * Preselects the menu entry that matches the current code, then either saves a new code or
     * opens a submenu. The landscape-only codes 0-2 map to their single-view counterparts; for
     * example, 1 preselects "2nd screen". A code not listed leaves option 0.
     */
    public void showVerticalScreenOptions() {
        int option = 0;
        switch (configuration) {
            case 0: option = 1; break;
            case 1: option = 2; break;
            case 2: option = 3; break;
            case 10: option = 0; break;
            case 11: option = 1; break;
            case 12: option = 2; break;
            case 13: option = 3; break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                option = 4; break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                option = 5;break;
        }
        String[] choices = {"Compass", "1st screen", "2nd screen", "Graph", "Single parameter", "Two parameters"};
        new DialogChoose(this, choices, option) {
            @Override
            public void Callback(int position) {
                switch (position) {
                    case 0: saveConfiguration(10); break;
                    case 1: saveConfiguration(11); break;
                    case 2: saveConfiguration(12); break;
                    case 3: saveConfiguration(13); break;
                    // Positions 4 and 5 open a second list instead of saving, so the code is
                    // chosen there.
                    case 4: showSingleParameterOptions(); break;
                    case 5: showDoubleParameterOptions();
                }
            }
        };
    }

    /**
     * Works like the vertical list, with the three combined choices placed first. Positions 0-2
     * save codes 0-2, positions 3-6 save 10-13, and the last two open the parameter submenus.
     */
    public void showHorizontalScreenOptions() {
        int option = 0;
        switch (configuration) {
            case 0: option = 0; break;
            case 1: option = 1; break;
            case 2: option = 2; break;
            case 10: option = 3; break;
            case 11: option = 4; break;
            case 12: option = 5; break;
            case 13: option = 6; break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                option = 7; break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                option = 8;break;
        }
        String[] choices = {"Compass and 1st screen", "Compass and 2nd screen", "Compass and Graph", "Compass only", "1st screen only", "2nd screen only", "Graph only", "Single parameter", "Two parameters"};
        new DialogChoose(this, choices, option) {
            @Override
            public void Callback(int position) {
                Log.d("navigation","selected " + position);
                switch (position) {
                    case 0: saveConfiguration(0); break;
                    case 1: saveConfiguration(1); break;
                    case 2: saveConfiguration(2); break;
                    case 3: saveConfiguration(10); break;
                    case 4: saveConfiguration(11); break;
                    case 5: saveConfiguration(12); break;
                    case 6: saveConfiguration(13); break;
                    case 7: showSingleParameterOptions();break;
                    case 8: showDoubleParameterOptions();break;
                }
            }
        };
    }

    public void saveConfiguration(int newconf) {
        // commit() writes synchronously, so the onCreate run by recreate() reads the new code.
        configuration=newconf;
        editor.putInt("configuration", configuration);
        editor.commit();
        Log.d("Main", "saveConfiguration recreate");
        // Without this, the pause caused by recreate() would finish the activity on InkBook
        // devices.
        exitWhenPausing=false;
        recreate();
    }

    /**
     * Preselects the current single-parameter code, mapping 20-28 to positions 0-8 and any other
     * code to 0. Each entry shows the parameter's title, or "Parameter n" counted from 1 when the
     * title is empty.
     */
    public void showSingleParameterOptions() {
        int option = 0;
        switch (configuration) {
            case 20: option = 0; break;
            case 21: option = 1; break;
            case 22: option = 2; break;
            case 23: option = 3; break;
            case 24: option = 4; break;
            case 25: option = 5; break;
            case 26: option = 6; break;
            case 27: option = 7; break;
            case 28: option = 8; break;
        }
        // The list length follows parameters.length, which is 9, matching the nine callback cases.
        String[] choices = new String[parameters.length];
        for (int i=0;i<choices.length;i++) {
            if (parameters[i].title.isEmpty() == false) {
                choices[i] = parameters[i].title;
            } else {
                choices[i] = "Parameter " + (i+1);
            }
        }
        new DialogChoose(this, choices, option) {
            @Override
            public void Callback(int position) {
                switch (position) {
                    case 0: saveConfiguration(20); break;
                    case 1: saveConfiguration(21); break;
                    case 2: saveConfiguration(22); break;
                    case 3: saveConfiguration(23); break;
                    case 4: saveConfiguration(24); break;
                    case 5: saveConfiguration(25); break;
                    case 6: saveConfiguration(26); break;
                    case 7: saveConfiguration(27); break;
                    case 8: saveConfiguration(28); break;
                }
            }
        };
    }

    /**
     * Each entry names two neighbouring parameters on two lines, and the last entry wraps to the
     * first. Entry 8 shows parameter 9's label and then parameter 1's, matching twoParamIndex 9 in
     * updateScreen.
     */
    public void showDoubleParameterOptions() {
        int option = 0;
        switch (configuration) {
            case 30: option = 0; break;
            case 31: option = 1; break;
            case 32: option = 2; break;
            case 33: option = 3; break;
            case 34: option = 4; break;
            case 35: option = 5; break;
            case 36: option = 6; break;
            case 37: option = 7; break;
            case 38: option = 8; break;
        }
        String[] choices = new String[parameters.length];
        for (int i=0;i<choices.length;i++) {
            if (parameters[i].title.isEmpty() == false) {
                choices[i] = parameters[i].title;
            } else {
                choices[i] = "Parameter " + (i+1);
            }
            choices[i]  += "\n";
            // Only the last index (8) takes the wrap-around branch.
            if (i + 1 < parameters.length) {
                if (parameters[i+1].title.isEmpty() == false) {
                    choices[i] += parameters[i + 1].title;
                } else {
                    choices[i] += "Parameter " + (i+2);
                }
            } else {
                if (parameters[0].title.isEmpty() == false) {
                    choices[i] += parameters[0].title;
                } else {
                    choices[i] += "Parameter 1";
                }
            }
        }
        new DialogChoose(this, choices, option) {
            @Override
            public void Callback(int position) {
                switch (position) {
                    case 0: saveConfiguration(30); break;
                    case 1: saveConfiguration(31); break;
                    case 2: saveConfiguration(32); break;
                    case 3: saveConfiguration(33); break;
                    case 4: saveConfiguration(34); break;
                    case 5: saveConfiguration(35); break;
                    case 6: saveConfiguration(36); break;
                    case 7: saveConfiguration(37); break;
                    case 8: saveConfiguration(38); break;
                }
            }
        };
    }

    /**
     * Shows a centred message on the layout, using the UI thread so that callers on other threads
     * can use it. The TextView is created once, and later calls only change its text.
     */
    @Override
    public void showDialog(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alert == null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    alert = new TextView(getApplication().getApplicationContext());
                    alert.setText(text);
                    alert.setBackground(getResources().getDrawable(R.drawable.message));
                    alert.setTextColor(Color.BLACK);
                    // The text size uses a base of 18 in portrait and 28 in landscape, multiplied
                    // by the screen density.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        alert.setTextSize(18 * getResources().getDisplayMetrics().density);
                    } else {
                        alert.setTextSize(28 * getResources().getDisplayMetrics().density);
                    }
                    layout.addView(alert, lp);
                } else {
                    alert.setText(text);
                }
            }
        });
    }


    /**
     * Hides and removes the message view, then clears alert so the next showDialog builds a new
     * one. It does nothing if no message is shown.
     */
    @Override
    public void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alert != null) {
                    alert.setVisibility(View.GONE);
                    layout.removeView(alert);
                    alert=null;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d("Main", "onSaveInstanceState");
    }

    /**
     * Resumes every view before connecting. With no saved URL it starts discovery; otherwise it
     * connects straight to that URL.
     */
    @Override
    protected void onResume() {
        Log.d("Main", "onResume");
        super.onResume();
        isPaused=false;
        viewCompass.setResume();
        viewFour.setResume();
        viewTwo.setResume();
        viewGraph.setResume();
        viewParam.setResume();
        url = getSavedUrl();
        if (url.compareTo("") == 0) {
            startDiscovery();
        } else {
            startData(url, true);
        }
    }

    /**
     * Pauses the views and drops the connection before super.onPause. On InkBook the activity then
     * finishes unless exitWhenPausing was cleared.
     */
    @Override
    protected void onPause() {
        Log.d("Main", "onPause");
        viewCompass.setPause();
        viewFour.setPause();
        viewTwo.setPause();
        viewGraph.setPause();
        viewParam.setPause();
        isPaused=true;
        resetConnection();
        super.onPause();
        if (InkBookSDK.isInkBook() && exitWhenPausing) {
            resetConnection();
            finish();
        }
    }

    /**
     * Parses one JSON message and copies whichever keys it has into the views, the graph series
     * and the parameters. Absent keys leave earlier values in place. An exception stops parsing at
     * that point and is only logged, which also skips the parameter binding at the end.
     */
    @Override
    public void updateScreen(String jsonObject) {
        try {
            JSONObject jObject = new JSONObject(jsonObject);


            // version
            if (jObject.has("version")) {
                version=jObject.getInt("version");
                // bignumbers is only ever set to true here, so a later message with version 1 does
                // not turn it off.
                if (version>1) {
                    viewParam.bignumbers=true;
                    viewFour.bignumbers=true;
                    viewTwo.bignumbers=true;
                }
            }

            // timestamp
            if (jObject.has("t")) {
                // This is read before key "3", so a message carrying both stamps its samples with
                // its own time.
                serverTimestamp = jObject.getLong("t");
            }

            // Compass
            if (jObject.has("0")) {
                // The array holds seven ints in fixed positions. A shorter array throws and aborts
                // the rest of the message.
                JSONArray j = jObject.getJSONArray("0");
                viewCompass.course=j.getInt(0);
                viewCompass.courseMid=j.getInt(1);
                viewCompass.courseGreenScale=j.getInt(2);
                viewCompass.courseRedScale=j.getInt(3);
                viewCompass.markLayline=j.getInt(4);
                viewCompass.courseLayline=j.getInt(5);
                viewCompass.windAngle=j.getInt(6);
            }
            // wind
            if (jObject.has("1")) {
                JSONArray j = jObject.getJSONArray("1");
                viewCompass.trueWind.direction = j.getInt(0);
                viewCompass.trueWind.speed=(float)j.getDouble(1);
                viewCompass.windMid=j.getInt(2);
                viewCompass.windGreenScale=j.getInt(3);
                viewCompass.windRedScale=j.getInt(4);
            }

            // lines
            if (jObject.has("2")) {
                JSONArray j = jObject.getJSONArray("2");
                // The value 1 turns blinking on; any other value turns it off.
                viewCompass.blinkNextMark=j.getInt(0)==1;
                viewCompass.leftMarkBearing=j.getInt(1);
                viewCompass.rightMarkBearing=j.getInt(2);
                viewCompass.nextMarkBearing=j.getInt(3);
            }

            // graph
            if (jObject.has("3")) {
                JSONArray j = jObject.getJSONArray("3");
                // Samples are appended to series 0-6 in order, only after a positive timestamp has
                // arrived. updateGraphs then rebuilds paths for the parameters bound by the
                // previous message, because binding happens at the end of this method.
                if (serverTimestamp>0) {
                    twd_data_short.Add(serverTimestamp, (float) j.getDouble(0));
                    twd_data_long.Add(serverTimestamp, (float) j.getDouble(1));
                    course_data_short.Add(serverTimestamp, (float) j.getDouble(2));
                    tws_data_short.Add(serverTimestamp, (float) j.getDouble(3));
                    tws_data_long.Add(serverTimestamp, (float) j.getDouble(4));
                    speed_data_short.Add(serverTimestamp, (float) j.getDouble(5));
                    current_speed_data_short.Add(serverTimestamp, (float) j.getDouble(6));
                    updateGraphs();
                }
            }

            // The bare key "e" is separate from the parameter keys "e0".."e9", which always carry
            // a digit.
            if (jObject.has("e")) {
                viewCompass.efficiency=jObject.getString("e");
            }

            if (jObject.has("declination")) {
                viewCompass.courseDeclination=jObject.getInt("declination");
            }

            if (jObject.has("stable")) {
                // get().toString() lets the flag arrive as boolean true, the number 1, or a
                // string.
                viewCompass.courseStable=stringToBoolean(jObject.get("stable").toString());
            }

            // all parameters
            parseJsonParameter(jObject,0);
            // Each call has its own try, so a bad field in one parameter does not stop the others.
            parseJsonParameter(jObject,1);
            parseJsonParameter(jObject,2);
            parseJsonParameter(jObject,3);
            parseJsonParameter(jObject,4);
            parseJsonParameter(jObject,5);
            parseJsonParameter(jObject,6);
            parseJsonParameter(jObject,7);
            parseJsonParameter(jObject,8);

            // parameter in graph view
            if (jObject.has("t9")) {
                // Slot 9 uses the same t/g/e keys but feeds the large graph view instead of a
                // Parameter.
                viewGraph.title=jObject.getString("t9");
            }
            if (jObject.has("g9")) {
                // getGraph returns null for numbers outside 0-6, which leaves the view with no
                // graph.
                viewGraph.graph=getGraph(jObject.getInt("g9"));
            }
            if (jObject.has("e9")) {
                viewGraph.extra=getGraph(jObject.getInt("e9"));
            }

            if (jObject.has("polar")) {
                String ps=jObject.getString("polar");
                // An empty string removes the polar from the compass; any other string is parsed
                // into a new Polar.
                if (ps.compareTo("") != 0) {
                    Polar p=new Polar(ps);
                    viewCompass.setPolar(p);
                } else {
                    viewCompass.setPolar(null);
                }
            }


            // Each dataN key replaces a whole series at once, using the same 0-6 numbering as
            // getGraph.
            if (jObject.has("data0")) {
                twd_data_short.setObject(jObject.getJSONObject("data0"));
            }
            if (jObject.has("data1")) {
                twd_data_long.setObject(jObject.getJSONObject("data1"));
            }
            if (jObject.has("data2")) {
                course_data_short.setObject(jObject.getJSONObject("data2"));
            }
            if (jObject.has("data3")) {
                tws_data_short.setObject(jObject.getJSONObject("data3"));
            }
            if (jObject.has("data4")) {
                tws_data_long.setObject(jObject.getJSONObject("data4"));
            }
            if (jObject.has("data5")) {
                speed_data_short.setObject(jObject.getJSONObject("data5"));
            }
            if (jObject.has("data6")) {
                current_speed_data_short.setObject(jObject.getJSONObject("data6"));
            }

            // start
            if (jObject.has("start")) {
                JSONObject start = jObject.getJSONObject("start");

                // hide start
                if (start.has("hide")) {
                    // A hide flag of "1" or "true" hides the start panel; any other value shows
                    // it.
                    if (stringToBoolean(start.get("hide").toString())) {
                        viewCompass.showStart=false;
                    } else {
                        viewCompass.showStart=true;
                    }
                }

                if (start.has("ct")) {viewCompass.titleStartCenter=start.getString("ct");}
                if (start.has("cv")) {viewCompass.valueStartCenter=start.getString("cv");}

                if (start.has("lt")) {viewCompass.titleStartLeft=start.getString("lt");}
                if (start.has("lv")) {viewCompass.valueStartLeft=start.getString("lv");}
                if (start.has("rt")) {viewCompass.titleStartRight=start.getString("rt");}
                if (start.has("rv")) {viewCompass.valueStartRight=start.getString("rv");}
                // The compass is redrawn whenever a start object is present, even if it carried no
                // fields.
                viewCompass.forceUpdate();
            }
            // line
            if (jObject.has("line")) {
                JSONObject line = jObject.getJSONObject("line");

                // hide line
                if (line.has("hide")) {
                    // One flag controls both the line and its extras.
                    if (stringToBoolean(line.get("hide").toString())) {
                        viewCompass.showLine=false;
                        viewCompass.showExtras=false;
                    } else {
                        viewCompass.showLine=true;
                        viewCompass.showExtras=true;
                    }
                }

                // favorite distance
                if (line.has("fn")) {viewCompass.favoriteDistance=(float)line.getDouble("fn");}
                if (line.has("fv")) {viewCompass.favoriteValue=line.getString("fv");}

                // Top
                if (line.has("tb")) {viewCompass.blinkTop=stringToBoolean(line.get("tb").toString());}
                if (line.has("tt")) {viewCompass.titleTop=line.getString("tt");}
                if (line.has("tv")) {viewCompass.valueTop=line.getString("tv");}
                // left
                if (line.has("lb")) {viewCompass.blinkLeft=stringToBoolean(line.get("lb").toString());}
                if (line.has("lv")) {viewCompass.valueLeft=line.getString("lv");}
                // right
                if (line.has("rb")) {viewCompass.blinkRight=stringToBoolean(line.get("rb").toString());}
                if (line.has("rv")) {viewCompass.valueRight=line.getString("rv");}
            }
            // adjusting parameters
            viewCompass.parameter=parameters[0];
            // For example, fourParamIndex 2 puts parameters 5, 6, 7 and 8 into viewFour's four
            // slots.
            switch (fourParamIndex) {
                case 1:
                    viewFour.parameter1=parameters[1];
                    viewFour.parameter2=parameters[2];
                    viewFour.parameter3=parameters[3];
                    viewFour.parameter4=parameters[4];
                    break;
                case 2:
                    viewFour.parameter1=parameters[5];
                    viewFour.parameter2=parameters[6];
                    viewFour.parameter3=parameters[7];
                    viewFour.parameter4=parameters[8];
                    break;
            }
            // Each case pairs parameter n-1 with n. Case 9 wraps round to pair parameter 8 with
            // parameter 0.
            switch (twoParamIndex) {
                case 1:
                    viewTwo.parameter1=parameters[0];
                    viewTwo.parameter2=parameters[1];
                    break;
                case 2:
                    viewTwo.parameter1=parameters[1];
                    viewTwo.parameter2=parameters[2];
                    break;
                case 3:
                    viewTwo.parameter1=parameters[2];
                    viewTwo.parameter2=parameters[3];
                    break;
                case 4:
                    viewTwo.parameter1=parameters[3];
                    viewTwo.parameter2=parameters[4];
                    break;
                case 5:
                    viewTwo.parameter1=parameters[4];
                    viewTwo.parameter2=parameters[5];
                    break;
                case 6:
                    viewTwo.parameter1=parameters[5];
                    viewTwo.parameter2=parameters[6];
                    break;
                case 7:
                    viewTwo.parameter1=parameters[6];
                    viewTwo.parameter2=parameters[7];
                    break;
                case 8:
                    viewTwo.parameter1=parameters[7];
                    viewTwo.parameter2=parameters[8];
                    break;
                case 9:
                    viewTwo.parameter1=parameters[8];
                    viewTwo.parameter2=parameters[0];
                    break;
            }
            // singleParamIndex n shows parameters[n-1]. For example, code 24 sets index 5, which
            // shows parameters[4].
            switch (singleParamIndex) {
                case 1: viewParam.parameter=parameters[0];break;
                case 2: viewParam.parameter=parameters[1];break;
                case 3: viewParam.parameter=parameters[2];break;
                case 4: viewParam.parameter=parameters[3];break;
                case 5: viewParam.parameter=parameters[4];break;
                case 6: viewParam.parameter=parameters[5];break;
                case 7: viewParam.parameter=parameters[6];break;
                case 8: viewParam.parameter=parameters[7];break;
                case 9: viewParam.parameter=parameters[8];break;
            }
        } catch (Exception e) {
            Log.d("wifi json err",e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Only the exact strings "1" and "true" count as true. "True", "yes" and "0" are all false.
     */
    private boolean stringToBoolean(String s) {
        return ("1".equals(s) || "true".equals(s));
    }

    /**
     * Rebuilds the drawing path of every series shown by a view. Each link is null-checked,
     * because a parameter may have no graph and views start with nothing bound. A series shared by
     * several views is rebuilt once for each view that shows it.
     */
    public void updateGraphs() {
        // update parameters graphs
        if ((viewCompass.parameter!=null) && (viewCompass.parameter.graph!=null)) {
            viewCompass.parameter.graph.MakePath();
        }
        if ((viewCompass.parameter!=null) && (viewCompass.parameter.extra!=null)) {
            viewCompass.parameter.extra.MakePath();
        }
        if ((viewFour.parameter1!=null) && (viewFour.parameter1.graph!=null)) {
            viewFour.parameter1.graph.MakePath();
        }
        if ((viewFour.parameter1!=null) && (viewFour.parameter1.extra!=null)) {
            viewFour.parameter1.extra.MakePath();
        }
        if ((viewFour.parameter2!=null) && (viewFour.parameter2.graph!=null)) {
            viewFour.parameter2.graph.MakePath();
        }
        if ((viewFour.parameter2!=null) && (viewFour.parameter2.extra!=null)) {
            viewFour.parameter2.extra.MakePath();
        }
        if ((viewFour.parameter3!=null) && (viewFour.parameter3.graph!=null)) {
            viewFour.parameter3.graph.MakePath();
        }
        if ((viewFour.parameter3!=null) && (viewFour.parameter3.extra!=null)) {
            viewFour.parameter3.extra.MakePath();
        }
        if ((viewFour.parameter4!=null) && (viewFour.parameter4.graph!=null)) {
            viewFour.parameter4.graph.MakePath();
        }
        if ((viewFour.parameter4!=null) && (viewFour.parameter4.extra!=null)) {
            viewFour.parameter4.extra.MakePath();
        }
        if ((viewTwo.parameter1!=null) && (viewTwo.parameter1.graph!=null)) {
            viewTwo.parameter1.graph.MakePath();
        }
        if ((viewTwo.parameter1!=null) && (viewTwo.parameter1.extra!=null)) {
            viewTwo.parameter1.extra.MakePath();
        }
        if ((viewTwo.parameter2!=null) && (viewTwo.parameter2.graph!=null)) {
            viewTwo.parameter2.graph.MakePath();
        }
        if ((viewTwo.parameter2!=null) && (viewTwo.parameter2.extra!=null)) {
            viewTwo.parameter2.extra.MakePath();
        }
        if ((viewParam.parameter!=null) && (viewParam.parameter.graph!=null)) {
            viewParam.parameter.graph.MakePath();
        }
        if ((viewParam.parameter!=null) && (viewParam.parameter.extra!=null)) {
            viewParam.parameter.extra.MakePath();
        }
        // update view with large graph
        if (viewGraph.graph!=null) {
            viewGraph.graph.MakePath();
        }
        if (viewGraph.extra!=null) {
            viewGraph.extra.MakePath();
        }

    }

    /**
     * Reads the keys t, n, u, v, g and e suffixed with the slot number; for example, "v3" sets
     * parameters[3].value. Missing keys keep their old values. A failing key is logged and skips
     * only the remaining keys of that slot. A number outside 0-8 throws on the array access, and
     * the catch handles it.
     */
    public void parseJsonParameter(JSONObject jObject,int number) {
        try {
            if (jObject==null) {
                return;
            }
            if (jObject.has("t" + number)) {
                parameters[number].title=jObject.getString("t"+number);}
            if (jObject.has("n" + number)) {
                parameters[number].number=jObject.getString("n"+number);}
            if (jObject.has("u"+number)) {
                parameters[number].units=jObject.getString("u"+number);}
            if (jObject.has("v"+number)) {
                parameters[number].value=jObject.getString("v"+number);}
            if (jObject.has("g"+number)) {
                parameters[number].graph=getGraph(jObject.getInt("g"+number));}
            if (jObject.has("e"+number)) {
                parameters[number].extra=getGraph(jObject.getInt("e"+number));}
        } catch (Exception e) {
            Log.d("json parse err "+number,e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Maps 0-6 to the series fields in declaration order, so 4 gives tws_data_long. Any other
     * number gives null.
     */
    public GraphData getGraph(int number) {
        GraphData g=null;
        if (number==0) { g=twd_data_short; } else
        if (number==1) { g=twd_data_long; } else
        if (number==2) { g=course_data_short; } else
        if (number==3) { g=tws_data_short; } else
        if (number==4) { g=tws_data_long; } else
        if (number==5) { g=speed_data_short; } else
        if (number==6) { g=current_speed_data_short; }
        return g;
    }

    private int getDisplayIndex() {
        return displayIndex;
    }

    /**
     * Shows the view set for the index and hides the rest. Each view's visibility is changed only
     * when it differs from the target.
     */
    private void setDisplay(int index) {
        Log.d("Main", "SetDisplay " + index + " ");
        displayIndex = index;
        // In the wide layout viewTwo stays gone, as the layout sets it, so it is not touched here.
        // Indexes 1 to 3 all show the compass with the four-parameter view, and which four
        // parameters appear depends on fourParamIndex. Any other index shows the compass with the
        // graph.
        if (isExtendedScreen) {
            if (displayIndex == 1) {
                if (viewCompass.getVisibility() != VISIBLE) viewCompass.setVisibility(VISIBLE);
                if (viewFour.getVisibility() != VISIBLE) viewFour.setVisibility(VISIBLE);
                if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            } else
            if (displayIndex == 2) {
                if (viewCompass.getVisibility() != VISIBLE) viewCompass.setVisibility(VISIBLE);
                if (viewFour.getVisibility() != VISIBLE) viewFour.setVisibility(VISIBLE);
                if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            } else
            if (displayIndex == 3) {
                if (viewCompass.getVisibility() != VISIBLE) viewCompass.setVisibility(VISIBLE);
                if (viewFour.getVisibility() != VISIBLE) viewFour.setVisibility(VISIBLE);
                if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            } else {
                if (viewCompass.getVisibility() != VISIBLE) viewCompass.setVisibility(VISIBLE);
                if (viewGraph.getVisibility() != VISIBLE) viewGraph.setVisibility(VISIBLE);
                if (viewFour.getVisibility() != GONE) viewFour.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            }
        } else {
        // In the vertical layout, 1 shows the compass alone, 2 and 3 the four-parameter view with
        // the set chosen by fourParamIndex, 4 the graph, 5 a single parameter and 6 two
        // parameters. Every other view is hidden.
        if (displayIndex==1) {
                if (viewCompass.getVisibility() != VISIBLE) viewCompass.setVisibility(VISIBLE);
                if (viewFour.getVisibility() != GONE) viewFour.setVisibility(GONE);
                if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
                if (viewTwo.getVisibility() != GONE) viewTwo.setVisibility(GONE);
        } else
        if (displayIndex ==2) {
                if (viewFour.getVisibility() != VISIBLE) viewFour.setVisibility(VISIBLE);
                if (viewCompass.getVisibility() != GONE) viewCompass.setVisibility(GONE);
                if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
                if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
                if (viewTwo.getVisibility() != GONE) viewTwo.setVisibility(GONE);
        } else
        if (displayIndex ==3) {
            if (viewFour.getVisibility() != VISIBLE) viewFour.setVisibility(VISIBLE);
            if (viewCompass.getVisibility() != GONE) viewCompass.setVisibility(GONE);
            if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
            if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            if (viewTwo.getVisibility() != GONE) viewTwo.setVisibility(GONE);
        } else
        if (displayIndex == 4 || (displayIndex==5 && singleParamIndex==10)) {
            if (viewGraph.getVisibility() != VISIBLE) viewGraph.setVisibility(VISIBLE);
            if (viewCompass.getVisibility() != GONE) viewCompass.setVisibility(GONE);
            if (viewFour.getVisibility() != GONE) viewFour.setVisibility(GONE);
            if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
            if (viewTwo.getVisibility() != GONE) viewTwo.setVisibility(GONE);
        } else
        if (displayIndex ==5) {
            // Shows whichever parameter the last message bound according to singleParamIndex.
            if (viewParam.getVisibility() != VISIBLE) viewParam.setVisibility(VISIBLE);
            if (viewCompass.getVisibility() != GONE) viewCompass.setVisibility(GONE);
            if (viewFour.getVisibility() != GONE) viewFour.setVisibility(GONE);
            if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
            if (viewTwo.getVisibility() != GONE) viewTwo.setVisibility(GONE);
        } else
        if (displayIndex ==6) {
            // viewTwo is shown only in the vertical layout; the pair it displays comes from
            // twoParamIndex.
            if (viewTwo.getVisibility() != VISIBLE) viewTwo.setVisibility(VISIBLE);
            if (viewCompass.getVisibility() != GONE) viewCompass.setVisibility(GONE);
            if (viewFour.getVisibility() != GONE) viewFour.setVisibility(GONE);
            if (viewGraph.getVisibility() != GONE) viewGraph.setVisibility(GONE);
            if (viewParam.getVisibility() != GONE) viewParam.setVisibility(GONE);
        }
        }
    }


}
