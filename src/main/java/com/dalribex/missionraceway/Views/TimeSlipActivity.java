/*
 * Shows race time slips for one track: vertical swipes step through races in allRaces, a right
 * swipe brings in a weather panel and a left swipe a car-filter panel. Startup runs a chain of
 * AsyncTasks where each onPostExecute stores results in the shared Globals object and starts the
 * next: configuration, track manager, function URLs, sponsor images, no-time keys, then weather
 * and races. Most encrypted payloads use a per-day key from getEncryptionKey. After races load, an
 * MQTT subscription pushes new slips to the front of the list; timers started in onResume refresh
 * data and blink winner marks until onPause stops them.
 */
package com.dalribex.missionraceway.Views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalribex.missionraceway.AESUtils;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.OnSwipeTouchListener;
import com.dalribex.missionraceway.R;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;
import com.dalribex.missionraceway.models.TimeSlips;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the race map, the swipe and panel flags and every view reference. The nested
 * AsyncTask classes are inner classes, so they read and write these fields and the Globals object
 * directly, and their onPreExecute and onPostExecute run on the UI thread.
 */
@SuppressWarnings({"CatchMayIgnoreException", "ExtractMethodRecommender", "InnerClassMayBeStatic", "ConstantConditions", "ResultOfMethodCallIgnored", "unused", "FieldCanBeLocal", "UnnecessaryLocalVariable", "ConstantSetting"})
public class TimeSlipActivity extends AppCompatActivity {
    // Lookup table for byteArrayToHexString: index v from 0 to 15 gives the uppercase hex digit,
    // so the byte value 167 becomes 'A' (167 >>> 4 = 10) followed by '7' (167 & 0x0F = 7).
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // Written only by the double-tap handler from the filter box; an empty value there means the
    // reload picks between the no-time list and the full list instead of a single car.
    private String carFilterText;
    // ZXing helper bound to this activity in onCreate; the scan result comes back through
    // onActivityResult, where it is parsed and decrypted.
    private IntentIntegrator qrScan;

    // The three timers are built fresh in startTimers on every onResume and cancelled in onPause.
    // A java.util.Timer cannot schedule new tasks once cancelled, which is why each resume creates
    // new instances instead of reusing these.
    Timer _timerMessages;
    // Drives showWinner once per second, so winner and red-light highlights blink on and off.
    Timer _timerShowWinner;
    // Repeats the weather request every 300000 ms (five minutes); the first weather load comes
    // from the startup chain instead.
    Timer _timerLoadWeather;
    // Screen size in pixels, captured once in onCreate. Panel animations use screenWidth + 10 and
    // swipes use screenHeight + 10 so a parked view sits fully past the edge.
    private int screenWidth;
    private int screenHeight;
    // The three initial X values are captured once in the global layout listener, before any
    // animation has moved the views, and are restored when slide-in animations end.
    private float carFilteringInitialX;
    private float timeslipInitialX;
    private float weatherInitialX;
    // Index of the race currently shown, used as a string key into allRaces. Key 0 holds the slip
    // MQTT inserted last or the first entry of a loaded list, so swipeUp moves toward 0 and
    // swipeDown toward size - 1.
    private int timeSlipPosition;

    // The activity itself, kept for Glide loads and for hiding the keyboard from listeners where
    // this would refer to the listener.
    Context context;
    // Application-wide Globals instance; it carries configuration, colors, function URLs,
    // encryption keys, MQTT settings and the winner state read by showWinner.
    Globals globalVars;
    // Loading dialog shown by the configuration and race requests and hidden when they finish or
    // fail.
    WaitingTreeDialog waitingTreeDialog;

    //Layouts
    LinearLayout raceFirstLayout;
    // The time slip card; it stays invisible until RetrieveSponsorImages has loaded logos and
    // applied colors.
    LinearLayout timeslipLinearLayout;
    LinearLayout carFilterLinearLayout;
    LinearLayout weatherLinearLayout;

    // Four days in seconds: 4 * 24 * 60 * 60 = 345600. onActivityResult adds it to the current
    // epoch seconds to stamp the stored no-time car.
    private long EXPIRATIONTIME = 4 * 24 * 60 * 60;
    // Track identifier, set in onCreate, appended to every request URL and to the MQTT topic
    // prefix.
    String trackDbName = "";

    // Panel flags read by the swipe handlers; at most one side panel is meant to be open, and both
    // false means the time slip is in view.
    private boolean weatherLayoutIsVisible = false;
    private boolean filterLayoutIsVisible = false;

    private Boolean mqttConnected = false;
    // Races keyed by decimal strings "0", "1", and so on, contiguous from 0 to size - 1. Loaders
    // clear and refill it; the MQTT callback shifts every entry up one key and puts the new slip
    // at "0". The swipe bounds rely on the keys having no gaps.
    private HashMap<String,TimeSlips> allRaces = new HashMap<>();
    // Uppercased text of the no-time button, refreshed in showRace and compared against each
    // lane's car when a race has a no-time entry.
    private String notimecar = "";

    TextView raceDateTextView;
    // Besides the heading, its text marks which list is loaded: "CAR #" after the full list,
    // otherwise the filtered or no-time car on a red background. onResume and the double-tap
    // handler read it to choose what to reload.
    TextView raceTitleTextView;
    TextView trackMessageTextView;
    TextView versionTextView;
    // Row containers of the slip; setTimeSlipColours alternates their backgrounds between the top
    // and bottom colors, and for a 660 track collapses three of them.
    LinearLayout raceClassLayout;
    LinearLayout raceDateLayout;
    LinearLayout raceIdxRecLayout;
    LinearLayout raceRunNumberLayout;
    LinearLayout raceDialinLayout;
    LinearLayout raceReactionLayout;
    LinearLayout raceSixtyLayout;
    LinearLayout raceThreeThirtyLayout;
    LinearLayout raceSixSixtyETLayout;
    LinearLayout raceThirteenTwentyETLayout;
    LinearLayout raceThousandETLayout;
    LinearLayout raceUnOvLayout;
    LinearLayout raceMOVLayout;

    // Row titles; showRace overwrites the class, MOV and run titles depending on round display
    // mode and timing system.
    TextView raceClassTitleTextView;
    TextView raceIdxRecTitleTextView;
    TextView raceDialinTitleTextView;
    TextView raceReactionTitleTextView;
    TextView raceSixtyTitleTextView;
    TextView raceThreeThirtyTitleTextView;
    TextView raceThirteenTwentyETTitleTextView;
    TextView raceThousandTitleTextView;
    TextView raceUnOvTitleTextView;
    TextView raceMOVTitleTextView;
    TextView raceSixSixtyTitleTextView;
    TextView raceSixSixtyMPHTitleTextView;
    TextView raceThirteenTwentyMPHTitleTextView;
    LinearLayout raceThirteenTwentyMPHLayout;
    TextView raceFirstTitleTextView;
    LinearLayout raceSixSixtyMPHLayout;

    TextView raceRunTitleTextView;

    // Race Car Layout //
    LinearLayout raceCarLayout;
    // Lane car numbers; showWinner paints the winning lane's background green on alternate ticks.
    TextView raceLeftCarTextView;
    TextView raceRightCarTextView;

    // Race Class Layout //
    TextView raceLeftClassTextView;
    TextView raceRightClassTextView;

    // Race Idx Rec Layout //
    TextView raceLeftIdxRecTextView;
    TextView raceRightIdxRecTextView;

    // Race Run# Layout //
    TextView raceLeftRunTextView;
    TextView raceRightRunTextView;

    // Race Dialin Layout //
    TextView raceLeftDialinTextView;
    TextView raceRightDialinTextView;

    // Race Reaction Layout //
    TextView raceLeftReactionTextView;
    // Lane reaction times; showWinner paints a lane red on alternate ticks when that car had a red
    // light.
    TextView raceRightReactionTextView;

    // Race Sixty Layout //
    TextView raceLeftSixtyTextView;
    TextView raceRightSixtyTextView;

    // Race Three Thirty Layout //
    TextView raceLeftThreeThirtyTextView;
    TextView raceRightThreeThirtyTextView;

    // Race Six Sixty ET Layout //
    TextView raceLeftSixSixtyTextView;
    TextView raceRightSixSixtyTextView;

    // Race Thirteen Twenty MPH Layout //
    TextView raceLeftThirteenTwentyMPHTextView;
    TextView raceRightThirteenTwentyMPHTextView;

    // Race First Layout //
    TextView raceLeftFirstTextView;
    TextView raceRightFirstTextView;

    TextView raceLeftSixSixtyMPHTextView;
    TextView raceRightSixSixtyMPHTextView;

    TextView raceLeftUnOvTextView;
    TextView raceRightUnOvTextView;

    TextView raceLeftMOVTextView;
    TextView raceRightMOVTextView;

    // Race Thirteen Twenty ET Layout //
    TextView raceLeftThirteenTwentyETTextView;
    TextView raceRightThirteenTwentyETTextView;

    // Race Thousand ET Layout //
    TextView raceLeftThousandTextView;
    TextView raceRightThousandTextView;

    // Weather Layout Elements
    LinearLayout raceWeatherLayout;
    TextView raceTempWeatherTextView;
    TextView raceHumidityTempTextView;
    TextView raceDensityAltitudeTextView;

    // Weather panel values, filled by RetrieveWeather from the current conditions rather than from
    // a race record.
    TextView weatherTemp;
    TextView weatherDewPoint;
    TextView weatherRelHumidity;
    TextView weatherPressure;
    TextView weatherDA;

    // Timeslip Sponsors
    ImageButton leftLaneSponsor;
    ImageButton rightLaneSponsor;
    ImageButton weatherSponsor;
    ImageButton carFilteringSponsor;
    ImageButton qrCodeScannerButton;
    ImageButton mainTrackLogo;

    //Buttons
    Button carFilterButton;
    Button carClearButton;
    Button backMenuButton;
    Button carNoTimeButton;

    //EditText
    EditText carFilterEditText;

    // MQTT client created by setupMQTT, which runs only after a race list has loaded; it stays
    // null until then, so onPause checks for null before disconnecting.
    private Mqtt3AsyncClient mqClient;


    // Builds the view references, hides the panels, restores any saved no-time car, wires all
    // listeners and starts the loading chain. Timers and MQTT are not started here: onResume,
    // which follows onCreate, starts the timers, and MQTT starts once races arrive.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeslip);
        // Capture screen dimensions for swipe animation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real pixel metrics of the current display; these sizes drive every off-screen parking
        // position used by the animations.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // The cast requires Globals to be the application class named in the manifest, otherwise
        // it throws ClassCastException here.
        globalVars = ((Globals) getApplication());
        context = this;

        // Always reset blank lane color state on initial create
        globalVars.alternativeColor = 0;

        // Capture view handlers

        // Deal with all layouts first
        timeslipLinearLayout = findViewById(R.id.timeSliplinearLayout);
        // Hidden until RetrieveSponsorImages has applied colors and images, so the user never sees
        // an unstyled slip.
        timeslipLinearLayout.setVisibility(View.INVISIBLE);

        weatherLinearLayout = findViewById(R.id.WeatherlinearLayout);
        // The weather panel becomes visible only when moveLayoutRight first slides it in; the flag
        // mirrors that state for the swipe handlers.
        weatherLinearLayout.setVisibility(View.INVISIBLE);
        weatherLayoutIsVisible = false;

        carFilterLinearLayout = findViewById(R.id.CarfilterlinearLayout);
        // The filter panel is shown only by moveLayoutLeftOut; the flag is cleared again by
        // moveLayoutRightOut.
        carFilterLinearLayout.setVisibility(View.INVISIBLE);
        filterLayoutIsVisible = false;

        // Main race display
        trackMessageTextView = findViewById(R.id.trackMessageId);
        // Row containers used by setTimeSlipColours for background colors and layout weights.
        raceDateLayout = findViewById(R.id.raceDateLayout);
        raceCarLayout = findViewById(R.id.raceCarLayout);
        raceClassLayout = findViewById(R.id.raceClassLayout);
        raceDialinLayout = findViewById(R.id.raceDialinLayout);
        raceReactionLayout = findViewById(R.id.raceReactionLayout);
        raceSixtyLayout = findViewById(R.id.raceSixtyLayout);
        raceThreeThirtyLayout = findViewById(R.id.raceThreeThirtyLayout);
        raceSixSixtyETLayout = findViewById(R.id.raceSixSixtyETLayout);
        raceSixSixtyMPHLayout = findViewById(R.id.raceSixSixtyMPHLayout);
        raceThousandETLayout = findViewById(R.id.raceThousandETLayout);
        raceThirteenTwentyETLayout = findViewById(R.id.raceThirteenTwentyETLayout);
        raceThirteenTwentyMPHLayout = findViewById(R.id.raceThirteenTwentyMPHLayout);
        raceFirstLayout = findViewById(R.id.raceFirstLayout);
        raceMOVLayout = findViewById(R.id.raceMOVLayout);
        raceIdxRecLayout = findViewById(R.id.raceIdxRecLayout);
        raceUnOvLayout = findViewById(R.id.raceUnOvLayout);
        raceRunNumberLayout = findViewById(R.id.raceRunNumberLayout);
        raceWeatherLayout = findViewById(R.id.raceWeatherLayout);

        // Text views filled by showRace and colored by setTimeSlipColours.
        raceDateTextView = findViewById(R.id.raceDateTextViewId);
        raceLeftCarTextView = findViewById(R.id.raceLeftCarTextViewId);
        raceTitleTextView = findViewById(R.id.raceTitleTextViewId);
        raceRightCarTextView = findViewById(R.id.raceRightCarTextViewId);
        raceLeftClassTextView = findViewById(R.id.raceLeftClassTextViewId);
        raceClassTitleTextView = findViewById(R.id.raceClassTitleTextViewId);
        raceRightClassTextView = findViewById(R.id.raceRightClassTextViewId);
        raceLeftDialinTextView = findViewById(R.id.raceLeftDialinTextViewId);
        raceDialinTitleTextView = findViewById(R.id.raceDialinTitleTextViewId);
        raceRightDialinTextView = findViewById(R.id.raceRightDialinTextViewId);
        raceLeftReactionTextView = findViewById(R.id.raceLeftReactionTextViewId);
        raceReactionTitleTextView = findViewById(R.id.raceReactionTitleTextViewId);
        raceRightReactionTextView = findViewById(R.id.raceRightReactionTextViewId);
        raceLeftSixtyTextView = findViewById(R.id.raceLeftSixtyTextViewId);
        raceSixtyTitleTextView = findViewById(R.id.raceSixtyTitleTextViewId);
        raceRightSixtyTextView = findViewById(R.id.raceRightSixtyTextViewId);
        raceLeftThreeThirtyTextView = findViewById(R.id.raceLeftThreeThirtyTextViewId);
        raceThreeThirtyTitleTextView = findViewById(R.id.raceThreeThirtyTitleTextViewId);
        raceRightThreeThirtyTextView = findViewById(R.id.raceRightThreeThirtyTextViewId);
        raceLeftSixSixtyTextView = findViewById(R.id.raceLeftSixSixtyTextViewId);
        raceSixSixtyTitleTextView = findViewById(R.id.raceSixSixtyTitleTextViewId);
        raceRightSixSixtyTextView = findViewById(R.id.raceRightSixSixtyTextViewId);
        raceLeftSixSixtyMPHTextView = findViewById(R.id.raceLeftSixSixtyMPHTextViewId);
        raceSixSixtyMPHTitleTextView = findViewById(R.id.raceSixSixtyMPHTitleTextViewId);
        raceRightSixSixtyMPHTextView = findViewById(R.id.raceRightSixSixtyMPHTextViewId);
        raceLeftThousandTextView = findViewById(R.id.raceLeftThousandTextViewId);
        raceThousandTitleTextView = findViewById(R.id.raceThousandTitleTextViewId);
        raceRightThousandTextView = findViewById(R.id.raceRightThousandTextViewId);
        raceLeftThirteenTwentyETTextView = findViewById(R.id.raceLeftThirteenTwentyETTextViewId);
        raceThirteenTwentyETTitleTextView = findViewById(R.id.raceThirteenTwentyETTitleTextViewId);
        raceRightThirteenTwentyETTextView = findViewById(R.id.raceRightThirteenTwentyETTextViewId);
        raceLeftThirteenTwentyMPHTextView = findViewById(R.id.raceLeftThirteenTwentyMPHTextViewId);
        raceThirteenTwentyMPHTitleTextView = findViewById(R.id.raceThirteenTwentyMPHTitleTextViewId);
        raceRightThirteenTwentyMPHTextView = findViewById(R.id.raceRightThirteenTwentyMPHTextViewId);
        raceLeftFirstTextView = findViewById(R.id.raceLeftFirstTextViewId);
        raceFirstTitleTextView = findViewById(R.id.raceFirstTitleTextViewId);
        raceRightFirstTextView = findViewById(R.id.raceRightFirstTextViewId);
        raceLeftMOVTextView = findViewById(R.id.raceLeftMOVTextViewId);
        raceMOVTitleTextView = findViewById(R.id.raceMOVTitleTextViewId);
        raceRightMOVTextView = findViewById(R.id.raceRightMOVTextViewId);
        raceLeftIdxRecTextView = findViewById(R.id.raceLeftIdxRecTextViewId);
        raceIdxRecTitleTextView = findViewById(R.id.raceIdxRecTitleTextViewId);
        raceRightIdxRecTextView = findViewById(R.id.raceRightIdxRecTextViewId);
        raceLeftUnOvTextView = findViewById(R.id.raceLeftUnOvTextViewId);
        raceUnOvTitleTextView = findViewById(R.id.raceUnOvTitleTextViewId);
        raceRightUnOvTextView = findViewById(R.id.raceRightUnOvTextViewId);
        raceLeftRunTextView = findViewById(R.id.raceLeftRunTextViewId);
        raceRunTitleTextView = findViewById(R.id.raceRunTitleTextViewId);
        raceRightRunTextView = findViewById(R.id.raceRightRunTextViewId);
        raceTempWeatherTextView = findViewById(R.id.raceTempWeatherTextViewId);
        raceHumidityTempTextView = findViewById(R.id.raceHumidityTempTextViewId);
        raceDensityAltitudeTextView = findViewById(R.id.raceDensityAltitudeTextViewId);

