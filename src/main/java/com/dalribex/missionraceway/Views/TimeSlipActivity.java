package com.dalribex.missionraceway.Views;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;
import com.dalribex.missionraceway.models.TimeSlips;
import com.google.zxing.integration.android.IntentIntegrator;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import java.util.HashMap;
import java.util.Timer;

/**
 * Activity that shows a timeslip as pairs of left-lane and right-lane values, one row per
 * measurement, plus weather and car-filter panels.
 */
public class TimeSlipActivity extends AppCompatActivity {
    /**
     * Maps a value from 0 to 15 to its uppercase hex digit, so index 10 gives 'A'. A byte such as
     * 0x3F gives "3F" from its high nibble 3 and low nibble 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private String carFilterText;
    private IntentIntegrator qrScan;

    /**
     * These timers start null and stay null until they are created.
     */
    Timer _timerMessages;
    Timer _timerShowWinner;
    Timer _timerLoadWeather;
    private int screenWidth;
    private int screenHeight;
    /**
     * Starting X positions of the sliding panels. They are kept as floats to match view
     * coordinates.
     */
    private float carFilteringInitialX;
    private float timeslipInitialX;
    private float weatherInitialX;
    private int timeSlipPosition;

    Context context;
    Globals globalVars;
    WaitingTreeDialog waitingTreeDialog;

    //Layouts
    LinearLayout raceFirstLayout;
    LinearLayout timeslipLinearLayout;
    LinearLayout carFilterLinearLayout;
    LinearLayout weatherLinearLayout;

    // Expiration time
    private long EXPIRATIONTIME = 4 * 24 * 60 * 60;
    /**
     * Starts as an empty string rather than null, so string operations on it before it is set do
     * not throw.
     */
    String trackDbName = "";

    /**
     * Both panels start out recorded as hidden. These flags must be updated whenever a panel is
     * shown or hidden, or they will no longer match the screen.
     */
    private boolean weatherLayoutIsVisible = false;
    private boolean filterLayoutIsVisible = false;

    /**
     * A boxed Boolean, so it could hold null if reassigned. It starts as false, meaning not
     * connected.
     */
    private Boolean mqttConnected = false;
    /**
     * Timeslips keyed by a String. A second put with the same key replaces the earlier entry. The
     * map starts empty, never null.
     */
    private HashMap<String,TimeSlips> allRaces = new HashMap<>();
    /**
     * Starts as an empty string rather than null.
     */
    private String notimecar = "";

    TextView raceDateTextView;
    TextView raceTitleTextView;
    TextView trackMessageTextView;
    TextView versionTextView;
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

    /**
     * Null until a client is assigned. Any call on it before then throws NullPointerException.
     */
    private Mqtt3AsyncClient mqClient;

}
