package com.dalribex.missionraceway.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.OnSwipeTouchListener;
import com.dalribex.missionraceway.R;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;
import com.dalribex.missionraceway.models.TimeSlips;
import com.google.zxing.integration.android.IntentIntegrator;
import java.util.HashMap;

public class TimeSlipActivity extends AppCompatActivity {

    LinearLayout timeslipLinearLayout;
    LinearLayout weatherLinearLayout;
    LinearLayout carFilterLinearLayout;
    private boolean weatherLayoutIsVisible = false;
    private boolean filterLayoutIsVisible = false;

    ImageButton mainTrackLogo;
    ImageButton leftLaneSponsor;
    ImageButton rightLaneSponsor;
    ImageButton weatherSponsor;
    ImageButton carFilteringSponsor;
    Button backMenuButton;
    Button carFilterButton;
    Button carClearButton;
    Button carNoTimeButton;

    Globals globalVars;
    TextView weatherTemp;
    TextView weatherPressure;
    TextView weatherRelHumidity;
    TextView weatherDewPoint;
    TextView weatherDA;
    TextView raceTitleTextView;
    TextView trackMessageTextView;

    LinearLayout raceDateLayout;
    LinearLayout raceCarLayout;
    LinearLayout raceClassLayout;
    LinearLayout raceDialinLayout;
    LinearLayout raceReactionLayout;
    LinearLayout raceSixtyLayout;
    LinearLayout raceThreeThirtyLayout;
    LinearLayout raceSixSixtyETLayout;
    LinearLayout raceSixSixtyMPHLayout;
    LinearLayout raceThousandETLayout;
    LinearLayout raceThirteenTwentyETLayout;
    LinearLayout raceThirteenTwentyMPHLayout;
    LinearLayout raceFirstLayout;
    LinearLayout raceMOVLayout;
    LinearLayout raceIdxRecLayout;
    LinearLayout raceUnOvLayout;
    LinearLayout raceRunNumberLayout;
    LinearLayout raceWeatherLayout;

    TextView raceDateTextView;
    TextView raceLeftCarTextView;
    TextView raceRightCarTextView;
    TextView raceLeftClassTextView;
    TextView raceClassTitleTextView;
    TextView raceRightClassTextView;
    TextView raceLeftDialinTextView;
    TextView raceDialinTitleTextView;
    TextView raceRightDialinTextView;
    TextView raceLeftReactionTextView;
    TextView raceReactionTitleTextView;
    TextView raceRightReactionTextView;
    TextView raceLeftSixtyTextView;
    TextView raceSixtyTitleTextView;
    TextView raceRightSixtyTextView;
    TextView raceLeftThreeThirtyTextView;
    TextView raceThreeThirtyTitleTextView;
    TextView raceRightThreeThirtyTextView;
    TextView raceLeftSixSixtyTextView;
    TextView raceSixSixtyTitleTextView;
    TextView raceRightSixSixtyTextView;
    TextView raceLeftSixSixtyMPHTextView;
    TextView raceSixSixtyMPHTitleTextView;
    TextView raceRightSixSixtyMPHTextView;
    TextView raceLeftThousandTextView;
    TextView raceThousandTitleTextView;
    TextView raceRightThousandTextView;
    TextView raceLeftThirteenTwentyETTextView;
    TextView raceThirteenTwentyETTitleTextView;
    TextView raceRightThirteenTwentyETTextView;
    TextView raceLeftThirteenTwentyMPHTextView;
    TextView raceThirteenTwentyMPHTitleTextView;
    TextView raceRightThirteenTwentyMPHTextView;
    TextView raceLeftFirstTextView;
    TextView raceFirstTitleTextView;
    TextView raceRightFirstTextView;
    TextView raceLeftMOVTextView;
    TextView raceMOVTitleTextView;
    TextView raceRightMOVTextView;
    TextView raceLeftIdxRecTextView;
    TextView raceIdxRecTitleTextView;
    TextView raceRightIdxRecTextView;
    TextView raceLeftUnOvTextView;
    TextView raceUnOvTitleTextView;
    TextView raceRightUnOvTextView;
    TextView raceLeftRunTextView;
    TextView raceRunTitleTextView;
    TextView raceRightRunTextView;
    TextView raceTempWeatherTextView;
    TextView raceHumidityTempTextView;
    TextView raceDensityAltitudeTextView;