        // Set other parameters
        trackDbName = "mission";
        // One dialog instance shared by all loading tasks, so showDialog and hideDialog calls from
        // different tasks act on the same window.
        waitingTreeDialog = new WaitingTreeDialog(this);
        mainTrackLogo = findViewById(R.id.mainTrackLogo);
        leftLaneSponsor = findViewById(R.id.leftLaneLogo);
        rightLaneSponsor = findViewById(R.id.rightLaneLogo);
        weatherSponsor = findViewById(R.id.weatherTrackLogo);
        carFilteringSponsor = findViewById(R.id.carfilterTrackLogo);
        backMenuButton = findViewById(R.id.backMenuButton);
        carNoTimeButton = findViewById(R.id.noTimeCarButtonId);

        // Position the weatherSponsor off screen to the left and the carFilteringSponsor off screen
        // to the right.
        weatherSponsor.setX(-(screenWidth + 10));
        // Offsetting by screenWidth + 10 rather than screenWidth places the view's left edge 10 px
        // past the screen edge, so nothing of it shows before its panel slides in.
        carFilteringSponsor.setX(screenWidth + 10);

        carFilterEditText = findViewById(R.id.carFilteringEditTextId);
        carFilterButton = findViewById(R.id.filterButtonId);
        carClearButton = findViewById(R.id.clearButtonId);

        // Retrieve no time car from preferences file
        SharedPreferences mPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
        // These keys are written by onActivityResult after a QR scan; an empty default means no
        // no-time car has been stored yet.
        globalVars.noTimeCar = mPrefs.getString("notimecar", "");
        globalVars.noTimeCarQrCode = mPrefs.getString("notimeqrcode", "");
        globalVars.notimeExpiration = mPrefs.getLong("notimeexpiration", 0);

        // The button is only styled and enabled when a stored car exists. Its text matters
        // elsewhere: LoadLastNoTimeRaces and loadTrackMessages do nothing while it is empty.
        if (!globalVars.noTimeCar.equals("")) {
            carNoTimeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0055AB")));
            carNoTimeButton.setTextColor(Color.parseColor("#FFFFFFFF"));
            carNoTimeButton.setText(globalVars.noTimeCar);
            carNoTimeButton.setEnabled(true);
        }

        weatherTemp = findViewById(R.id.weatherTemp);
        weatherPressure = findViewById(R.id.weatherPress);
        weatherRelHumidity = findViewById(R.id.weatherRH);
        weatherDewPoint = findViewById(R.id.weatherDew);
        weatherDA = findViewById(R.id.weatherDA);

        // Register for QR scanning.
        qrCodeScannerButton = findViewById(R.id.qrCodeScannerButton);
        // Binding the integrator to this activity means the scanner result returns to this
        // activity's onActivityResult.
        qrScan = new IntentIntegrator(this);

        // Show the app version under Race results
        versionTextView = findViewById(R.id.versiontextView);
        // Fixed label shown under the results; it is independent of the package versionName that
        // every request sends as a header.
        versionTextView.setText("v1.04");

        // set subscription topic from globals
        globalVars.subscriptionTopic = globalVars.mqttTopicPrefix + trackDbName;

        // Button handlers
        carNoTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the edit text control.
                carFilterEditText.setText("");
                // Clean screen and slide effect out
                moveLayoutRightOut();

                // Load the no time races
                LoadLastNoTimeRaces();
                return;
            }
        });

        // Clearing the box and loading the full list returns the slip to its unfiltered state; the
        // title is reset to "CAR #" once that list arrives.
        carClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the edit text control.
                carFilterEditText.setText("");
                // Clean screen and slide effect out
                moveLayoutRightOut();

                // Reload all races
                LoadLastRaces();
                return;
            }
        });

        // LoadLastCarRaces checks the box itself, so pressing this with an empty filter only
        // slides the panel away and leaves the current list.
        carFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clean screen and slide effect out
                moveLayoutRightOut();

                // Load races for the filtered car
                LoadLastCarRaces();
                return;
            }
        });

        // Configures the scan each time: QR codes only, a prompt, a beep on success and camera id
        // 0. initiateScan starts the scanner activity and the decoded text comes back through
        // onActivityResult.
        qrCodeScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan camera for qr code
                qrScan.setPrompt("Scan the QRCode");
                qrScan.setBeepEnabled(true);
                qrScan.setDesiredBarcodeFormats("QR_CODE");
                qrScan.setCameraId(0);
                qrScan.initiateScan();
            }
        });

        // Opens the main logo link from the sponsor configuration in a browser; an empty link does
        // nothing. Any exception, such as startActivity finding no app for the link, is printed
        // and the tap is ignored.
        mainTrackLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (globalVars.mainLogoWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.mainLogoWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // Same pattern as the logo, for the left lane sponsor link.
        leftLaneSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (globalVars.leftLaneWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.leftLaneWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // Same pattern as the logo, for the right lane sponsor link.
        rightLaneSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (globalVars.rightLaneWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.rightLaneWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // Same pattern as the logo, for the weather panel sponsor link.
        weatherSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (globalVars.weatherSponsorUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.weatherSponsorUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // The filter panel sponsor opens the streaming sponsor link from the same configuration.
        carFilteringSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (globalVars.streamingSponsorUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.streamingSponsorUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // Force the end of the activity and return to main menu
        backMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hideKeyboardFrom(context, carFilterEditText);
                    finishAfterTransition();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        // Add swipe detection for weather view - Swipe to left moves weather off screen
        weatherLinearLayout.setOnTouchListener(new OnSwipeTouchListener(TimeSlipActivity.this) {
            @Override
            public void onDoubleTapDetected() {
                // Do nothing
            }

            public void onSwipeRight() {
                // Do nothing
            }

            public void onSwipeLeft() {
                if (weatherLayoutIsVisible) {
                    moveLayoutLeft();
                    weatherLayoutIsVisible = false;
                }
            }

            public void onSwipeTop() {
                // Do nothing
            }

            public void onSwipeBottom() {
                // Do nothing
            }
        });

        // Add swipe detection for carFilter Layout - Swipe to the right moves it off screen, and kicks off
        // reloading of race data.
        carFilterLinearLayout.setOnTouchListener(new OnSwipeTouchListener(TimeSlipActivity.this) {
            @Override
            public void onDoubleTapDetected() {
                // Do nothing
            }

            public void onSwipeRight() {
                if (filterLayoutIsVisible) {
                    moveLayoutRightOut();
                    // Check which type of load to do.

                    if (carFilterEditText.getText().length() > 0) {
                        LoadLastCarRaces();
                    } else {
                        LoadLastRaces();
                    }
                }
            }

            public void onSwipeLeft() {
                // Do nothing
            }

            public void onSwipeTop() {
                // Do nothing
            }

            public void onSwipeBottom() {
                // Do nothing
            }
        });

        // Add swipe detection for TimeSlip Layout - Swipe right shows the weather layout, swipe left shows
        // the car filter layout.
        timeslipLinearLayout.setOnTouchListener(new OnSwipeTouchListener(TimeSlipActivity.this) {
            // Double tap reloads what is currently in view: a car filter wins, then a title
            // starting with "NT" (set from the no-time button by the no-time loader) selects the
            // no-time list, otherwise the full list.
            @Override
            public void onDoubleTapDetected() {
                // Reload races on double tap.
                carFilterText = carFilterEditText.getText().toString();

                if (carFilterText.length() == 0) {
                    // Checking for no time lanes
                    String laneTitle = raceTitleTextView.getText().toString();
                    if (laneTitle.substring(0, 2).equals("NT")) {
                        LoadLastNoTimeRaces();
                    } else {
                        LoadLastRaces();
                    }
                } else if (carFilterText.length() >= 1) {
                    LoadLastCarRaces();
                }
            }

            // From the plain slip, a right swipe parks both panels at opposite edges and slides
            // the weather panel in. With the filter panel open it instead sends the filter away to
            // the right and brings the slip back, without reloading.
            public void onSwipeRight() {
                if (!weatherLayoutIsVisible && !filterLayoutIsVisible) {
                    // Weather configuration
                    carFilterLinearLayout.setX(screenWidth);
                    weatherLinearLayout.setX(-screenWidth);

                    moveLayoutRight();
                    weatherLayoutIsVisible = true;
                } else if (filterLayoutIsVisible) {
                    // Race filter needs to move off layout
                    float width = timeslipLinearLayout.getWidth();
                    carFilterLinearLayout.setX(-width);
                    moveLayoutRightOut();
                }
            }

            // A left swipe closes an open weather panel; otherwise, if the filter panel is not
            // already open, the filter panel slides in from the right while the slip leaves to the
            // left.
            public void onSwipeLeft() {
                if (weatherLayoutIsVisible) {
                    moveLayoutLeft();
                    weatherLayoutIsVisible = false;
                } else if (!filterLayoutIsVisible) {
                    // Carfiltered page always starts off screen to the right.
                    carFilterLinearLayout.setX(screenWidth);
                    weatherLinearLayout.setX(-screenWidth);

                    moveLayoutLeftOut();
                    filterLayoutIsVisible = true;
                    weatherLayoutIsVisible = false;
                }
            }

            // Swiping up moves toward key 0; at position 0 there is nothing before it, so the
            // gesture is ignored.
            public void onSwipeTop() {
                if (timeSlipPosition > 0) {
                    swipeUp();
                }
            }

            // Swiping down moves toward the last key, size - 1; at that position the gesture is
            // ignored.
            public void onSwipeBottom() {
                if (timeSlipPosition < allRaces.size() - 1) {
                    swipeDown();
                }
            }
        });

        // Use the ViewTreeObserver to capture the layout positions after the view
        // tree is created
        ViewTreeObserver timeslipViewTreeObserver = timeslipLinearLayout.getViewTreeObserver();
        timeslipViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Determine the initial positions
                timeslipLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                timeslipInitialX = timeslipLinearLayout.getX();
                weatherInitialX = weatherLinearLayout.getX();
                carFilteringInitialX = carFilterLinearLayout.getX();
            }
        });

        // Load Track configuration
        loadTrackConfiguration();
    }

    // Timer tasks run on the timer's own thread, so each posts its work to the UI thread: the
    // loaders touch views and AsyncTask.execute must be called from the main thread.
    void startTimers(){
        _timerLoadWeather = new Timer();
        _timerLoadWeather.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Weather refreshes every five minutes (300000 ms) after the first delay of the
                // same length.
                TimeSlipActivity.this.runOnUiThread(() -> loadWeather());
            }
        },300000, 300000);

        _timerMessages = new Timer();
        // Track messages refresh every minute (60000 ms); loadTrackMessages itself skips the
        // request while the no-time button has no text.
        _timerMessages.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimeSlipActivity.this.runOnUiThread(() -> {
                    loadTrackMessages();
                });
            }
        },60000, 60000);

        _timerShowWinner = new Timer();
        // Every 1000 ms showWinner flips between highlighting and clearing, giving a two-second
        // blink cycle.
        _timerShowWinner.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimeSlipActivity.this.runOnUiThread(() -> {
                    showWinner();
                });
            }
        },1000, 1000);
    }

    // Stops the three timers and drops the MQTT link while the screen is not in front. The timers
    // are always non-null here because onResume, which calls startTimers, runs before any onPause.
    // mqClient is left in place so RetrieveLastRaces can see it is not connected and rebuild it.
    @Override
    protected void onPause() {
        super.onPause();

        _timerShowWinner.cancel();
        _timerShowWinner.purge();

        _timerMessages.cancel();
        _timerMessages.purge();

        _timerLoadWeather.cancel();
        _timerLoadWeather.purge();

        Log.e("MQTT", "OnPause");
        if(mqClient !=null) {
            if (mqClient.getState().isConnected()) {
                // Unsubscribing before disconnecting ends the subscription on the broker side as
                // well as closing the connection.
                mqClient.unsubscribeWith().topicFilter(globalVars.subscriptionTopic).send();
                mqClient.disconnect();
            }
        }
    }

    // Restarts the timers on every resume. If races were already loaded, it refreshes the list
    // that was in view: a filtered list when the title is not "CAR #", otherwise the full list,
    // whose completion also rebuilds the MQTT link. On the first resume after onCreate the map is
    // still empty, so the startup chain does the loading.
    @Override
    public void onResume() {
        super.onResume();
        startTimers();

        Log.e("MQTT", "OnResume");
        if(allRaces.size()>0) {
            if (!raceTitleTextView.getText().equals("CAR #")) {
                // If the filter box is empty, as after the no-time button cleared it,
                // LoadLastCarRaces sends nothing and only the MQTT link below is rebuilt.
                LoadLastCarRaces();
                if(!"".equals(globalVars.mqtthost)) {
                    setupMQTT();
                }
            }
            else{
                LoadLastRaces();
            }
        }
    }

    // Blink step run once a second: alternativeColor is the phase. Phase 1 paints the winning
    // lane's car green and any red-light lane's reaction red, then sets phase 0; phase 0 clears
    // all four backgrounds and sets phase 1. onCreate resets the phase to 0, so the first tick
    // clears. The winner and red-light values are the ones showRace copied from the race in view.
    private void showWinner(){
        if(globalVars.alternativeColor==1){
            // The winner value is matched case-insensitively against "left" and "right"; any other
            // value, including an empty one, highlights neither lane.
            if(globalVars.winner.equalsIgnoreCase("left")){
                raceLeftCarTextView.setBackgroundColor(Color.parseColor("#04D243"));
            }

            if(globalVars.winner.equalsIgnoreCase("right")){
                raceRightCarTextView.setBackgroundColor(Color.parseColor("#04D243"));
            }
            // Only the value "yes", in any case, counts as a red light for a lane.
            if(globalVars.leftCarRedLt.equalsIgnoreCase("yes")){
                raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#FF0000"));
            }
            if(globalVars.rightCarRedLt.equalsIgnoreCase("yes")){
                raceRightReactionTextView.setBackgroundColor(Color.parseColor("#FF0000"));
            }

            globalVars.alternativeColor=0;
        }
        else{
            raceLeftCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            globalVars.alternativeColor=1;
        }
    }

    // Slides the time slip and main logo off to the right while the weather panel and its sponsor
    // slide in from the left. Both animators last 500 ms with the same interpolator, so the views
    // move together.
    private void moveLayoutRight() {
        ValueAnimator animatorTimeSlipOut = ValueAnimator.ofFloat(0, screenWidth + 10);
        animatorTimeSlipOut.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorTimeSlipOut.setDuration(500);
        animatorTimeSlipOut.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            // Frames move the view by translationX; the end listener then fixes the absolute X so
            // the resting spot does not depend on the last frame delivered.
            timeslipLinearLayout.setTranslationX(currentX);
            mainTrackLogo.setTranslationX(currentX);
        });
        animatorTimeSlipOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set the linear layout outside the original position
                timeslipLinearLayout.setX(screenWidth + 10);
                mainTrackLogo.setX(screenWidth + 10);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorTimeSlipOut.start();
// Bring the weather linear layout
        weatherSponsor.setVisibility(View.VISIBLE);
        weatherSponsor.setX(-(screenWidth + 10));
        // The weather panel travels from fully off the left edge, -(screenWidth + 10), to
        // translation 0.
        ValueAnimator animatorWeather = ValueAnimator.ofFloat(-(screenWidth + 10), 0);
        animatorWeather.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorWeather.setDuration(500);
        animatorWeather.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            weatherLinearLayout.setTranslationX(currentX);
            weatherSponsor.setTranslationX(currentX);
        });
        // The panel is made visible before the animation starts so the user sees it slide in
        // instead of appearing at the end.
        weatherLinearLayout.setVisibility(View.VISIBLE);
        animatorWeather.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set the layout outside the original position of the weather laout
                weatherSponsor.setX(-(screenWidth + 10));
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set the layout original position of the weather laout
                weatherLinearLayout.setX(weatherInitialX);
                weatherSponsor.setX(timeslipInitialX);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorWeather.start();
    }

    // Reverse of moveLayoutRight: the weather panel and its sponsor slide out to the left while
    // the time slip and logo come back from the right, both over 500 ms.
    private void moveLayoutLeft() {
        // Move the weather linear layout to the left
        ValueAnimator animatorLayoutLeft = ValueAnimator.ofFloat(0, -(screenWidth + 10));
        animatorLayoutLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorLayoutLeft.setDuration(500);
        animatorLayoutLeft.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            weatherLinearLayout.setTranslationX(currentX);
            weatherSponsor.setTranslationX(currentX);
        });
        animatorLayoutLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Set weather back into starting point
                weatherLinearLayout.setX(weatherInitialX);
                weatherSponsor.setX(timeslipInitialX);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                weatherLinearLayout.setX(-(screenWidth + 10));
                weatherSponsor.setX(-(screenWidth + 10));
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorLayoutLeft.start();

        // The slip and logo are placed past the right edge before their animator starts, so they
        // enter from the right instead of jumping there after the first frame.
        timeslipLinearLayout.setX(screenWidth + 10);
        mainTrackLogo.setX(screenWidth + 10);
        // Ends at timeslipInitialX, the X captured after the first layout, so the slip returns to
        // exactly where it started.
        ValueAnimator animatorLayoutRight = ValueAnimator.ofFloat(screenWidth + 10, timeslipInitialX);
        animatorLayoutRight.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorLayoutRight.setDuration(500);
        animatorLayoutRight.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            timeslipLinearLayout.setTranslationX(currentX);
            mainTrackLogo.setTranslationX(currentX);
        });
        animatorLayoutRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                timeslipLinearLayout.setX(screenWidth + 10);
                mainTrackLogo.setX(screenWidth + 10);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                timeslipLinearLayout.setX(timeslipInitialX);
                mainTrackLogo.setX(timeslipInitialX);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorLayoutRight.start();
    }

    // Opens the filter panel: the panel and its sponsor slide in from the right while the time
    // slip and logo slide out to the left, both over 500 ms.
    private void moveLayoutLeftOut() {

        // The panel starts invisible from onCreate, so it is made visible and parked at the right
        // edge before sliding.
        carFilterLinearLayout.setVisibility(View.VISIBLE);
        carFilterLinearLayout.setX(screenWidth + 10);
        carFilteringSponsor.setX(screenWidth + 10);
        ValueAnimator animatorLayoutLeftIn = ValueAnimator.ofFloat(screenWidth + 10, 0);
        animatorLayoutLeftIn.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorLayoutLeftIn.setDuration(500);
        animatorLayoutLeftIn.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            carFilterLinearLayout.setTranslationX(currentX);
            carFilteringSponsor.setTranslationX(currentX);
        });
        animatorLayoutLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                carFilterLinearLayout.setX(carFilteringInitialX);
                carFilteringSponsor.setX(timeslipInitialX);
            }
            @Override
            public void onAnimationCancel(Animator animation) {

            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorLayoutLeftIn.start();

        // Move the timeslip linear layout out
        ValueAnimator animatorLayoutRight = ValueAnimator.ofFloat(0, -(screenWidth + 10));
        animatorLayoutRight.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorLayoutRight.setDuration(500);
        animatorLayoutRight.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            timeslipLinearLayout.setTranslationX(currentX);
            mainTrackLogo.setTranslationX(currentX);
        });
        animatorLayoutRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The slip is parked past the left edge, which is where moveLayoutRightOut expects
                // it to start.
                timeslipLinearLayout.setX(-(screenWidth + 10));
                mainTrackLogo.setX(-(screenWidth + 10));
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorLayoutRight.start();
    }

    // Closes the filter panel: the slip and logo return from the left edge while the panel and its
    // sponsor leave to the right. The flag is cleared and the keyboard hidden first, because the
    // panel's edit box may still have focus. The weather flag is not touched.
    private void moveLayoutRightOut() {
        // Bring the timeslip layout back
        filterLayoutIsVisible=false;
        hideKeyboardFrom(context,carFilterEditText);

        // Starts from past the left edge, where moveLayoutLeftOut parked the slip, and ends at the
        // original X.
        ValueAnimator animatorTimeSlipIn = ValueAnimator.ofFloat(-(screenWidth + 10), timeslipInitialX);
        animatorTimeSlipIn.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorTimeSlipIn.setDuration(500);
        animatorTimeSlipIn.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            timeslipLinearLayout.setTranslationX(currentX);
            mainTrackLogo.setTranslationX(currentX);
        });
        animatorTimeSlipIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                timeslipLinearLayout.setX(-(screenWidth + 10));
                mainTrackLogo.setX(-(screenWidth + 10));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The cast to int drops any fractional part of the saved X before it is applied.
                timeslipLinearLayout.setX((int) timeslipInitialX);
                mainTrackLogo.setX((int) timeslipInitialX);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorTimeSlipIn.start();

        // Send the filter layout out
        ValueAnimator animatorFilterOut = ValueAnimator.ofFloat(0, screenWidth + 10);
        animatorFilterOut.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorFilterOut.setDuration(500);
        animatorFilterOut.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            carFilterLinearLayout.setTranslationX(currentX);
            carFilteringSponsor.setTranslationX(currentX);
        });
        animatorFilterOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                carFilterLinearLayout.setX(screenWidth + 10);
                carFilteringSponsor.setX(screenWidth + 10);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorFilterOut.start();

    }

    /**
     * Slides the current time slip off the top, then shows the previous race, at position - 1, and
     * slides it back in. busySwiping is set here and is cleared when that slide-in ends or is
     * cancelled, or when the slip goes back to rest without one.
     */
    private void swipeUp(){
        // The flag tells the MQTT callback that a swipe is in progress, so it shows a new race
        // directly instead of starting a second animation.
        globalVars.busySwiping=true;
        // A value of 0 means the resting Y has not been captured yet; the first swipe stores the
        // slip's current Y as the spot every later swipe returns to.
        if (globalVars.currentTimeSlipY==0) {
            globalVars.currentTimeSlipY = timeslipLinearLayout.getY();
        }
        float currentTimeSlipPosition = timeslipLinearLayout.getY();
        // A swipe only starts when the slip is at its resting Y; a gesture arriving mid-animation
        // finds a different Y and is dropped.
        if(timeslipLinearLayout.getY()==globalVars.currentTimeSlipY) {
            // The slip leaves through the top, ending 10 px above the screen, over 400 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(currentTimeSlipPosition, -(screenHeight + 10));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(400);

            // Define the behavior for each frame of the animation
            animator.addUpdateListener(animation -> {
                float currentY = (float) animation.getAnimatedValue();
                timeslipLinearLayout.setY(currentY);
            });

            // Once off screen, show the previous race and slide it back in
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    timeslipLinearLayout.setY(screenHeight + 10);
                    // Position 0 is the lowest one it moves to. At 0 (a reload during the swipe
                    // reset it) the layout goes straight back to its resting Y.
                    if (timeSlipPosition > 0) {
                        timeSlipPosition--;
                        // Keys are decimal strings of the position, so position 2 reads key "2".
                        TimeSlips currentRace = allRaces.get(String.valueOf(timeSlipPosition));
                        showRace(currentRace);

                        timeslipLinearLayout.setY(-(screenHeight + 10));
                        // The next slip rises from below the screen to the saved resting Y,
                        // continuing the upward motion of the slip that just left.
                        ValueAnimator showNext = ValueAnimator.ofFloat(screenHeight + 10, currentTimeSlipPosition);
                        showNext.setInterpolator(new AccelerateDecelerateInterpolator());
                        showNext.setDuration(400);
                        showNext.addUpdateListener(animationNext -> {
                            float currentY = (float) animationNext.getAnimatedValue();
                            timeslipLinearLayout.setY(currentY);
                        });
                        showNext.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animationNext) {
                                timeslipLinearLayout.setY(currentTimeSlipPosition);
                                // The flag is cleared only when the slide-in ends or is cancelled,
                                // so the callback keeps treating the screen as busy until the new
                                // race is fully in place.
                                globalVars.busySwiping=false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                globalVars.busySwiping=false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        showNext.start();
                    } else {
                        timeslipLinearLayout.setY(currentTimeSlipPosition);
                        globalVars.busySwiping=false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });
            animator.start();
        }
    }

    // Mirror of swipeUp toward older races: the slip drops off the bottom, the race at position +
    // 1 is shown, and it slides down from above the screen to the resting Y, both legs over 400
    // ms.
    private void swipeDown(){
        // Shares the resting Y with swipeUp through the same Globals field, so both directions
        // return the slip to the same spot.
        if(globalVars.currentTimeSlipY==0) {
            globalVars.currentTimeSlipY = timeslipLinearLayout.getY();
        }
        float currentTimeSlipPosition=timeslipLinearLayout.getY();
        // As in swipeUp, a swipe only starts when the slip is at rest.
        if(timeslipLinearLayout.getY()==globalVars.currentTimeSlipY) {
            ValueAnimator animatorDown = ValueAnimator.ofFloat(currentTimeSlipPosition, screenHeight + 10);
            animatorDown.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorDown.setDuration(400);

            // Define the behavior for each frame of the animation
            animatorDown.addUpdateListener(animation -> {
                float currentY = (float) animation.getAnimatedValue();
                timeslipLinearLayout.setY(currentY);
            });

            // Once off screen, show the next race and slide it back in
            animatorDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    timeslipLinearLayout.setY(screenHeight + 10);
                    // Moves on while position + 1 < allRaces.size(), the last key being size - 1.
                    // When the check fails (a reload during the swipe), the layout goes straight
                    // back to its resting Y.
                    if (timeSlipPosition + 1 < allRaces.size()) {
                        timeSlipPosition++;
                        TimeSlips currentRace = allRaces.get(String.valueOf(timeSlipPosition));
                        showRace(currentRace);

                        timeslipLinearLayout.setY(-(screenHeight + 10));
                        // The next slip starts above the screen and comes down to the resting Y,
                        // continuing the downward motion.
                        ValueAnimator showNext = ValueAnimator.ofFloat(-(screenHeight + 10), currentTimeSlipPosition);
                        showNext.setInterpolator(new AccelerateDecelerateInterpolator());
                        showNext.setDuration(400);
                        showNext.addUpdateListener(animationNext -> {
                            float currentY = (float) animationNext.getAnimatedValue();
                            timeslipLinearLayout.setY(currentY);
                        });
                        showNext.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animationNext) {
                                timeslipLinearLayout.setY(currentTimeSlipPosition);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        showNext.start();
                    } else {
                        timeslipLinearLayout.setY(currentTimeSlipPosition);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });
            animatorDown.start();
        }
    }

    // Each loader builds a new task because an AsyncTask instance can be executed only once. This
    // one starts the startup chain.
    void loadTrackConfiguration(){
        RetrieveTrackConfiguration loadTask = new RetrieveTrackConfiguration();
        loadTask.execute();
    }

    // Second step of the chain; called from RetrieveTrackConfiguration once configuration is
    // stored.
    void loadTrackManager(){
        RetrieveTrackManager loadTask = new RetrieveTrackManager();
        loadTask.execute();
    }

    // Third step; called from RetrieveTrackManager after the track name and manager are known,
    // since the next responses depend on them.
    void loadFunctionsUrl(){
        RetrieveFunctionsUrl loadTask = new RetrieveFunctionsUrl();
        loadTask.execute();
    }

    // Called from RetrieveSponsorImages; fetches the key and IV used to decrypt no-time QR codes.
    void loadNoTimeInfo(){
        RetrieveNoTimeInfo loadTask = new RetrieveNoTimeInfo();
        loadTask.execute();
    }

    // Called from RetrieveFunctionsUrl once the image URL list source is known.
    void loadSponsorImages(){
        RetrieveSponsorImages loadTask = new RetrieveSponsorImages();
        loadTask.execute();
    }

    // Called at the end of the startup chain and then every five minutes by the weather timer.
    void loadWeather(){
        RetrieveWeather loadTask = new RetrieveWeather();
        loadTask.execute();
    }

    // Called at the end of the startup chain, on resume, on clear and on swipes or double taps
    // without a filter.
    void LoadLastRaces(){
        RetrieveLastRaces loadTask = new RetrieveLastRaces();
        loadTask.execute();
    }

    void LoadLastCarRaces(){
        // With an empty filter box no request is made and the current list stays on screen.
        if(carFilterEditText.getText().length()>0) {
            RetrieveLastCarRaces loadTask = new RetrieveLastCarRaces();
            loadTask.execute();
        }
    }

    void LoadLastNoTimeRaces(){
        // The no-time button's text is the car searched for, so nothing is requested while it is
        // empty.
        if(carNoTimeButton.getText().length()>0) {
            RetrieveLastNoTimeRaces loadTask = new RetrieveLastNoTimeRaces();
            loadTask.execute();
        }
    }

    void loadTrackMessages(){
        // Track messages are requested only while the no-time button has text; otherwise the timer
        // tick does nothing.
        if(carNoTimeButton.getText().length()>0) {
            RetrieveTrackMessages loadTask = new RetrieveTrackMessages();
            loadTask.execute();
        }
    }

    // Fills the race display from a TimeSlips record; when either car is a no-time ("NT") entry,
    // only the car matching the no-time button shows its times and the other side shows dashes.
    void showRace(TimeSlips race){
        // A null race, for example key "0" of an empty map, leaves the whole display as it was.
        if (race != null) {
            raceDateTextView.setText(race.raceDate);
            if (race.leftCar.toUpperCase().startsWith("NT") || race.rightCar.toUpperCase().startsWith("NT")) {
                // Both sides are compared in uppercase against the whole button text, so with the
                // button reading "NT12" a left car "nt12" shows its times while a right car "NT7"
                // shows only its number and dashes.
                notimecar = carNoTimeButton.getText().toString().toUpperCase();
                if (race.leftCar.toUpperCase().equals(notimecar)) {
                    raceLeftCarTextView.setText(race.leftCar);
                    raceLeftDialinTextView.setText(race.leftDial);
                    raceLeftReactionTextView.setText(race.leftReaction);
                    raceLeftSixtyTextView.setText(race.leftSixty);
                    raceLeftThreeThirtyTextView.setText(race.leftThreeThirty);
                    raceLeftSixSixtyTextView.setText(race.leftSixSixty);
                    raceLeftSixSixtyMPHTextView.setText(race.leftSixSixtyMPH);
                    raceLeftThousandTextView.setText(race.leftThousand);
                    raceLeftThirteenTwentyETTextView.setText(race.leftQuarterET);
                    raceLeftThirteenTwentyMPHTextView.setText(race.leftQuarterMPH);
                    raceLeftFirstTextView.setText(race.leftFirst);
                    raceLeftMOVTextView.setText(race.leftMOV);
                    raceLeftIdxRecTextView.setText(race.leftIdxRec);
                    raceLeftUnOvTextView.setText(race.leftOvnUn);
                    raceLeftRunTextView.setText(race.leftRun);

                } else {
                    raceLeftCarTextView.setText(race.leftCar);
                    raceLeftDialinTextView.setText("---");
                    raceLeftReactionTextView.setText("---");
                    raceLeftSixtyTextView.setText("---");
                    raceLeftThreeThirtyTextView.setText("---");
                    raceLeftSixSixtyTextView.setText("---");
                    raceLeftSixSixtyMPHTextView.setText("---");
                    raceLeftThousandTextView.setText("---");
                    raceLeftThirteenTwentyETTextView.setText("---");
                    raceLeftThirteenTwentyMPHTextView.setText("---");
                    raceLeftFirstTextView.setText("---");
                    raceLeftMOVTextView.setText("---");
                    raceLeftIdxRecTextView.setText("---");
                    raceLeftUnOvTextView.setText("---");
                    raceLeftRunTextView.setText("---");
                }
                if (race.rightCar.toUpperCase().equals(notimecar)) {
                    raceRightCarTextView.setText(race.rightCar);
                    raceRightDialinTextView.setText(race.rightDial);
                    raceRightReactionTextView.setText(race.rightReaction);
                    raceRightSixtyTextView.setText(race.rightSixty);
                    raceRightThreeThirtyTextView.setText(race.rightThreeThirty);
                    raceRightSixSixtyTextView.setText(race.rightSixSixty);
                    raceRightSixSixtyMPHTextView.setText(race.rightSixSixtyMPH);
                    raceRightThousandTextView.setText(race.rightThousand);
                    raceRightThirteenTwentyETTextView.setText(race.rightQuarterET);
                    raceRightThirteenTwentyMPHTextView.setText(race.rightQuarterMPH);
                    raceRightFirstTextView.setText(race.rightFirst);
                    raceRightMOVTextView.setText(race.rightMOV);
                    raceRightIdxRecTextView.setText(race.rightIdxrec);
                    raceRightUnOvTextView.setText(race.rightOvnUn);
                    raceRightRunTextView.setText(race.rightRun);
                } else {
                    raceRightCarTextView.setText(race.rightCar);
                    raceRightDialinTextView.setText("---");
                    raceRightReactionTextView.setText("---");
                    raceRightSixtyTextView.setText("---");
                    raceRightThreeThirtyTextView.setText("---");
                    raceRightSixSixtyTextView.setText("---");
                    raceRightSixSixtyMPHTextView.setText("---");
                    raceRightThousandTextView.setText("---");
                    raceRightThirteenTwentyETTextView.setText("---");
                    raceRightThirteenTwentyMPHTextView.setText("---");
                    raceRightFirstTextView.setText("---");
                    raceRightMOVTextView.setText("---");
                    raceRightIdxRecTextView.setText("---");
                    raceRightUnOvTextView.setText("---");
                    raceRightRunTextView.setText("---");
                }

            } else {
                raceLeftCarTextView.setText(race.leftCar);
                raceLeftDialinTextView.setText(race.leftDial);
                raceLeftReactionTextView.setText(race.leftReaction);
                raceLeftSixtyTextView.setText(race.leftSixty);
                raceLeftThreeThirtyTextView.setText(race.leftThreeThirty);
                raceLeftSixSixtyTextView.setText(race.leftSixSixty);
                raceLeftSixSixtyMPHTextView.setText(race.leftSixSixtyMPH);
                raceLeftThousandTextView.setText(race.leftThousand);
                raceLeftThirteenTwentyETTextView.setText(race.leftQuarterET);
                raceLeftThirteenTwentyMPHTextView.setText(race.leftQuarterMPH);
                raceLeftFirstTextView.setText(race.leftFirst);
                raceLeftMOVTextView.setText(race.leftMOV);
                raceLeftIdxRecTextView.setText(race.leftIdxRec);
                raceLeftUnOvTextView.setText(race.leftOvnUn);
                raceLeftRunTextView.setText(race.leftRun);

                raceRightCarTextView.setText(race.rightCar);
                raceRightDialinTextView.setText(race.rightDial);
                raceRightReactionTextView.setText(race.rightReaction);
                raceRightSixtyTextView.setText(race.rightSixty);
                raceRightThreeThirtyTextView.setText(race.rightThreeThirty);
                raceRightSixSixtyTextView.setText(race.rightSixSixty);
                raceRightSixSixtyMPHTextView.setText(race.rightSixSixtyMPH);
                raceRightThousandTextView.setText(race.rightThousand);
                raceRightThirteenTwentyETTextView.setText(race.rightQuarterET);
                raceRightThirteenTwentyMPHTextView.setText(race.rightQuarterMPH);
                raceRightFirstTextView.setText(race.rightFirst);
                raceRightMOVTextView.setText(race.rightMOV);
                raceRightIdxRecTextView.setText(race.rightIdxrec);
                raceRightUnOvTextView.setText(race.rightOvnUn);
                raceRightRunTextView.setText(race.rightRun);

            }

            // The weather row shows the race's own stored conditions with unit suffixes, for
            // example temperature "68" becomes "68°F" and humidity "40" becomes "40%" (%% prints a
            // single percent sign).
            raceTempWeatherTextView.setText(String.format("%s°F", race.temperature));
            raceHumidityTempTextView.setText(String.format("%s%%", race.relativeHumidity));
            raceDensityAltitudeTextView.setText(String.format("%sft", race.densityAltitude));

            // Round display depends on showRoundInfo from the configuration. "center" puts each
            // lane's class in its own cell and the elimination name in the title, with the left
            // round added unless the timing system is COMPULINK. "right" puts a class in the left
            // cell and the elimination name with round in the right cell.
            if (globalVars.showRoundInfo.equals("center")) {
                raceLeftClassTextView.setText(race.leftClass);
                raceRightClassTextView.setText(race.rightClass);
                if (globalVars.timingsystem.equals("COMPULINK")) {
                    raceClassTitleTextView.setText(String.format("%s", race.eliminationName));
                } else {
                    raceClassTitleTextView.setText(String.format("%s %s", race.eliminationName, race.leftRound));
                }
            }
            if (globalVars.showRoundInfo.equals("right")) {
                // In "right" mode the left lane's class and round are used when present; an empty
                // left class falls back to the right lane's class and round.
                if (race.leftClass.length() > 0) {
                    raceLeftClassTextView.setText(race.leftClass);
                    raceRightClassTextView.setText(String.format("%s %s", race.eliminationName, race.leftRound));
                } else {
                    raceLeftClassTextView.setText(race.rightClass);
                    raceRightClassTextView.setText(String.format("%s %s", race.eliminationName, race.rightRound));
                }
            }

            // Highlights from the previous race are cleared so the blink starts fresh; showWinner
            // then reads the winner and red-light values copied into Globals just below.
            raceLeftCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightCarTextView.setBackgroundColor(Color.parseColor("#00000000"));

            raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));

            globalVars.winner = race.winner;
            globalVars.leftCarRedLt = race.leftCarRedLt;
            globalVars.rightCarRedLt = race.rightCarRedLt;


            // For an ACCUTIME system the MOV row is relabelled "AS" and its right cell shows the
            // three as values separated by spaces; for PORTATREE the run title shows as2 instead.
            if (globalVars.timingsystem.toUpperCase().equals("ACCUTIME")) {
                raceMOVTitleTextView.setText("AS");
                raceRightMOVTextView.setText(race.as0 + " " + race.as1 + " " + race.as2);
            }
            if (globalVars.timingsystem.toUpperCase().equals("PORTATREE")) {
                raceRunTitleTextView.setText(race.as2);
            }
        }
    }

    // Applies the configured colors to the slip. Rows alternate between the top and bottom
    // background and text colors, and the alternation is adjusted so it stays unbroken whether or
    // not the 1000 ft and quarter-mile rows are shown. Called inside RetrieveSponsorImages' try
    // block, so an unparsable color string raises IllegalArgumentException and ends in that task's
    // error toast.
    void setTimeSlipColours() {
        // background colors
        GradientDrawable buttonShape = (GradientDrawable) raceDateLayout.getBackground().mutate();
        buttonShape.setColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceDateLayout.setBackground(buttonShape);
        // The logo gets a new rounded drawable with a 12 px corner radius and a 12 px border drawn
        // in the logo text color.
        GradientDrawable rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.mainLogoBackgroundColor));
        rbg.setCornerRadius(12);
        rbg.setStroke(12,Color.parseColor(globalVars.mainLogoTextColor));
        mainTrackLogo.setBackground(rbg);
        rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.leftLaneBackgroundColor));
        rbg.setCornerRadius(12);
        leftLaneSponsor.setBackground(rbg);
        rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.rightLaneBackgroundColor));
        rbg.setCornerRadius(12);
        rightLaneSponsor.setBackground(rbg);
        raceCarLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceClassLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceDialinLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceReactionLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceSixtyLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceThreeThirtyLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceSixSixtyETLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceSixSixtyMPHLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        // On a "1320" track the rows continue alternating through 1000 ft, quarter ET and MPH:
        // SixSixtyMPH is top, so Thousand is bottom, quarter ET top and so on down to a
        // bottom-colored weather row. For any other length those three rows keep their layout
        // colors and alternation resumes at First as bottom, ending with a top-colored weather
        // row.
        if(globalVars.raceTrackLength.equals("1320")) {
            raceThousandETLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceThirteenTwentyETLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceThirteenTwentyMPHLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceFirstLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceMOVLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceIdxRecLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceUnOvLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceRunNumberLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            buttonShape = (GradientDrawable) raceWeatherLayout.getBackground().mutate();
            buttonShape.setColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceWeatherLayout.setBackground(buttonShape);
        } else {
            raceFirstLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceMOVLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceIdxRecLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceUnOvLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceRunNumberLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            buttonShape = (GradientDrawable) raceWeatherLayout.getBackground().mutate();
            buttonShape.setColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceWeatherLayout.setBackground(buttonShape);
        }
        // colors
        raceDateTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftCarTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightCarTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftClassTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceClassTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightClassTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftDialinTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceDialinTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightDialinTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftReactionTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceReactionTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightReactionTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceSixtyTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftThreeThirtyTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceThreeThirtyTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightThreeThirtyTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftSixSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceSixSixtyTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightSixSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftSixSixtyMPHTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceSixSixtyMPHTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightSixSixtyMPHTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        // Text colors follow the same alternation as the backgrounds so each row's text uses the
        // color paired with its background.
        if(globalVars.raceTrackLength.equals("1320")) {
            raceLeftThousandTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceThousandTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightThousandTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftThirteenTwentyETTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceThirteenTwentyETTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightThirteenTwentyETTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftThirteenTwentyMPHTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceThirteenTwentyMPHTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightThirteenTwentyMPHTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftFirstTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceFirstTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightFirstTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftMOVTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceMOVTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightMOVTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftIdxRecTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceIdxRecTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightIdxRecTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftUnOvTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceUnOvTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightUnOvTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftRunTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRunTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightRunTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceTempWeatherTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceHumidityTempTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceDensityAltitudeTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        } else {
            raceLeftFirstTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceFirstTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightFirstTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftMOVTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceMOVTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightMOVTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftIdxRecTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceIdxRecTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightIdxRecTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftUnOvTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceUnOvTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightUnOvTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftRunTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRunTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightRunTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceTempWeatherTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceHumidityTempTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceDensityAltitudeTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        }
        // In "right" mode the title cell gets weight 0 and the left class cell weight 6, so the
        // class text takes over the title's share of the row.
        if(globalVars.showRoundInfo.equals("right")){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raceClassTitleTextView.getLayoutParams();
            params.weight = 0;
            raceClassTitleTextView.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceLeftClassTextView.getLayoutParams();
            params.weight = 6;
            raceLeftClassTextView.setLayoutParams(params);
        }

        // For a 660 track the 1000 ft, quarter-mile ET and MPH rows get weight 0, taking away
        // their share of the weighted space in the slip.
        if(globalVars.raceTrackLength.equals("660")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raceThousandETLayout.getLayoutParams();
            params.weight = 0;
            raceThousandETLayout.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceThirteenTwentyETLayout.getLayoutParams();
            params.weight = 0;
            raceThirteenTwentyETLayout.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceThirteenTwentyMPHLayout.getLayoutParams();
            params.weight = 0;
            raceThirteenTwentyMPHLayout.setLayoutParams(params);
        }

        // logo
        mainTrackLogo.setVisibility(View.VISIBLE);


    }

    // IntentIntegrator.parseActivityResult returns null for results that are not from its scan,
    // which are passed on to the superclass. A null content means no code was read. Otherwise the
    // hex text is decrypted with AES/CBC/PKCS7Padding using the key and IV from
    // RetrieveNoTimeInfo.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        IntentResult rawResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (rawResult != null) {
            if (rawResult.getContents() == null) {
                Toast.makeText(this, "QRCode Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Create key and cipher
                    SecretKeySpec aesKey = new SecretKeySpec(globalVars.notimeEncryptionKey.getBytes(), "AES");
                    Cipher cipher   = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    IvParameterSpec iv = new IvParameterSpec(globalVars.notimeIvKey.getBytes());
                    // The scanned text is expected to be hex, two characters per cipher byte.
                    byte[] decodedrawResult = hexStringToByteArray(rawResult.getContents());
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
                    // decrypt the text
                    byte[] decrypted = cipher.doFinal(decodedrawResult);
                    // The decrypted plaintext is the car number for the no-time button.
                    String decryptedText = new String(decrypted, "UTF-8");
                    Log.e("AES", decryptedText);
                    SharedPreferences.Editor editor = getSharedPreferences("preferences",MODE_PRIVATE).edit();
                    globalVars.noTimeCar = decryptedText;
                    globalVars.noTimeCarQrCode = rawResult.getContents();
                    // The expiry is the current epoch second plus EXPIRATIONTIME, so it lies
                    // 345600 s (four days) after the scan.
                    globalVars.notimeExpiration = System.currentTimeMillis()/1000 + EXPIRATIONTIME;
                    editor.putString("notimecar", globalVars.noTimeCar);
                    editor.putString("notimeqrcode", globalVars.noTimeCarQrCode);
                    editor.putLong("notimeexpiration", globalVars.notimeExpiration);
                    // commit() writes synchronously, so the values are on disk before the button
                    // is updated.
                    editor.commit();
                    this.carNoTimeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0055AB")));
                    this.carNoTimeButton.setTextColor(Color.parseColor("#FFFFFFFF"));
                    this.carNoTimeButton.setText(decryptedText);
                    this.carNoTimeButton.setEnabled(true);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    // Connects to the broker and subscribes to the track topic so new slips arrive without
    // polling. It returns without doing anything while host, port or topic are empty, which is the
    // case until RetrieveFunctionsUrl has run. Each call builds a new client with a random UUID
    // identifier, so repeated calls never reuse a client id.
    void setupMQTT() {
        if (globalVars.mqtthost.equals("") || globalVars.mqttport.equals("")) {
            return;
        }
        if (globalVars.subscriptionTopic.equals("")) {
            return;
        }
        // MQTT 3 asynchronous client over TLS with the default SSL configuration, on port 8883.
        mqClient =
                MqttClient.builder()
                        .useMqttVersion3()
                        .identifier(UUID.randomUUID().toString())
                        .serverHost(globalVars.mqtthost)
                        .serverPort(8883)
                        .sslWithDefaultConfig()
                        .buildAsync();
        // Connects with a 25 second keep-alive and username and password authentication; the
        // subscription is only made after the connection succeeds.
        mqClient
                .connectWith()
                .keepAlive(25)
                .simpleAuth()
                .username(globalVars.nameinfo)
                .password(globalVars.activemqsecret.getBytes())
                .applySimpleAuth()
                .send()
                .whenComplete((ack, e) -> {
                    // A connection failure is only logged; a later RetrieveLastRaces completion or
                    // onResume calls setupMQTT again.
                    if (e != null) {
                        Log.e("MQTT", "Error connecting to AmazonMQ server.");
                    } else {
                        Log.e("MQTT", "Connected to AmazonMQ server.");
                        // Subscribe to topic
                        mqClient
                                .subscribeWith()
                                .topicFilter(globalVars.subscriptionTopic)
                                .qos(MqttQos.AT_LEAST_ONCE)
                                .callback(publish -> {
                                    // The callback runs off the UI thread; it updates the race map
                                    // here and touches views only inside runOnUiThread further
                                    // down.
                                    String timeSlipPayload;
                                    try {
                                        timeSlipPayload = new String(publish.getPayloadAsBytes(), "UTF-8");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                        // With a decoding failure the payload becomes "none",
                                        // whose length of 4 fails the check below, so the message
                                        // is skipped.
                                        timeSlipPayload = "none";
                                    }

                                    try {
                                        // The key is recomputed for every message because its day
                                        // number changes over time.
                                        getEncryptionKey();
                                        // Payloads of five characters or fewer are logged and
                                        // ignored.
                                        if (timeSlipPayload.length() <= 5) {
                                            Log.e("MQTT", "Message too short: " + timeSlipPayload);
                                            return;
                                        }
                                        JSONObject rec = new JSONObject(timeSlipPayload);
                                        // The payload wraps an encrypted JSON array in its "json"
                                        // field; it is decrypted with the day key and a fixed IV
                                        // string.
                                        String slipData = rec.getString("json");
                                        String tsd = AESUtils.decrypt(slipData, globalVars.encryptionKey, "00060904000609040006090400060904");

                                        JSONArray slips = new JSONArray(tsd);
                                        if (slips.length() > 0) {
                                            for (int x = 0; x < slips.length(); x++) {
                                                JSONObject timeSlip = slips.getJSONObject(x);

                                                // Each array element carries its slip as a JSON
                                                // string in "timeslipdata" and its conditions in
                                                // "weatherdata", both parsed a second time.
                                                String timeSlipData = timeSlip.getString("timeslipdata");
                                                JSONObject timeSlipEntry = new JSONObject(timeSlipData);

                                                TimeSlips ts = new TimeSlips();
                                                // Missing keys become empty strings, because
                                                // showRace calls toUpperCase on the car fields and
                                                // length on the class field and would throw on null.
                                                if (timeSlipEntry.has("raceDate")) {
                                                    ts.raceDate = timeSlipEntry.getString("raceDate");
                                                } else {
                                                    ts.raceDate = "";
                                                }
                                                if (timeSlipEntry.has("leftCar")) {
                                                    ts.leftCar = timeSlipEntry.getString("leftCar");
                                                } else {
                                                    ts.leftCar = "";
                                                }
                                                if (timeSlipEntry.has("rightCar")) {
                                                    ts.rightCar = timeSlipEntry.getString("rightCar");
                                                } else {
                                                    ts.rightCar = "";
                                                }
                                                if (timeSlipEntry.has("leftDial")) {
                                                    ts.leftDial = timeSlipEntry.getString("leftDial");
                                                } else {
                                                    ts.leftDial = "";
                                                }
                                                if (timeSlipEntry.has("rightDial")) {
                                                    ts.rightDial = timeSlipEntry.getString("rightDial");
                                                } else {
                                                    ts.rightDial = "";
                                                }
                                                if (timeSlipEntry.has("leftReaction")) {
                                                    ts.leftReaction = timeSlipEntry.getString("leftReaction");
                                                } else {
                                                    ts.leftReaction = "";
                                                }
                                                if (timeSlipEntry.has("rightReaction")) {
                                                    ts.rightReaction = timeSlipEntry.getString("rightReaction");
                                                } else {
                                                    ts.rightReaction = "";
                                                }
                                                if (timeSlipEntry.has("leftSixty")) {
                                                    ts.leftSixty = timeSlipEntry.getString("leftSixty");
                                                } else {
                                                    ts.leftSixty = "";
                                                }
                                                if (timeSlipEntry.has("rightSixty")) {
                                                    ts.rightSixty = timeSlipEntry.getString("rightSixty");
                                                } else {
                                                    ts.rightSixty = "";
                                                }
                                                if (timeSlipEntry.has("leftThreeThirty")) {
                                                    ts.leftThreeThirty = timeSlipEntry.getString("leftThreeThirty");
                                                } else {
                                                    ts.leftThreeThirty = "";
                                                }
                                                if (timeSlipEntry.has("rightThreeThirty")) {
                                                    ts.rightThreeThirty = timeSlipEntry.getString("rightThreeThirty");
                                                } else {
                                                    ts.rightThreeThirty = "";
                                                }
                                                if (timeSlipEntry.has("leftFiveNinetyFour")) {
                                                    ts.leftFiveNinetyFour = timeSlipEntry.getString("leftFiveNinetyFour");
                                                } else {
                                                    ts.leftFiveNinetyFour = "";
                                                }
                                                if (timeSlipEntry.has("rightFiveNinetyFour")) {
                                                    ts.rightFiveNinetyFour = timeSlipEntry.getString("rightFiveNinetyFour");
                                                } else {
                                                    ts.rightFiveNinetyFour = "";
                                                }
                                                if (timeSlipEntry.has("leftSixSixty")) {
                                                    ts.leftSixSixty = timeSlipEntry.getString("leftSixSixty");
                                                } else {
                                                    ts.leftSixSixty = "";
                                                }
                                                if (timeSlipEntry.has("rightSixSixty")) {
                                                    ts.rightSixSixty = timeSlipEntry.getString("rightSixSixty");
                                                } else {
                                                    ts.rightSixSixty = "";
                                                }
                                                if (timeSlipEntry.has("leftSixSixtyMPH")) {
                                                    ts.leftSixSixtyMPH = timeSlipEntry.getString("leftSixSixtyMPH");
                                                } else {
                                                    ts.leftSixSixtyMPH = "";
                                                }
                                                if (timeSlipEntry.has("rightSixSixtyMPH")) {
                                                    ts.rightSixSixtyMPH = timeSlipEntry.getString("rightSixSixtyMPH");
                                                } else {
                                                    ts.rightSixSixtyMPH = "";
                                                }
                                                if (timeSlipEntry.has("leftThousand")) {
                                                    ts.leftThousand = timeSlipEntry.getString("leftThousand");
                                                } else {
                                                    ts.leftThousand = "";
                                                }
                                                if (timeSlipEntry.has("rightThousand")) {
                                                    ts.rightThousand = timeSlipEntry.getString("rightThousand");
                                                } else {
                                                    ts.rightThousand = "";
                                                }
                                                if (timeSlipEntry.has("leftTwelveFiftyFour")) {
                                                    ts.leftTwelveFiftyFour = timeSlipEntry.getString("leftTwelveFiftyFour");
                                                } else {
                                                    ts.leftTwelveFiftyFour = "";
                                                }
                                                if (timeSlipEntry.has("rightTwelveFiftyFour")) {
                                                    ts.rightTwelveFiftyFour = timeSlipEntry.getString("rightTwelveFiftyFour");
                                                } else {
                                                    ts.rightTwelveFiftyFour = "";
                                                }
                                                if (timeSlipEntry.has("leftQuarterET")) {
                                                    ts.leftQuarterET = timeSlipEntry.getString("leftQuarterET");
                                                } else {
                                                    ts.leftQuarterET = "";
                                                }
                                                if (timeSlipEntry.has("rightQuarterET")) {
                                                    ts.rightQuarterET = timeSlipEntry.getString("rightQuarterET");
                                                } else {
                                                    ts.rightQuarterET = "";
                                                }
                                                if (timeSlipEntry.has("leftQuarterMPH")) {
                                                    ts.leftQuarterMPH = timeSlipEntry.getString("leftQuarterMPH");
                                                } else {
                                                    ts.leftQuarterMPH = "";
                                                }
                                                if (timeSlipEntry.has("rightQuarterMPH")) {
                                                    ts.rightQuarterMPH = timeSlipEntry.getString("rightQuarterMPH");
                                                } else {
                                                    ts.rightQuarterMPH = "";
                                                }
                                                if (timeSlipEntry.has("leftClass")) {
                                                    ts.leftClass = timeSlipEntry.getString("leftClass");
                                                } else {
                                                    ts.leftClass = "";
                                                }
                                                if (timeSlipEntry.has("rightClass")) {
                                                    ts.rightClass = timeSlipEntry.getString("rightClass");
                                                } else {
                                                    ts.rightClass = "";
                                                }
                                                if (timeSlipEntry.has("leftRound")) {
                                                    ts.leftRound = timeSlipEntry.getString("leftRound");
                                                } else {
                                                    ts.leftRound = "";
                                                }
                                                if (timeSlipEntry.has("rightRound")) {
                                                    ts.rightRound = timeSlipEntry.getString("rightRound");
                                                } else {
                                                    ts.rightRound = "";
                                                }
                                                if (timeSlipEntry.has("leftRun")) {
                                                    ts.leftRun = timeSlipEntry.getString("leftRun");
                                                } else {
                                                    ts.leftRun = "";
                                                }
                                                if (timeSlipEntry.has("rightRun")) {
                                                    ts.rightRun = timeSlipEntry.getString("rightRun");
                                                } else {
                                                    ts.rightRun = "";
                                                }
                                                ts.eliminationName = timeSlipEntry.has("eliminationName") ? timeSlipEntry.getString("eliminationName") : "";
                                                ts.leftIdxRec = timeSlipEntry.has("leftIdxRec") ? timeSlipEntry.getString("leftIdxRec") : "";
                                                ts.rightIdxrec = timeSlipEntry.has("rightIdxrec") ? timeSlipEntry.getString("rightIdxrec") : "";
                                                ts.leftOvnUn = timeSlipEntry.has("leftOvnUn") ? timeSlipEntry.getString("leftOvnUn") : "";
                                                ts.rightOvnUn = timeSlipEntry.has("rightOvnUn") ? timeSlipEntry.getString("rightOvnUn") : "";
                                                ts.leftMOV = timeSlipEntry.has("leftMOV") ? timeSlipEntry.getString("leftMOV") : "";
                                                ts.rightMOV = timeSlipEntry.has("rightMOV") ? timeSlipEntry.getString("rightMOV") : "";
                                                ts.leftFirst = timeSlipEntry.has("leftFirst") ? timeSlipEntry.getString("leftFirst") : "";
                                                ts.rightFirst = timeSlipEntry.has("rightFirst") ? timeSlipEntry.getString("rightFirst") : "";
                                                ts.winner = timeSlipEntry.has("winner") ? timeSlipEntry.getString("winner") : "";
                                                ts.leftCarRedLt = timeSlipEntry.has("leftRedLt") ? timeSlipEntry.getString("leftRedLt") : "";
                                                ts.rightCarRedLt = timeSlipEntry.has("rightRedLt") ? timeSlipEntry.getString("rightRedLt") : "";
                                                ts.as0 = timeSlipEntry.has("as0") ? timeSlipEntry.getString("as0") : "";
                                                ts.as1 = timeSlipEntry.has("as1") ? timeSlipEntry.getString("as1") : "";
                                                ts.as2 = timeSlipEntry.has("as2") ? timeSlipEntry.getString("as2") : "";

                                                // weatherdata must be present or getString throws
                                                // and the rest of the message is dropped; an empty
                                                // value leaves the slip's weather fields unset.
                                                String weatherData = timeSlip.getString("weatherdata");
                                                if (weatherData.length() > 0) {
                                                    JSONObject weatherEntry = new JSONObject(weatherData);
                                                    ts.temperature = weatherEntry.getString("temperature");
                                                    ts.relativeHumidity = weatherEntry.getString("relativeHumidity");
                                                    ts.densityAltitude = weatherEntry.getString("densityAltitude");
                                                }

                                                // The position is bumped for each inserted slip so
                                                // it keeps pointing at the race the user was
                                                // viewing: viewing key 0, one new slip moves that
                                                // race to key 1 and the position becomes 1.
                                                timeSlipPosition += 1;

                                                // Entries are shifted from the highest key downward
                                                // so nothing is overwritten before it is copied:
                                                // with 3 entries, key 3 gets 2, key 2 gets 1, key 1
                                                // gets 0, and then the new slip takes key 0.
                                                for (int y = allRaces.size(); y > 0; y--) {
                                                    TimeSlips t = allRaces.get(String.valueOf(y-1));
                                                    allRaces.put(String.valueOf(y), t);
                                                }
                                                allRaces.put(String.valueOf(0), ts);
                                            }
                                        }
                                    } catch (Exception e1) {
                                        // Any parse or decrypt failure ends the handling of this
                                        // message; slips of the same array that were already
                                        // inserted stay in the map and the screen is not
                                        // refreshed.
                                        return;
                                    }
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only when the user was on the newest race and
                                                // exactly one slip arrived does the position become
                                                // 1. Then, if no swipe is running, swipeUp animates
                                                // to key 0; during a swipe the position is stepped
                                                // back and key 0 is shown at once. A user looking at
                                                // an older race keeps their place.
                                                if (timeSlipPosition == 1 && allRaces.size() > 0) {
                                                    if (!globalVars.busySwiping) {
                                                        swipeUp();
                                                    } else {
                                                        timeSlipPosition -= 1;
                                                        TimeSlips ts = allRaces.get(String.valueOf(timeSlipPosition));
                                                        showRace(ts);
                                                    }
                                                } else {
                                                    Log.e("MQTT", "Message too short: NoSwipe, " + timeSlipPosition);
                                                    Log.e("MQTT", "Total Races: " + allRaces.size());
                                                }
                                            }
                                        });
                                    } catch (Exception e1) {
                                    }
                                })
                                .send()
                                .whenComplete((subAck, throwable) -> {
                                    // Subscription success is only logged; a failed subscription
                                    // is not reported.
                                    if (throwable == null) {
                                        Log.e("MQTT", "Subscribed to AmazonMQ server.");
                                    }
                                });
                    }
                });
    }

    // Hide keyboard
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Fetches current conditions and fills the weather panel. Like the other loaders, onPreExecute
    // checks connectivity, doInBackground reads the whole HTTP body as text, and onPostExecute
    // parses and decrypts it on the UI thread.
    class RetrieveWeather extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; with no active network, or one that is
            // neither connected nor connecting, it shows a toast and cancels the task.
            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetWeather - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute
                    // when the task finishes.
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetWeather - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns early if the task was cancelled before the request started.
            if (isCancelled()) {
                return null;
            }
            try {
                // The weather URL base comes from RetrieveFunctionsUrl, with the track name
                // appended.
                URL url = new URL(globalVars.getWeatherUrl + trackDbName);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Fails after 5 s without a connection or 10 s without data, so the task does not
                // hang indefinitely.
                urlConnection.setConnectTimeout(5 * 1000); // 5 seconds
                urlConnection.setReadTimeout(10 * 1000);   // 10 seconds
                urlConnection.setUseCaches(false);
                // Every request sends the installed package's versionName in this header along
                // with a JSON Accept header.
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    // The body is read line by line and rejoined with "\n"; the trailing newline
                    // is ignored by the JSON parser.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();

                    return stringBuilder.toString();
                } finally {
                    // The connection is released in finally, whether reading succeeds or throws.
                    urlConnection.disconnect();
                }
            } catch(Exception e) {
                // Any failure lands here, including an HTTP error status, because
                // HttpURLConnection.getInputStream throws IOException for 4xx and 5xx responses.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetWeather - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (isCancelled()) {
                return;
            }

            if (response == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetWeather - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
            // The response's "json" field is decrypted with the day key and fixed IV, and holds an
            // array whose first element is the current reading.
            try {
                getEncryptionKey();
                JSONObject rec = new JSONObject(response);
                String weatherData = rec.getString("json");
                weatherData = AESUtils.decrypt(weatherData, globalVars.encryptionKey, "00060904000609040006090400060904");
                JSONArray ja = new JSONArray(weatherData);
                JSONObject jo = ja.getJSONObject(0);
                // Temperature keeps two decimals plus a degree sign and F, for example 72.456
                // becomes "72.46°F". The degree sign is the character 0x00B0.
                @SuppressLint("DefaultLocale") String temp = String.format("%.2f", jo.getDouble("temperature")) + (char) 0x00B0 + "F";
                weatherTemp.setText(temp);
                // "%3d" right-aligns the humidity in three characters, so 45 becomes " 45%".
                @SuppressLint("DefaultLocale") String rh = String.format("%3d", jo.getInt("relativeHumidity")) + "%";
                weatherRelHumidity.setText(rh);
                @SuppressLint("DefaultLocale") String press = String.format("%.2f", jo.getDouble("pressure_in"));
                weatherPressure.setText(press);
                @SuppressLint("DefaultLocale") String dp = String.format("%3d", jo.getInt("dewPoint")) + (char) 0x00B0 + "F";
                weatherDewPoint.setText(dp);
                // Density altitude is rounded to whole feet: 1234.6 becomes "1235ft".
                @SuppressLint("DefaultLocale") String da = String.format("%.0f", jo.getDouble("densityAltitude")) + "ft";
                weatherDA.setText(da);
            } catch(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetWeather - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Converts hex text to bytes, two characters per byte, high digit first: "A7" gives (10 << 4)
    // + 7 = 167, stored as the signed byte -89. The input must have even length; an odd length
    // makes charAt(i + 1) throw StringIndexOutOfBoundsException on the last pair.
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    // Inverse of hexStringToByteArray, always in uppercase: -89 & 0xFF = 167, giving "A7". Each
    // byte becomes exactly two characters, so the result is twice the array length.
    public static String byteArrayToHexString(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Builds the per-day AES key: track name, the day number modulo 100 as two digits, and the
    // track manager, cut to at most 16 characters. The clock is shifted by
    // localtimeDifferenceServer from RetrieveTrackManager. Example: shifted time 1728086400 s
    // gives 20001 days, day 01, so names "Abc" and "Mgr" give "Abc01Mgr". The key changes every
    // 86400 s of the shifted clock.
    public void getEncryptionKey() {
        long keyTimeSeconds = (System.currentTimeMillis()/1000) + globalVars.localtimeDifferenceServer;
        long days = keyTimeSeconds/86400;
        long keyDay = days%100;
        String fullKey = String.format("%s%02d%s", globalVars.trackname, keyDay, globalVars.trackmanager);
        globalVars.encryptionKey = fullKey.substring(0, Math.min(fullKey.length(), 16));
    }

    /** RetrieveTrackMessages
     * This async task gets the track messages and shows the current one, if it has not expired.
     */

    class RetrieveTrackMessages extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Connectivity check before the request; messages show no loading dialog because they
         * refresh every minute in the background.
         */
        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                return null;
            }

            try {
                // Message URL base from RetrieveFunctionsUrl plus the track name.
                URL url = new URL(globalVars.getTrackMessagesUrl + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            try {
                // The response is decrypted with the day key; only the first message of the array
                // is used.
                getEncryptionKey();

                JSONObject jsonObject = new JSONObject(response);
                String jsonString = (jsonObject.getString("json"));

                jsonString = AESUtils.decrypt(jsonString, globalVars.encryptionKey, "00060904000609040006090400060904");

                JSONArray jsonArray = new JSONArray(jsonString);

                if(jsonArray.length() > 0) {
                    JSONObject trackMessagesObject = jsonArray.getJSONObject(0);
                    // expireDate is compared in epoch seconds against the device clock, without
                    // the server offset.
                    long expireDateSeconds = trackMessagesObject.getLong("expireDate");

                    String trackMessage = trackMessagesObject.getString("messageEnglish");

                    // A message that has not expired is shown in an 80 px row; setSelected(true)
                    // lets a TextView that ellipsizes as marquee start scrolling.
                    if (expireDateSeconds >= System.currentTimeMillis() / 1000L) {
                        trackMessageTextView.setText(trackMessage);

                        ViewGroup.LayoutParams params = trackMessageTextView.getLayoutParams();
                        params.height = 80;
                        trackMessageTextView.setLayoutParams(params);

                        trackMessageTextView.setSelected(true);
                    } else {
                        // An expired message empties the text and sets the height to 0, hiding the
                        // row. An empty array leaves the row as it was.
                        trackMessageTextView.setText("");

                        ViewGroup.LayoutParams params = trackMessageTextView.getLayoutParams();
                        params.height = 0;
                        trackMessageTextView.setLayoutParams(params);
                    }
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** RetrieveTrackManager
     * This async task gets the track manager and track name.
     */

    class RetrieveTrackManager extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * No dialog is shown here: the one opened by RetrieveTrackConfiguration stays up until
         * RetrieveFunctionsUrl hides it or a step fails.
         */
        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        /**
         * Each failure path below hides the shared dialog, because the chain stops at this step
         * and nothing later would hide it.
         */
        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            try {
                // The base URL comes from Globals, with the track name and fixed query parameters
                // appended.
                URL url = new URL(globalVars.getTrackManagerUrl + trackDbName + "?raceusername=login&racepassword=RACE_PASSWORD_PLACEHOLDER");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                waitingTreeDialog.hideDialog();
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                String jsonString = (jsonObject.getString("json"));

                // This reply is not decrypted with the day key, which needs the names this reply
                // supplies. The key is the first 32 characters of the manager URL itself, with a
                // fixed IV string, so changing that URL changes the key.
                jsonString = AESUtils.decrypt(jsonString, globalVars.getTrackManagerUrl.substring(0, Math.min(globalVars.getTrackManagerUrl.length(), 32)), "06060606010101010505050502020202");

                jsonObject = new JSONObject(jsonString);

                // These two names feed getEncryptionKey for every later encrypted reply.
                globalVars.trackname = jsonObject.getString("trackname");
                globalVars.trackmanager = jsonObject.getString("trackmanager");

                int timeDifferenceSeconds = jsonObject.getInt("localtimezone");

                long currentTimeSeconds = System.currentTimeMillis() / 1000L;

                // Stores the device clock minus the server's localtimezone value; getEncryptionKey
                // adds this offset to the clock when picking the day number.
                globalVars.localtimeDifferenceServer = currentTimeSeconds - timeDifferenceSeconds;

                // The key is computed before starting the next step, which is the last one using a
                // URL-derived key.
                getEncryptionKey();
                loadFunctionsUrl();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }

    /** RetrieveTrackConfiguration
     * This async task gets the track configuration JSON object.
     */

    class RetrieveTrackConfiguration extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Shows the loading dialog after the connectivity check; this first step of the chain
         * opens the dialog that later steps keep up.
         */
        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            try {
                // The first request uses a fixed base URL, because every other URL comes from
                // configuration loaded later in the chain.
                URL url = new URL("https://api.racetrack.example/ctsGetAppConfig/" + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                waitingTreeDialog.hideDialog();
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                // This reply is plain JSON, not wrapped or encrypted. getString throws for any
                // missing key, which stops the chain with a toast.
                JSONObject jsonObject = new JSONObject(response);

                globalVars.backgroundGradientEdge=jsonObject.getString("backgroundGradientEdge");
                globalVars.backgroundGradientEdgeAlpha=jsonObject.getString("backgroundGradientEdgeAlpha");
                globalVars.backgroundGradientMiddle=jsonObject.getString("backgroundGradientMiddle");
                globalVars.backgroundGradientMiddleAlpha=jsonObject.getString("backgroundGradientMiddleAlpha");
                globalVars.mainLogoBackgroundColor=jsonObject.getString("mainLogoBackgroundColor");
                globalVars.mainLogoTextColor=jsonObject.getString("mainLogoTextColor");
                globalVars.raceDateBackgroundColor=jsonObject.getString("raceDateBackgroundColor");
                globalVars.raceDateTextColor=jsonObject.getString("raceDateTextColor");
                globalVars.leftLaneBackgroundColor=jsonObject.getString("leftLaneBackgroundColor");
                globalVars.rightLaneBackgroundColor=jsonObject.getString("rightLaneBackgroundColor");
                globalVars.topTimeSlipBackgroundColor=jsonObject.getString("topTimeSlipBackgroundColor");
                globalVars.bottomTimeSlipBackgroundColor=jsonObject.getString("bottomTimeSlipBackgroundColor");
                globalVars.topTimeSlipTextColor=jsonObject.getString("topTimeSlipTextColor");
                globalVars.bottomTimeSliptextColor=jsonObject.getString("bottomTimeSliptextColor");
                globalVars.shareTimeSlipBackgroundColor=jsonObject.getString("shareTimeSlipBackgroundColor");
                globalVars.shareTimeSlipTextColor=jsonObject.getString("shareTimeSlipTextColor");
                // timingsystem is compared in showRace to COMPULINK, ACCUTIME and PORTATREE;
                // raceTrackLength to "1320" and "660"; showRoundInfo to "center" and "right".
                globalVars.timingsystem=jsonObject.getString("timingsystem");
                globalVars.laddersEnabled=jsonObject.getString("laddersEnabled");
                globalVars.notimeEnabled=jsonObject.getString("notimeEnabled");
                globalVars.raceTrackLength=jsonObject.getString("raceTrackLength");
                globalVars.showRoundInfo=jsonObject.getString("showRoundInfo");

                // Only after every setting is stored does the next step start, since later steps
                // read these values.
                loadTrackManager();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }

    /** RetrieveSponsorImages
    * This async task gets the sponsor images JSON object.
     */

    class RetrieveSponsorImages extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Connectivity check; like the other background loaders this task shows no dialog.
         */
        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                return null;
            }

            try {
                // The sponsor URL base comes from Globals, with the track name appended.
                URL url = new URL(globalVars.getSponsorImagesUrl + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            try {
                // Plain JSON with image URLs for the five logos and the links they open; a missing
                // key throws and skips the rest of this step.
                JSONObject jsonObject = new JSONObject(response);

                globalVars.mainLogoImageUrl = jsonObject.getString("mainLogoImageUrl");
                globalVars.leftLaneImageUrl = jsonObject.getString("leftLaneImageUrl");
                globalVars.rightLaneImageUrl = jsonObject.getString("rightLaneImageUrl");
                globalVars.weatherSponsorImageUrl = jsonObject.getString("weatherSponsorImageUrl");
                globalVars.streamingSponsorImageUrl = jsonObject.getString("streamingSponsorImageUrl");
                globalVars.mainLogoWebUrl = jsonObject.getString("mainLogoWebUrl");
                globalVars.leftLaneWebUrl = jsonObject.getString("leftLaneWebUrl");
                globalVars.rightLaneWebUrl = jsonObject.getString("rightLaneWebUrl");
                globalVars.weatherSponsorUrl = jsonObject.getString("weatherSponsorUrl");
                globalVars.streamingSponsorUrl = jsonObject.getString("streamingSponsorUrl");

                // Glide loads each image asynchronously into its button; the links are already
                // stored, so taps work even before the images appear.
                Glide.with(context).load(globalVars.mainLogoImageUrl).into(mainTrackLogo);
                Glide.with(context).load(globalVars.leftLaneImageUrl).into(leftLaneSponsor);
                Glide.with(context).load(globalVars.rightLaneImageUrl).into(rightLaneSponsor);
                Glide.with(context).load(globalVars.weatherSponsorImageUrl).into(weatherSponsor);
                Glide.with(context).load(globalVars.streamingSponsorImageUrl).into(carFilteringSponsor);

                // The slip becomes visible only now, together with the colors applied just below.
                timeslipLinearLayout.setVisibility(LinearLayout.VISIBLE);

                setTimeSlipColours();

                // The no-time keys are fetched last in this branch; that step then starts weather
                // and the race list.
                loadNoTimeInfo();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    class RetrieveNoTimeInfo extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Connectivity check before fetching the no-time keys; cancelling here stops the chain
         * before weather and races.
         */
        @Override
        protected void onPreExecute() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });

                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }


        }

        protected String doInBackground(Void... urls) {
            if (this.isCancelled()) {
                return null;
            } else {
                try {
                    // Request URL: base from Globals, the track name and fixed query parameters.
                    URL url = new URL(globalVars.getNoTimeInfoUrl + trackDbName + "?raceusername=trackuser&racepassword=PASSWORD_PLACEHOLDER");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    urlConnection.setRequestProperty("Accept", "application/json");

                    try {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();

                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                    return null;
                }
            }
        }

        protected void onPostExecute(String response) {
            if (this.isCancelled()) {
                return;
            } else {
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
                try {

                    // The reply is decrypted with the day key and holds a single object, not an
                    // array.
                    getEncryptionKey();

                    JSONObject jsonObj = new JSONObject(response);
                    String jsonResponse = jsonObj.getString("json");
                    String jsonDecryptedResponse = AESUtils.decrypt(jsonResponse, globalVars.encryptionKey, "00060904000609040006090400060904");
                    JSONObject responseObject = new JSONObject(jsonDecryptedResponse);


                    // The key and IV saved here are what onActivityResult uses to decrypt scanned
                    // QR codes.
                    globalVars.notimeEncryptionKey = responseObject.getString("encryptionKey");
                    globalVars.notimeIvKey = responseObject.getString("ivKey");

                    // Weather and the race list start side by side; the race list's completion
                    // then sets up MQTT.
                    loadWeather();
                    LoadLastRaces();

                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;

                }
            }

        }
    }

    class RetrieveLastRaces extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Shows the dialog while the full list loads; it is hidden on success or on any failure
         * below.
         */
        @Override
        protected void onPreExecute() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });

                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                cancel(true);
            }

            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if (this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            } else {
                try {
                    // Full race list for the track: base URL from RetrieveFunctionsUrl, the track
                    // name and fixed query parameters.
                    URL url = new URL(globalVars.getLastRacesUrl + trackDbName + "?raceusername=login" + "&racepassword=PASSWORD_PLACEHOLDER");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    urlConnection.setRequestProperty("Accept", "application/json");

                    try {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();

                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    // On failure the dialog is hidden here because, after cancel(true),
                    // onPostExecute does not run.
                    waitingTreeDialog.hideDialog();
                    cancel(true);
                    return null;
                }
            }
        }

        protected void onPostExecute(String response) {
            if (this.isCancelled()) {
                return;
            } else {
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    waitingTreeDialog.hideDialog();
                    cancel(true);
                }
                try {
                    // The reply is decrypted with the day key into an array of races.
                    getEncryptionKey();

                    JSONObject jsonObj = new JSONObject(response);
                    String jsonResponse = jsonObj.getString("json");
                    String jsonDecryptedResponse = AESUtils.decrypt(jsonResponse, globalVars.encryptionKey, "00060904000609040006090400060904");

                    JSONArray races = new JSONArray(jsonDecryptedResponse);

                    // Unlike the car and no-time loaders, this one clears the map even when the
                    // reply is empty, leaving an empty list and an unchanged display.
                    allRaces.clear();
                    int counter = 0;
                    for (int i = 0; i < races.length(); i++) {
                        // Each element holds its slip as a JSON string in "timeslipdata", parsed
                        // again here.
                        JSONObject tempRace = races.getJSONObject(i);
                        org.json.JSONObject timeSlipData = new org.json.JSONObject(tempRace.getString("timeslipdata"));
                        TimeSlips timeslipRow = new TimeSlips();

                        // Missing keys become empty strings so showRace's toUpperCase and length
                        // calls never meet null.
                        if (timeSlipData.has("raceDate")) {
                            timeslipRow.raceDate = timeSlipData.getString("raceDate");
                        } else {
                            timeslipRow.raceDate = "";
                        }

                        if (timeSlipData.has("leftCar")) {
                            timeslipRow.leftCar = timeSlipData.getString("leftCar");
                        } else {
                            timeslipRow.leftCar = "";
                        }

                        if (timeSlipData.has("rightCar")) {
                            timeslipRow.rightCar = timeSlipData.getString("rightCar");
                        } else {
                            timeslipRow.rightCar = "";
                        }

                        if (timeSlipData.has("leftDial")) {
                            timeslipRow.leftDial = timeSlipData.getString("leftDial");
                        } else {
                            timeslipRow.leftDial = "";
                        }

                        if (timeSlipData.has("rightDial")) {
                            timeslipRow.rightDial = timeSlipData.getString("rightDial");
                        } else {
                            timeslipRow.rightDial = "";
                        }


                        if (timeSlipData.has("leftReaction")) {
                            timeslipRow.leftReaction = timeSlipData.getString("leftReaction");
                        } else {
                            timeslipRow.leftReaction = "";
                        }

                        if (timeSlipData.has("rightReaction")) {
                            timeslipRow.rightReaction = timeSlipData.getString("rightReaction");
                        } else {
                            timeslipRow.rightReaction = "";
                        }

                        if (timeSlipData.has("leftSixty")) {
                            timeslipRow.leftSixty = timeSlipData.getString("leftSixty");
                        } else {
                            timeslipRow.leftSixty = "";
                        }

                        if (timeSlipData.has("rightSixty")) {
                            timeslipRow.rightSixty = timeSlipData.getString("rightSixty");
                        } else {
                            timeslipRow.rightSixty = "";
                        }


                        if (timeSlipData.has("leftThreeThirty")) {
                            timeslipRow.leftThreeThirty = timeSlipData.getString("leftThreeThirty");
                        } else {
                            timeslipRow.leftThreeThirty = "";
                        }

                        if (timeSlipData.has("rightThreeThirty")) {
                            timeslipRow.rightThreeThirty = timeSlipData.getString("rightThreeThirty");
                        } else {
                            timeslipRow.rightThreeThirty = "";
                        }

                        if (timeSlipData.has("leftFiveNinetyFour")) {
                            timeslipRow.leftFiveNinetyFour = timeSlipData.getString("leftFiveNinetyFour");
                        } else {
                            timeslipRow.leftFiveNinetyFour = "";
                        }

                        if (timeSlipData.has("rightFiveNinetyFour")) {
                            timeslipRow.rightFiveNinetyFour = timeSlipData.getString("rightFiveNinetyFour");
                        } else {
                            timeslipRow.rightFiveNinetyFour = "";
                        }

                        if (timeSlipData.has("leftSixSixty")) {
                            timeslipRow.leftSixSixty = timeSlipData.getString("leftSixSixty");
                        } else {
                            timeslipRow.leftSixSixty = "";
                        }

                        if (timeSlipData.has("rightSixSixty")) {
                            timeslipRow.rightSixSixty = timeSlipData.getString("rightSixSixty");
                        } else {
                            timeslipRow.rightSixSixty = "";
                        }

                        if (timeSlipData.has("leftSixSixtyMPH")) {
                            timeslipRow.leftSixSixtyMPH = timeSlipData.getString("leftSixSixtyMPH");
                        } else {
                            timeslipRow.leftSixSixtyMPH = "";
                        }

                        if (timeSlipData.has("rightSixSixtyMPH")) {
                            timeslipRow.rightSixSixtyMPH = timeSlipData.getString("rightSixSixtyMPH");
                        } else {
                            timeslipRow.rightSixSixtyMPH = "";
                        }


                        if (timeSlipData.has("leftThousand")) {
                            timeslipRow.leftThousand = timeSlipData.getString("leftThousand");
                        } else {
                            timeslipRow.leftThousand = "";
                        }

                        if (timeSlipData.has("rightThousand")) {
                            timeslipRow.rightThousand = timeSlipData.getString("rightThousand");
                        } else {
                            timeslipRow.rightThousand = "";
                        }

                        if (timeSlipData.has("leftTwelveFiftyFour")) {
                            timeslipRow.leftTwelveFiftyFour = timeSlipData.getString("leftTwelveFiftyFour");
                        } else {
                            timeslipRow.leftTwelveFiftyFour = "";
                        }

                        if (timeSlipData.has("rightTwelveFiftyFour")) {
                            timeslipRow.rightTwelveFiftyFour = timeSlipData.getString("rightTwelveFiftyFour");
                        } else {
                            timeslipRow.rightTwelveFiftyFour = "";
                        }

                        if (timeSlipData.has("leftQuarterET")) {
                            timeslipRow.leftQuarterET = timeSlipData.getString("leftQuarterET");
                        } else {
                            timeslipRow.leftQuarterET = "";
                        }

                        if (timeSlipData.has("rightQuarterET")) {
                            timeslipRow.rightQuarterET = timeSlipData.getString("rightQuarterET");
                        } else {
                            timeslipRow.rightQuarterET = "";
                        }

                        if (timeSlipData.has("leftQuarterMPH")) {
                            timeslipRow.leftQuarterMPH = timeSlipData.getString("leftQuarterMPH");
                        } else {
                            timeslipRow.leftQuarterMPH = "";
                        }

                        if (timeSlipData.has("rightQuarterMPH")) {
                            timeslipRow.rightQuarterMPH = timeSlipData.getString("rightQuarterMPH");
                        } else {
                            timeslipRow.rightQuarterMPH = "";
                        }


                        if (timeSlipData.has("leftClass")) {
                            timeslipRow.leftClass = timeSlipData.getString("leftClass");
                        } else {
                            timeslipRow.leftClass = "";
                        }

                        if (timeSlipData.has("rightClass")) {
                            timeslipRow.rightClass = timeSlipData.getString("rightClass");
                        } else {
                            timeslipRow.rightClass = "";
                        }

                        if (timeSlipData.has("leftRound")) {
                            timeslipRow.leftRound = timeSlipData.getString("leftRound");
                        } else {
                            timeslipRow.leftRound = "";
                        }

                        if (timeSlipData.has("rightRound")) {
                            timeslipRow.rightRound = timeSlipData.getString("rightRound");
                        } else {
                            timeslipRow.rightRound = "";
                        }

                        if (timeSlipData.has("leftRun")) {
                            timeslipRow.leftRun = timeSlipData.getString("leftRun");
                        } else {
                            timeslipRow.leftRun = "";
                        }

                        if (timeSlipData.has("rightRun")) {
                            timeslipRow.rightRun = timeSlipData.getString("rightRun");
                        } else {
                            timeslipRow.rightRun = "";
                        }


                        if (timeSlipData.has("eliminationName")) {
                            timeslipRow.eliminationName = timeSlipData.getString("eliminationName");
                        } else {
                            timeslipRow.eliminationName = "";
                        }

                        if (timeSlipData.has("leftIdxRec")) {
                            timeslipRow.leftIdxRec = timeSlipData.getString("leftIdxRec");
                        } else {
                            timeslipRow.leftIdxRec = "";
                        }

                        if (timeSlipData.has("rightIdxrec")) {
                            timeslipRow.rightIdxrec = timeSlipData.getString("rightIdxrec");
                        } else {
                            timeslipRow.rightIdxrec = "";
                        }


                        if (timeSlipData.has("leftOvnUn")) {
                            timeslipRow.leftOvnUn = timeSlipData.getString("leftOvnUn");
                        } else {
                            timeslipRow.leftOvnUn = "";
                        }

                        if (timeSlipData.has("rightOvnUn")) {
                            timeslipRow.rightOvnUn = timeSlipData.getString("rightOvnUn");
                        } else {
                            timeslipRow.rightOvnUn = "";
                        }


                        if (timeSlipData.has("leftMOV")) {
                            timeslipRow.leftMOV = timeSlipData.getString("leftMOV");
                        } else {
                            timeslipRow.leftMOV = "";
                        }

                        if (timeSlipData.has("rightMOV")) {
                            timeslipRow.rightMOV = timeSlipData.getString("rightMOV");
                        } else {
                            timeslipRow.rightMOV = "";
                        }


                        if (timeSlipData.has("leftFirst")) {
                            timeslipRow.leftFirst = timeSlipData.getString("leftFirst");
                        } else {
                            timeslipRow.leftFirst = "";
                        }

                        if (timeSlipData.has("rightFirst")) {
                            timeslipRow.rightFirst = timeSlipData.getString("rightFirst");
                        } else {
                            timeslipRow.rightFirst = "";
                        }

                        if (timeSlipData.has("winner")) {
                            timeslipRow.winner = timeSlipData.getString("winner");
                        } else {
                            timeslipRow.winner = "";
                        }

                        if (timeSlipData.has("leftRedLt")) {
                            timeslipRow.leftCarRedLt = timeSlipData.getString("leftRedLt");
                        } else {
                            timeslipRow.leftCarRedLt = "";
                        }

                        if (timeSlipData.has("rightRedLt")) {
                            timeslipRow.rightCarRedLt = timeSlipData.getString("rightRedLt");
                        } else {
                            timeslipRow.rightCarRedLt = "";
                        }


                        if (timeSlipData.has("as0")) {
                            timeslipRow.as0 = timeSlipData.getString("as0");
                        } else {
                            timeslipRow.as0 = "";
                        }

                        if (timeSlipData.has("as1")) {
                            timeslipRow.as1 = timeSlipData.getString("as1");
                        } else {
                            timeslipRow.as1 = "";
                        }

                        if (timeSlipData.has("as2")) {
                            timeslipRow.as2 = timeSlipData.getString("as2");
                        } else {
                            timeslipRow.as2 = "";
                        }


                        // weatherdata must exist on every element or getString throws and the
                        // whole reload fails; an empty string leaves the race without weather
                        // values.
                        String weatherData = tempRace.getString("weatherdata");
                        if (weatherData.length() > 0) {
                            JSONObject weatherResponseObject = new JSONObject(weatherData);

                            timeslipRow.temperature = weatherResponseObject.getString("temperature");
                            timeslipRow.relativeHumidity = weatherResponseObject.getString("relativeHumidity");
                            timeslipRow.densityAltitude = weatherResponseObject.getString("densityAltitude");
                        }


                        // Keys run "0", "1", ... in the order the server listed the races, keeping
                        // the contiguous keys the swipe bounds rely on.
                        allRaces.put(String.valueOf(counter), timeslipRow);


                        counter++;
                    }

                    // Key "0" is shown first; with an empty reply it is null and showRace leaves
                    // the screen untouched.
                    TimeSlips race = allRaces.get(String.valueOf(0));

                    showRace(race);

                    // The position is reset so swipes start from the first race of the new list.
                    timeSlipPosition = 0;

                    // "CAR #" in the title marks the full list; onResume compares against this
                    // exact text to choose which list to reload.
                    raceTitleTextView.setText("CAR #");
                    raceTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
                    raceTitleTextView.setBackgroundColor(Color.parseColor("#00000000"));

                    waitingTreeDialog.hideDialog();

                    // MQTT is started or rebuilt only when there is no client or it is not
                    // connected, so a reload after onPause restores the subscription without
                    // duplicating a live one.
                    if (mqClient != null) {
                        if (mqClient.getState() != MqttClientState.CONNECTED) {
                            setupMQTT();
                        } else {
                            Log.i("WDRA", "MQTT Connected");
                        }

                    } else {
                        setupMQTT();
                    }


                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    waitingTreeDialog.hideDialog();
                    return;

                }
            }
        }
    }

    /*
     * Fetches the last no-time races for the selected car and fills the
     * race map and the title views from the decrypted response.
     */
    class RetrieveLastNoTimeRaces extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            // Connectivity check before the no-time search; the dialog below is shown on every
            // call.
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            waitingTreeDialog.showDialog();

        }

        @Override
        protected String doInBackground(Void... voids) {

            if (isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            URL url;
            try
            {
                // Searches for the car on the no-time button. URLEncoder turns reserved characters
                // and spaces into their query form, so "NT 5" is sent as "NT+5".
                url = new URL(globalVars.getNoTimeSlipUrl + trackDbName + "?raceusername=login&racepassword=YOUR_RACE_PASSWORD&searchcar=" + URLEncoder.encode(String.valueOf(carNoTimeButton.getText()), "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                }
                finally
                {
                    urlConnection.disconnect();
                }
            }
            catch(Exception e)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                // On failure the dialog is hidden and the task cancelled, then the method falls
                // through to return null.
                waitingTreeDialog.hideDialog();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            if (isCancelled()) {
                return;
            }

            if (jsonResponse == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try
            {
                // The reply is decrypted with the day key into an array of races for that car.
                getEncryptionKey();

                JSONObject jsonObject = new JSONObject(jsonResponse);

                String newJsonString = jsonObject.getString("json");

                newJsonString = AESUtils.decrypt(newJsonString, globalVars.encryptionKey, "00060904000609040006090400060904");

                JSONArray jsonDataArray = new JSONArray(newJsonString);

                // Only a non-empty reply replaces the list; an empty one clears the filter box and
                // keeps the current list on screen.
                if (jsonDataArray.length() > 0) {
                    allRaces.clear();
                    int arrayPosition = 0;
                    for(int i = 0; i < jsonDataArray.length(); i++) {
                        JSONObject jsonRace = jsonDataArray.getJSONObject(i);

                        String timeSlipDataString = jsonRace.getString("timeslipdata");
                        JSONObject jsonTimeSlipData = new JSONObject(timeSlipDataString);

                        TimeSlips slips = new TimeSlips();

                        if (jsonTimeSlipData.has("raceDate")) {
                            slips.raceDate = jsonTimeSlipData.getString("raceDate");
                        } else {
                            slips.raceDate = "";
                        }

                        if (jsonTimeSlipData.has("leftCar")) {
                            slips.leftCar = jsonTimeSlipData.getString("leftCar");
                        } else {
                            slips.leftCar = "";
                        }

                        if (jsonTimeSlipData.has("rightCar")) {
                            slips.rightCar = jsonTimeSlipData.getString("rightCar");
                        } else {
                            slips.rightCar = "";
                        }

                        if (jsonTimeSlipData.has("leftDial")) {
                            slips.leftDial = jsonTimeSlipData.getString("leftDial");
                        } else {
                            slips.leftDial = "";
                        }

                        if (jsonTimeSlipData.has("rightDial")) {
                            slips.rightDial = jsonTimeSlipData.getString("rightDial");
                        } else {
                            slips.rightDial = "";
                        }

                        if (jsonTimeSlipData.has("leftReaction")) {
                            slips.leftReaction = jsonTimeSlipData.getString("leftReaction");
                        } else {
                            slips.leftReaction = "";
                        }

                        if (jsonTimeSlipData.has("rightReaction")) {
                            slips.rightReaction = jsonTimeSlipData.getString("rightReaction");
                        } else {
                            slips.rightReaction = "";
                        }

                        if (jsonTimeSlipData.has("leftSixty")) {
                            slips.leftSixty = jsonTimeSlipData.getString("leftSixty");
                        } else {
                            slips.leftSixty = "";
                        }

                        if (jsonTimeSlipData.has("rightSixty")) {
                            slips.rightSixty = jsonTimeSlipData.getString("rightSixty");
                        } else {
                            slips.rightSixty = "";
                        }

                        if (jsonTimeSlipData.has("leftThreeThirty")) {
                            slips.leftThreeThirty = jsonTimeSlipData.getString("leftThreeThirty");
                        } else {
                            slips.leftThreeThirty = "";
                        }

                        if (jsonTimeSlipData.has("rightThreeThirty")) {
                            slips.rightThreeThirty = jsonTimeSlipData.getString("rightThreeThirty");
                        } else {
                            slips.rightThreeThirty = "";
                        }

                        if (jsonTimeSlipData.has("leftFiveNinetyFour")) {
                            slips.leftFiveNinetyFour = jsonTimeSlipData.getString("leftFiveNinetyFour");
                        } else {
                            slips.leftFiveNinetyFour = "";
                        }

                        if (jsonTimeSlipData.has("rightFiveNinetyFour")) {
                            slips.rightFiveNinetyFour = jsonTimeSlipData.getString("rightFiveNinetyFour");
                        } else {
                            slips.rightFiveNinetyFour = "";
                        }

                        if (jsonTimeSlipData.has("leftSixSixty")) {
                            slips.leftSixSixty = jsonTimeSlipData.getString("leftSixSixty");
                        } else {
                            slips.leftSixSixty = "";
                        }

                        if (jsonTimeSlipData.has("rightSixSixty")) {
                            slips.rightSixSixty = jsonTimeSlipData.getString("rightSixSixty");
                        } else {
                            slips.rightSixSixty = "";
                        }

                        if (jsonTimeSlipData.has("leftSixSixtyMPH")) {
                            slips.leftSixSixtyMPH = jsonTimeSlipData.getString("leftSixSixtyMPH");
                        } else {
                            slips.leftSixSixtyMPH = "";
                        }

                        if (jsonTimeSlipData.has("rightSixSixtyMPH")) {
                            slips.rightSixSixtyMPH = jsonTimeSlipData.getString("rightSixSixtyMPH");
                        } else {
                            slips.rightSixSixtyMPH = "";
                        }

                        if (jsonTimeSlipData.has("leftThousand")) {
                            slips.leftThousand = jsonTimeSlipData.getString("leftThousand");
                        } else {
                            slips.leftThousand = "";
                        }

                        if (jsonTimeSlipData.has("rightThousand")) {
                            slips.rightThousand = jsonTimeSlipData.getString("rightThousand");
                        } else {
                            slips.rightThousand = "";
                        }

                        if (jsonTimeSlipData.has("leftTwelveFiftyFour")) {
                            slips.leftTwelveFiftyFour = jsonTimeSlipData.getString("leftTwelveFiftyFour");
                        } else {
                            slips.leftTwelveFiftyFour = "";
                        }

                        if (jsonTimeSlipData.has("rightTwelveFiftyFour")) {
                            slips.rightTwelveFiftyFour = jsonTimeSlipData.getString("rightTwelveFiftyFour");
                        } else {
                            slips.rightTwelveFiftyFour = "";
                        }

                        if (jsonTimeSlipData.has("leftQuarterET")) {
                            slips.leftQuarterET = jsonTimeSlipData.getString("leftQuarterET");
                        } else {
                            slips.leftQuarterET = "";
                        }

                        if (jsonTimeSlipData.has("rightQuarterET")) {
                            slips.rightQuarterET = jsonTimeSlipData.getString("rightQuarterET");
                        } else {
                            slips.rightQuarterET = "";
                        }

                        if (jsonTimeSlipData.has("leftQuarterMPH")) {
                            slips.leftQuarterMPH = jsonTimeSlipData.getString("leftQuarterMPH");
                        } else {
                            slips.leftQuarterMPH = "";
                        }

                        if (jsonTimeSlipData.has("rightQuarterMPH")) {
                            slips.rightQuarterMPH = jsonTimeSlipData.getString("rightQuarterMPH");
                        } else {
                            slips.rightQuarterMPH = "";
                        }

                        if (jsonTimeSlipData.has("leftClass")) {
                            slips.leftClass = jsonTimeSlipData.getString("leftClass");
                        } else {
                            slips.leftClass = "";
                        }

                        if (jsonTimeSlipData.has("rightClass")) {
                            slips.rightClass = jsonTimeSlipData.getString("rightClass");
                        } else {
                            slips.rightClass = "";
                        }

                        if (jsonTimeSlipData.has("leftRound")) {
                            slips.leftRound = jsonTimeSlipData.getString("leftRound");
                        } else {
                            slips.leftRound = "";
                        }

                        if (jsonTimeSlipData.has("rightRound")) {
                            slips.rightRound = jsonTimeSlipData.getString("rightRound");
                        } else {
                            slips.rightRound = "";
                        }

                        if (jsonTimeSlipData.has("leftRun")) {
                            slips.leftRun = jsonTimeSlipData.getString("leftRun");
                        } else {
                            slips.leftRun = "";
                        }

                        if (jsonTimeSlipData.has("rightRun")) {
                            slips.rightRun = jsonTimeSlipData.getString("rightRun");
                        } else {
                            slips.rightRun = "";
                        }

                        if (jsonTimeSlipData.has("eliminationName")) {
                            slips.eliminationName = jsonTimeSlipData.getString("eliminationName");
                        } else {
                            slips.eliminationName = "";
                        }

                        if (jsonTimeSlipData.has("leftIdxRec")) {
                            slips.leftIdxRec = jsonTimeSlipData.getString("leftIdxRec");
                        } else {
                            slips.leftIdxRec = "";
                        }

                        if (jsonTimeSlipData.has("rightIdxrec")) {
                            slips.rightIdxrec = jsonTimeSlipData.getString("rightIdxrec");
                        } else {
                            slips.rightIdxrec = "";
                        }

                        if (jsonTimeSlipData.has("leftOvnUn")) {
                            slips.leftOvnUn = jsonTimeSlipData.getString("leftOvnUn");
                        } else {
                            slips.leftOvnUn = "";
                        }

                        if (jsonTimeSlipData.has("rightOvnUn")) {
                            slips.rightOvnUn = jsonTimeSlipData.getString("rightOvnUn");
                        } else {
                            slips.rightOvnUn = "";
                        }

                        if (jsonTimeSlipData.has("leftMOV")) {
                            slips.leftMOV = jsonTimeSlipData.getString("leftMOV");
                        } else {
                            slips.leftMOV = "";
                        }

                        if (jsonTimeSlipData.has("rightMOV")) {
                            slips.rightMOV = jsonTimeSlipData.getString("rightMOV");
                        } else {
                            slips.rightMOV = "";
                        }

                        if (jsonTimeSlipData.has("leftFirst")) {
                            slips.leftFirst = jsonTimeSlipData.getString("leftFirst");
                        } else {
                            slips.leftFirst = "";
                        }

                        if (jsonTimeSlipData.has("rightFirst")) {
                            slips.rightFirst = jsonTimeSlipData.getString("rightFirst");
                        } else {
                            slips.rightFirst = "";
                        }

                        if (jsonTimeSlipData.has("winner")) {
                            slips.winner = jsonTimeSlipData.getString("winner");
                        } else {
                            slips.winner = "";
                        }

                        if (jsonTimeSlipData.has("leftRedLt")) {
                            slips.leftCarRedLt = jsonTimeSlipData.getString("leftRedLt");
                        } else {
                            slips.leftCarRedLt = "";
                        }

                        if (jsonTimeSlipData.has("rightRedLt")) {
                            slips.rightCarRedLt = jsonTimeSlipData.getString("rightRedLt");
                        } else {
                            slips.rightCarRedLt = "";
                        }

                        if (jsonTimeSlipData.has("as0")) {
                            slips.as0 = jsonTimeSlipData.getString("as0");
                        } else {
                            slips.as0 = "";
                        }

                        if (jsonTimeSlipData.has("as1")) {
                            slips.as1 = jsonTimeSlipData.getString("as1");
                        } else {
                            slips.as1 = "";
                        }

                        if (jsonTimeSlipData.has("as2")) {
                            slips.as2 = jsonTimeSlipData.getString("as2");
                        } else {
                            slips.as2 = "";
                        }

                        String weatherDataString = jsonRace.getString("weatherdata");
                        if (weatherDataString.length() > 0) {
                            JSONObject jsonWeatherData = new JSONObject(weatherDataString);

                            slips.temperature = jsonWeatherData.getString("temperature");

                            slips.relativeHumidity = jsonWeatherData.getString("relativeHumidity");

                            slips.densityAltitude = jsonWeatherData.getString("densityAltitude");
                        }

                        allRaces.put(String.valueOf(arrayPosition), slips);

                        // The title takes the button's car number on red, which marks the screen
                        // as a filtered list for onResume and the double-tap handler.
                        raceTitleTextView.setText(carNoTimeButton.getText());
                        raceTitleTextView.setBackgroundColor(Color.parseColor("#FF0000"));
                        raceTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));

                        arrayPosition = arrayPosition + 1;
                    }

                    // The first race of the new list is shown and the position reset to it.
                    TimeSlips firstRace = allRaces.get("0");

                    showRace(firstRace);

                    timeSlipPosition = 0;
                } else {
                    carFilterEditText.setText("");
                }

                waitingTreeDialog.hideDialog();
            }
            catch (Exception e)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                waitingTreeDialog.hideDialog();
            }
        }
    }

    class RetrieveLastCarRaces  extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Connectivity check before the single-car search; the dialog below is shown on every
         * call.
         */
        protected void onPreExecute(){
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if ( activeNetwork != null){
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastCarRaces - Network communication error!", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastCarRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                cancel(true);
            }

            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }
            try {
                // Searches for the car typed in the filter box, URL-encoded so spaces and reserved
                // characters survive in the query.
                URL url = new URL(globalVars.getCarLastRacesUrl + trackDbName + "?raceusername=login&racepassword=PASSWORD_PLACEHOLDER&searchcar="+ URLEncoder.encode(String.valueOf(carFilterEditText.getText()), "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName );
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String jsonStr) {

            if( this.isCancelled()) return;

            if ( jsonStr == null ){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                // The reply is decrypted with the day key; each element is one race of the
                // searched car.
                getEncryptionKey();

                JSONObject jobject = new JSONObject(jsonStr);
                String jsonDecryptedResponse = AESUtils.decrypt(jobject.getString("json"), globalVars.encryptionKey, "00060904000609040006090400060904");

                // Start parsing all the slips for each vehicle race...
                JSONArray jsonArray = new JSONArray(jsonDecryptedResponse);
                // Only a non-empty result replaces the list; with no races found the filter box is
                // cleared and the previous list stays.
                if ( jsonArray.length() > 0 ) {
                    allRaces.clear();
                    // Loop for each timeslip object...
                    int arrayPosition = 0;
                    for (int i = 0; i < jsonArray.length() ; i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // Get the time slip...
                        String timeSlipData = jsonObj.getString("timeslipdata");
                        JSONObject tsData = new JSONObject(timeSlipData);
                        /// Get the slip data
                        String weatherData;
                        TimeSlips tmpTimeSlip = new TimeSlips();
                        // Missing keys become empty strings, matching the other loaders, so
                        // showRace never sees null for these fields.
                        if ( tsData.has("raceDate")) tmpTimeSlip.raceDate = tsData.getString("raceDate"); else tmpTimeSlip.raceDate = "";
                        if ( tsData.has("leftCar")) tmpTimeSlip.leftCar = tsData.getString("leftCar"); else tmpTimeSlip.leftCar = "";
                        if ( tsData.has("rightCar")) tmpTimeSlip.rightCar = tsData.getString("rightCar"); else tmpTimeSlip.rightCar = "";
                        if ( tsData.has("leftDial")) tmpTimeSlip.leftDial = tsData.getString("leftDial"); else tmpTimeSlip.leftDial = "";
                        if ( tsData.has("rightDial")) tmpTimeSlip.rightDial = tsData.getString("rightDial"); else tmpTimeSlip.rightDial = "";
                        if ( tsData.has("leftReaction")) tmpTimeSlip.leftReaction = tsData.getString("leftReaction"); else tmpTimeSlip.leftReaction = "";
                        if ( tsData.has("rightReaction")) tmpTimeSlip.rightReaction = tsData.getString("rightReaction"); else tmpTimeSlip.rightReaction = "";
                        if ( tsData.has("leftSixty")) tmpTimeSlip.leftSixty = tsData.getString("leftSixty"); else tmpTimeSlip.leftSixty = "";
                        if ( tsData.has("rightSixty")) tmpTimeSlip.rightSixty = tsData.getString("rightSixty"); else tmpTimeSlip.rightSixty = "";
                        if ( tsData.has("leftThreeThirty")) tmpTimeSlip.leftThreeThirty = tsData.getString("leftThreeThirty"); else tmpTimeSlip.leftThreeThirty = "";
                        if ( tsData.has("rightThreeThirty")) tmpTimeSlip.rightThreeThirty = tsData.getString("rightThreeThirty"); else tmpTimeSlip.rightThreeThirty = "";
                        if ( tsData.has("leftFiveNinetyFour")) tmpTimeSlip.leftFiveNinetyFour = tsData.getString("leftFiveNinetyFour"); else tmpTimeSlip.leftFiveNinetyFour = "";
                        if ( tsData.has("rightFiveNinetyFour")) tmpTimeSlip.rightFiveNinetyFour = tsData.getString("rightFiveNinetyFour"); else tmpTimeSlip.rightFiveNinetyFour = "";
                        if ( tsData.has("leftSixSixty")) tmpTimeSlip.leftSixSixty = tsData.getString("leftSixSixty"); else tmpTimeSlip.leftSixSixty = "";
                        if ( tsData.has("rightSixSixty")) tmpTimeSlip.rightSixSixty = tsData.getString("rightSixSixty"); else tmpTimeSlip.rightSixSixty = "";
                        if ( tsData.has("leftSixSixtyMPH")) tmpTimeSlip.leftSixSixtyMPH = tsData.getString("leftSixSixtyMPH"); else tmpTimeSlip.leftSixSixtyMPH = "";
                        if ( tsData.has("rightSixSixtyMPH")) tmpTimeSlip.rightSixSixtyMPH = tsData.getString("rightSixSixtyMPH"); else tmpTimeSlip.rightSixSixtyMPH = "";
                        if ( tsData.has("leftThousand")) tmpTimeSlip.leftThousand = tsData.getString("leftThousand"); else tmpTimeSlip.leftThousand = "";
                        if ( tsData.has("rightThousand")) tmpTimeSlip.rightThousand = tsData.getString("rightThousand"); else tmpTimeSlip.rightThousand = "";
                        if ( tsData.has("leftTwelveFiftyFour")) tmpTimeSlip.leftTwelveFiftyFour = tsData.getString("leftTwelveFiftyFour"); else tmpTimeSlip.leftTwelveFiftyFour = "";
                        if ( tsData.has("rightTwelveFiftyFour")) tmpTimeSlip.rightTwelveFiftyFour = tsData.getString("rightTwelveFiftyFour"); else tmpTimeSlip.rightTwelveFiftyFour = "";
                        if ( tsData.has("leftQuarterET")) tmpTimeSlip.leftQuarterET = tsData.getString("leftQuarterET"); else tmpTimeSlip.leftQuarterET = "";
                        if ( tsData.has("rightQuarterET")) tmpTimeSlip.rightQuarterET = tsData.getString("rightQuarterET"); else tmpTimeSlip.rightQuarterET = "";
                        if ( tsData.has("leftQuarterMPH")) tmpTimeSlip.leftQuarterMPH = tsData.getString("leftQuarterMPH"); else tmpTimeSlip.leftQuarterMPH = "";
                        if ( tsData.has("rightQuarterMPH")) tmpTimeSlip.rightQuarterMPH = tsData.getString("rightQuarterMPH"); else tmpTimeSlip.rightQuarterMPH = "";
                        if ( tsData.has("leftClass")) tmpTimeSlip.leftClass = tsData.getString("leftClass"); else tmpTimeSlip.leftClass = "";
                        if ( tsData.has("rightClass")) tmpTimeSlip.rightClass = tsData.getString("rightClass"); else tmpTimeSlip.rightClass = "";
                        if ( tsData.has("leftRound")) tmpTimeSlip.leftRound = tsData.getString("leftRound"); else tmpTimeSlip.leftRound = "";
                        if ( tsData.has("rightRound")) tmpTimeSlip.rightRound = tsData.getString("rightRound"); else tmpTimeSlip.rightRound = "";
                        if ( tsData.has("leftRun")) tmpTimeSlip.leftRun = tsData.getString("leftRun"); else tmpTimeSlip.leftRun = "";
                        if ( tsData.has("rightRun")) tmpTimeSlip.rightRun = tsData.getString("rightRun"); else tmpTimeSlip.rightRun = "";
                        if ( tsData.has("eliminationName")) tmpTimeSlip.eliminationName = tsData.getString("eliminationName"); else tmpTimeSlip.eliminationName = "";
                        if ( tsData.has("leftIdxRec")) tmpTimeSlip.leftIdxRec = tsData.getString("leftIdxRec"); else tmpTimeSlip.leftIdxRec = "";
                        if ( tsData.has("rightIdxrec")) tmpTimeSlip.rightIdxrec = tsData.getString("rightIdxrec"); else tmpTimeSlip.rightIdxrec = "";
                        if ( tsData.has("leftOvnUn")) tmpTimeSlip.leftOvnUn = tsData.getString("leftOvnUn"); else tmpTimeSlip.leftOvnUn = "";
                        if ( tsData.has("rightOvnUn")) tmpTimeSlip.rightOvnUn = tsData.getString("rightOvnUn"); else tmpTimeSlip.rightOvnUn = "";
                        if ( tsData.has("leftMOV")) tmpTimeSlip.leftMOV = tsData.getString("leftMOV"); else tmpTimeSlip.leftMOV = "";
                        if ( tsData.has("rightMOV")) tmpTimeSlip.rightMOV = tsData.getString("rightMOV"); else tmpTimeSlip.rightMOV = "";
                        if ( tsData.has("leftFirst")) tmpTimeSlip.leftFirst = tsData.getString("leftFirst"); else tmpTimeSlip.leftFirst = "";
                        if ( tsData.has("rightFirst")) tmpTimeSlip.rightFirst = tsData.getString("rightFirst"); else tmpTimeSlip.rightFirst = "";
                        if ( tsData.has("winner")) tmpTimeSlip.winner = tsData.getString("winner"); else tmpTimeSlip.winner = "";
                        if ( tsData.has("leftRedLt")) tmpTimeSlip.leftCarRedLt = tsData.getString("leftRedLt"); else tmpTimeSlip.leftCarRedLt = "";
                        if ( tsData.has("rightRedLt")) tmpTimeSlip.rightCarRedLt = tsData.getString("rightRedLt"); else tmpTimeSlip.rightCarRedLt = "";
                        if ( tsData.has("as0")) tmpTimeSlip.as0 = tsData.getString("as0"); else tmpTimeSlip.as0 = "";
                        if ( tsData.has("as1")) tmpTimeSlip.as1 = tsData.getString("as1"); else tmpTimeSlip.as1 = "";
                        if ( tsData.has("as2")) tmpTimeSlip.as2 = tsData.getString("as2"); else tmpTimeSlip.as2 = "";
                        // Get the weather data
                        weatherData = jsonObj.getString("weatherdata");
                        if ( weatherData.length() > 0 ) {
                            JSONObject wdData = new JSONObject(weatherData);
                            tmpTimeSlip.temperature = wdData.getString("temperature");
                            tmpTimeSlip.relativeHumidity = wdData.getString("relativeHumidity");
                            tmpTimeSlip.densityAltitude = wdData.getString("densityAltitude");
                        }
                        // Add the timeslip to the hashmap allRaces...
                        allRaces.put(String.valueOf(arrayPosition),tmpTimeSlip);
                        // The title shows the searched car on red, marking a filtered list for
                        // onResume and the double tap.
                        raceTitleTextView.setText(carFilterEditText.getText());
                        raceTitleTextView.setBackgroundColor(Color.parseColor("#FF0000"));
                        raceTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));
                        arrayPosition += 1;
                    }
                    TimeSlips ts = allRaces.get("0");
                    showRace(ts);
                    // The position is reset so swipes start from the first race of the car's list.
                    timeSlipPosition = 0;
                }else{
                    carFilterEditText.setText("");
                }

                waitingTreeDialog.hideDialog();
            }
            catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
            }

        }
    }

    class RetrieveFunctionsUrl  extends AsyncTask<Void, Void, String> {

        private Exception exception;

        /**
         * Connectivity check; this step of the chain does not show the dialog itself but hides the
         * one still open from the configuration step.
         */
        protected void onPreExecute(){
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if ( activeNetwork != null){
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }
            try {
                // Function list for the track: base URL from Globals, the track name and fixed
                // query parameters.
                URL url = new URL(globalVars.getFunctionsUrl + trackDbName + "?raceusername=login&racepassword=PASSWORD_PLACEHOLDER");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName );
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);

                return null;
            }
        }

        protected void onPostExecute(String jsonStr) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return;
            }
            if ( jsonStr == null ){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                JSONObject jobject = new JSONObject(jsonStr);
                // Like the track manager step, the key is the first 32 characters of this
                // request's own base URL, with a fixed IV string; the day key is not used.
                String key = globalVars.getFunctionsUrl.substring(0, Math.min(globalVars.getFunctionsUrl.length(), 32));
                String jsonDecryptedResponse = AESUtils.decrypt(jobject.getString("json"), key, "06060606010101010505050502020202");

                JSONObject jsonFunctions = new JSONObject(jsonDecryptedResponse);
                // These URLs are the bases every later loader appends the track name to.
                globalVars.getLastRacesUrl = jsonFunctions.getString("getLastRacesUrl");
                globalVars.getCarLastRacesUrl = jsonFunctions.getString("getCarLastRacesUrl");
                globalVars.getWeatherUrl = jsonFunctions.getString("getWeatherUrl");
                globalVars.getTrackMessagesUrl = jsonFunctions.getString("getTrackMessagesUrl");
                globalVars.getNoTimeSlipUrl = jsonFunctions.getString("getNoTimeSlipUrl");

                // MQTT settings
                globalVars.mqtthost = jsonFunctions.getString("mqtthost");
                globalVars.mqttport = jsonFunctions.getString("mqttport");
                globalVars.activemqsecret = jsonFunctions.getString("activemqsecret");
                globalVars.nameinfo = jsonFunctions.getString("nameinfo");

                // The dialog is hidden before the next two loaders start: sponsor images continues
                // the chain, and track messages are fetched only if the no-time button has text.
                waitingTreeDialog.hideDialog();
                loadSponsorImages();
                loadTrackMessages();
            }
            catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }
}