    String trackDbName = "";

    WaitingTreeDialog waitingTreeDialog;
    ImageButton qrCodeScannerButton;
    private IntentIntegrator qrScan;

    TextView versionTextView;

    EditText carFilterEditText;
    private String carFilterText;

    private HashMap<String, TimeSlips> allRaces = new HashMap<>();
    private int timeSlipPosition;

    private float timeslipInitialX;
    private float weatherInitialX;
    private float carFilteringInitialX;

    private int screenWidth;
    private int screenHeight;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeslip);
        // Capture screen dimensions for swipe animation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        globalVars = ((Globals) getApplication());
        context = this;

        // Always reset blank lane color state on initial create
        globalVars.alternativeColor = 0;

        // Capture view handlers

        // Deal with all layouts first
        timeslipLinearLayout = (LinearLayout) findViewById(R.id.timeSliplinearLayout);
        // All three panels start invisible, and the two visibility flags start false to match.
        // Swipe handling trusts these flags instead of reading the views.
        timeslipLinearLayout.setVisibility(View.INVISIBLE);

        weatherLinearLayout = (LinearLayout) findViewById(R.id.WeatherlinearLayout);
        weatherLinearLayout.setVisibility(View.INVISIBLE);
        weatherLayoutIsVisible = false;

        carFilterLinearLayout = (LinearLayout) findViewById(R.id.CarfilterlinearLayout);
        carFilterLinearLayout.setVisibility(View.INVISIBLE);
        filterLayoutIsVisible = false;

        // Main race display
        trackMessageTextView = (TextView) findViewById(R.id.trackMessageId);
        raceDateLayout = (LinearLayout) findViewById(R.id.raceDateLayout);
        raceCarLayout = (LinearLayout) findViewById(R.id.raceCarLayout);
        raceClassLayout = (LinearLayout) findViewById(R.id.raceClassLayout);
        raceDialinLayout = (LinearLayout) findViewById(R.id.raceDialinLayout);
        raceReactionLayout = (LinearLayout) findViewById(R.id.raceReactionLayout);
        raceSixtyLayout = (LinearLayout) findViewById(R.id.raceSixtyLayout);
        raceThreeThirtyLayout = (LinearLayout) findViewById(R.id.raceThreeThirtyLayout);
        raceSixSixtyETLayout = (LinearLayout) findViewById(R.id.raceSixSixtyETLayout);
        raceSixSixtyMPHLayout = (LinearLayout) findViewById(R.id.raceSixSixtyMPHLayout);
        raceThousandETLayout = (LinearLayout) findViewById(R.id.raceThousandETLayout);
        raceThirteenTwentyETLayout = (LinearLayout) findViewById(R.id.raceThirteenTwentyETLayout);
        raceThirteenTwentyMPHLayout = (LinearLayout) findViewById(R.id.raceThirteenTwentyMPHLayout);
        raceFirstLayout = (LinearLayout) findViewById(R.id.raceFirstLayout);
        raceMOVLayout = (LinearLayout) findViewById(R.id.raceMOVLayout);
        raceIdxRecLayout = (LinearLayout) findViewById(R.id.raceIdxRecLayout);
        raceUnOvLayout = (LinearLayout) findViewById(R.id.raceUnOvLayout);
        raceRunNumberLayout = (LinearLayout) findViewById(R.id.raceRunNumberLayout);
        raceWeatherLayout = (LinearLayout) findViewById(R.id.raceWeatherLayout);

        raceDateTextView = (TextView) findViewById(R.id.raceDateTextViewId);
        raceLeftCarTextView = (TextView) findViewById(R.id.raceLeftCarTextViewId);
        raceTitleTextView = (TextView) findViewById(R.id.raceTitleTextViewId);
        raceRightCarTextView = (TextView) findViewById(R.id.raceRightCarTextViewId);
        raceLeftClassTextView = (TextView) findViewById(R.id.raceLeftClassTextViewId);
        raceClassTitleTextView = (TextView) findViewById(R.id.raceClassTitleTextViewId);
        raceRightClassTextView = (TextView) findViewById(R.id.raceRightClassTextViewId);
        raceLeftDialinTextView = (TextView) findViewById(R.id.raceLeftDialinTextViewId);
        raceDialinTitleTextView = (TextView) findViewById(R.id.raceDialinTitleTextViewId);
        raceRightDialinTextView = (TextView) findViewById(R.id.raceRightDialinTextViewId);
        raceLeftReactionTextView = (TextView) findViewById(R.id.raceLeftReactionTextViewId);
        raceReactionTitleTextView = (TextView) findViewById(R.id.raceReactionTitleTextViewId);
        raceRightReactionTextView = (TextView) findViewById(R.id.raceRightReactionTextViewId);
        raceLeftSixtyTextView = (TextView) findViewById(R.id.raceLeftSixtyTextViewId);
        raceSixtyTitleTextView = (TextView) findViewById(R.id.raceSixtyTitleTextViewId);
        raceRightSixtyTextView = (TextView) findViewById(R.id.raceRightSixtyTextViewId);
        raceLeftThreeThirtyTextView = (TextView) findViewById(R.id.raceLeftThreeThirtyTextViewId);
        raceThreeThirtyTitleTextView = (TextView) findViewById(R.id.raceThreeThirtyTitleTextViewId);
        raceRightThreeThirtyTextView = (TextView) findViewById(R.id.raceRightThreeThirtyTextViewId);
        raceLeftSixSixtyTextView = (TextView) findViewById(R.id.raceLeftSixSixtyTextViewId);
        raceSixSixtyTitleTextView = (TextView) findViewById(R.id.raceSixSixtyTitleTextViewId);
        raceRightSixSixtyTextView = (TextView) findViewById(R.id.raceRightSixSixtyTextViewId);
        raceLeftSixSixtyMPHTextView = (TextView) findViewById(R.id.raceLeftSixSixtyMPHTextViewId);
        raceSixSixtyMPHTitleTextView = (TextView) findViewById(R.id.raceSixSixtyMPHTitleTextViewId);
        raceRightSixSixtyMPHTextView = (TextView) findViewById(R.id.raceRightSixSixtyMPHTextViewId);
        raceLeftThousandTextView = (TextView) findViewById(R.id.raceLeftThousandTextViewId);
        raceThousandTitleTextView = (TextView) findViewById(R.id.raceThousandTitleTextViewId);
        raceRightThousandTextView = (TextView) findViewById(R.id.raceRightThousandTextViewId);
        raceLeftThirteenTwentyETTextView = (TextView) findViewById(R.id.raceLeftThirteenTwentyETTextViewId);
        raceThirteenTwentyETTitleTextView = (TextView) findViewById(R.id.raceThirteenTwentyETTitleTextViewId);
        raceRightThirteenTwentyETTextView = (TextView) findViewById(R.id.raceRightThirteenTwentyETTextViewId);
        raceLeftThirteenTwentyMPHTextView = (TextView) findViewById(R.id.raceLeftThirteenTwentyMPHTextViewId);
        raceThirteenTwentyMPHTitleTextView = (TextView) findViewById(R.id.raceThirteenTwentyMPHTitleTextViewId);
        raceRightThirteenTwentyMPHTextView = (TextView) findViewById(R.id.raceRightThirteenTwentyMPHTextViewId);
        raceLeftFirstTextView = (TextView) findViewById(R.id.raceLeftFirstTextViewId);
        raceFirstTitleTextView = (TextView) findViewById(R.id.raceFirstTitleTextViewId);
        raceRightFirstTextView = (TextView) findViewById(R.id.raceRightFirstTextViewId);
        raceLeftMOVTextView = (TextView) findViewById(R.id.raceLeftMOVTextViewId);
        raceMOVTitleTextView = (TextView) findViewById(R.id.raceMOVTitleTextViewId);
        raceRightMOVTextView = (TextView) findViewById(R.id.raceRightMOVTextViewId);
        raceLeftIdxRecTextView = (TextView) findViewById(R.id.raceLeftIdxRecTextViewId);
        raceIdxRecTitleTextView = (TextView) findViewById(R.id.raceIdxRecTitleTextViewId);
        raceRightIdxRecTextView = (TextView) findViewById(R.id.raceRightIdxRecTextViewId);
        raceLeftUnOvTextView = (TextView) findViewById(R.id.raceLeftUnOvTextViewId);
        raceUnOvTitleTextView = (TextView) findViewById(R.id.raceUnOvTitleTextViewId);
        raceRightUnOvTextView = (TextView) findViewById(R.id.raceRightUnOvTextViewId);
        raceLeftRunTextView = (TextView) findViewById(R.id.raceLeftRunTextViewId);
        raceRunTitleTextView = (TextView) findViewById(R.id.raceRunTitleTextViewId);
        raceRightRunTextView = (TextView) findViewById(R.id.raceRightRunTextViewId);
        raceTempWeatherTextView = (TextView) findViewById(R.id.raceTempWeatherTextViewId);
        raceHumidityTempTextView = (TextView) findViewById(R.id.raceHumidityTempTextViewId);
        raceDensityAltitudeTextView = (TextView) findViewById(R.id.raceDensityAltitudeTextViewId);

        // Set other parameters
        trackDbName = "mission";
        waitingTreeDialog = new WaitingTreeDialog(this);
        mainTrackLogo = (ImageButton) findViewById(R.id.mainTrackLogo);
        leftLaneSponsor = (ImageButton) findViewById(R.id.leftLaneLogo);
        rightLaneSponsor = (ImageButton) findViewById(R.id.rightLaneLogo);
        weatherSponsor = (ImageButton) findViewById(R.id.weatherTrackLogo);
        carFilteringSponsor = (ImageButton) findViewById(R.id.carfilterTrackLogo);
        backMenuButton = (Button) findViewById(R.id.backMenuButton);
        carNoTimeButton = (Button) findViewById(R.id.noTimeCarButtonId);

        // Position the weatherSponsor off screen to the left and the carFilteringSponsor off screen
        // to the right.
        weatherSponsor.setX(-(screenWidth + 10));
        carFilteringSponsor.setX(screenWidth + 10);

        carFilterEditText = (EditText) findViewById(R.id.carFilteringEditTextId);
        carFilterButton = (Button) findViewById(R.id.filterButtonId);
        carClearButton = (Button) findViewById(R.id.clearButtonId);

        // Retrieve no time car from preferences file
        SharedPreferences mPrefs = getSharedPreferences("preferences", 0);
        // An empty string means no no-time car was saved, and 0 is the expiration used when none
        // was stored.
        globalVars.noTimeCar = mPrefs.getString("notimecar", "");
        globalVars.noTimeCarQrCode = mPrefs.getString("notimeqrcode", "");
        globalVars.notimeExpiration = mPrefs.getLong("notimeexpiration", 0);

        // Only a saved car changes the button. With an empty value, the button keeps the look and
        // enabled state set by the layout.
        if (!globalVars.noTimeCar.equals("")) {
            // These are ARGB hex strings; parseColor throws on a malformed value, so any new color
            // must keep the same format.
            carNoTimeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0055AB")));
            carNoTimeButton.setTextColor(Color.parseColor("#FFFFFFFF"));
            carNoTimeButton.setText(globalVars.noTimeCar);
            carNoTimeButton.setEnabled(true);
        }

        weatherTemp = (TextView) findViewById(R.id.weatherTemp);
        weatherPressure = (TextView) findViewById(R.id.weatherPress);
        weatherRelHumidity = (TextView) findViewById(R.id.weatherRH);
        weatherDewPoint = (TextView) findViewById(R.id.weatherDew);
        weatherDA = (TextView) findViewById(R.id.weatherDA);

        // Register for QR scanning.
        qrCodeScannerButton = (ImageButton) findViewById(R.id.qrCodeScannerButton);
        qrScan = new IntentIntegrator(this);

        // Show the app version under Race results
        versionTextView = (TextView) findViewById(R.id.versiontextView);
        // The version string is fixed here and is not read from the package, so it must be changed
        // by hand for each release.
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

        qrCodeScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan camera for qr code
                qrScan.setPrompt("Scan the QRCode");
                qrScan.setBeepEnabled(true);
                // Only QR codes are accepted. Camera 0 is normally the back camera.
                qrScan.setDesiredBarcodeFormats("QR_CODE");
                qrScan.setCameraId(0);
                qrScan.initiateScan();
            }
        });

        mainTrackLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty URL means the sponsor has no link, so the tap does nothing. A null
                    // URL throws on length(); the catch below then logs it instead of crashing.
                    if (globalVars.mainLogoWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.mainLogoWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        leftLaneSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same rule as the main logo: the link opens only if a URL is set, and
                    // failures are logged, not thrown.
                    if (globalVars.leftLaneWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.leftLaneWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        rightLaneSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same handling for the right lane sponsor link.
                    if (globalVars.rightLaneWebUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.rightLaneWebUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        weatherSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same handling for the weather sponsor link.
                    if (globalVars.weatherSponsorUrl.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(globalVars.weatherSponsorUrl));
                        startActivity(browserIntent);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });

        carFilteringSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This sponsor button opens the streaming sponsor URL, not a car filter URL.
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
                    // The keyboard is hidden before finishing so it does not stay on screen over
                    // the menu during the exit transition.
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
                // Only a visible weather panel reacts to a left swipe, and the flag is cleared
                // after it leaves so the time slip swipes work again.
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
                // The flag check stops a right swipe from reloading races when the filter panel is
                // not showing. Typed text chooses a car reload; empty text reloads all races.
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
            @Override
            public void onDoubleTapDetected() {
                // Reload races on double tap.
                carFilterText = carFilterEditText.getText().toString();

                // With no car filter typed, the reload follows whatever the title shows: a title
                // starting with "NT" reloads the no-time races, anything else reloads all races.
                if (carFilterText.length() == 0) {
                    // Checking for no time lanes
                    String laneTitle = (String) raceTitleTextView.getText().toString();
                    // Taking the first two characters assumes the title holds at least two; a
                    // shorter title makes substring throw, so any path that can leave the title
                    // empty or one character long must be kept away from this double tap.
                    if (laneTitle.substring(0, 2).equals("NT")) {
                        LoadLastNoTimeRaces();
                    } else {
                        LoadLastRaces();
                    }
                } else if (carFilterText.length() >= 1) {
                    LoadLastCarRaces();
                }
            }

            public void onSwipeRight() {
                // The flags allow at most one side panel at a time. Before sliding, both panels
                // are put back at their start points: weather one screen width to the left, the
                // filter one screen width to the right.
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

            public void onSwipeLeft() {
                // A left swipe first closes the weather panel if it is open. Only when neither
                // panel is open does it bring in the filter panel, so one swipe never switches
                // straight from weather to filter.
                if (weatherLayoutIsVisible) {
                    moveLayoutLeft();
                    weatherLayoutIsVisible = false;
                } else if (!filterLayoutIsVisible) {
                    // Carfiltered page always starts off screen to the right.
                    carFilterLinearLayout.setX(screenWidth);
                    weatherLinearLayout.setX(-screenWidth);

                    // filterLayoutIsVisible is set only here. Every path that calls
                    // moveLayoutRightOut must leave that flag consistent, or later swipes will be
                    // ignored or misread.
                    moveLayoutLeftOut();
                    filterLayoutIsVisible = true;
                    weatherLayoutIsVisible = false;
                }
            }

            public void onSwipeTop() {
                // Valid positions run from 0 to allRaces.size() - 1, so swiping up is ignored on
                // the first slip.
                if (timeSlipPosition > 0) {
                    swipeUp();
                }
            }

            public void onSwipeBottom() {
                // On an empty map size() - 1 is -1, so no position passes and swiping down does
                // nothing until races are loaded.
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
                // These starting positions are only valid after layout. Reading getX() earlier in
                // onCreate would return values before the views have been measured.
                timeslipInitialX = timeslipLinearLayout.getX();
                weatherInitialX = weatherLinearLayout.getX();
                carFilteringInitialX = carFilterLinearLayout.getX();
            }
        });

        // Load Track configuration
        loadTrackConfiguration();
    }
}
