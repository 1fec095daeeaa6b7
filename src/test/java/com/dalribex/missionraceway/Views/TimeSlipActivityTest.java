/*
 * Robolectric tests start TimeSlipActivity from the manifest's launch intent, feed it raw touch
 * events and clicks, and check what it shows from the races, config, sponsors, weather and message
 * that TrackService serves. launch waits until the first load is done; waitFor and settle move the
 * main looper's clock in steps and sleep briefly, so work from network and MQTT threads can
 * arrive. Many tests change TrackService's JSON in place before a launch, double tap or reload, to
 * show which values the activity reads. Before each test, TrackService is started and reloaded and
 * failing is turned off, so a test that made it fail does not affect the next one.
 */
package com.dalribex.missionraceway.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalribex.missionraceway.stubs.TrackService;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** Runs TimeSlipActivity, as its manifest launches it, against the track service's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TimeSlipActivityTest {
    /**
     * The package is used to look up the launch intent, so the manifest's launcher entry is
     * exercised too.
     */
    private static final String PACKAGE = "com.dalribex.missionraceway";
    /**
     * Held so close can tear down the activity. Its timers and MQTT client stop on pause, which
     * the pause test shows, so only one activity runs them at a time.
     */
    private ActivityController<TimeSlipActivity> controller;

    @Before
    public void standIn() {
        TrackService.start();
        TrackService.reload();
        TrackService.failing = false;
    }

    @After
    public void close() {
        // Null when a test ended before any activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // Launches the manifest's launcher activity and waits for the newest slip and the weather.
    private TimeSlipActivity launch() throws Exception {
        // Some tests launch twice to pick up changed config; the first activity is closed before
        // the second starts.
        close();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // Fails early if the manifest's launcher stops being TimeSlipActivity.
        assertEquals(TimeSlipActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TimeSlipActivity.class, intent).setup();
        TimeSlipActivity a = controller.get();
        // getLatestDialog is the waiting dialog that the activity shows while loading. The check
        // needs one to have been shown and then hidden.
        waitFor(() -> a.raceLeftCarTextView.length() > 0 && a.weatherTemp.length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 50 ms step suits plain loads; tests that catch an animation in progress pass 1 ms.
        waitFor(done, 50);
    }

    // Steps of stepMillis on the main looper, so a short one lets a slip animation run on.
    private static void waitFor(BooleanSupplier done, long stepMillis) throws InterruptedException {
        // A deadline 20 seconds of real time away. Each pass advances looper time by stepMillis,
        // then sleeps 20 ms so background threads can post their results.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(20);
        }
    }

    /**
     * Two seconds of looper time lets any slide animation and the load it triggers finish before
     * positions are checked.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    /**
     * This works only for plain colour backgrounds. The race date layout uses a GradientDrawable,
     * so the test reads that one directly.
     */
    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * A weight of 0 is how the tests recognise a collapsed row or cell.
     */
    private static float weight(View v) {
        return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight;
    }

    // A fling through the view's own touch listener, from its empty bottom edge; dy > 0 moves the
    // finger down.
    private static void swipe(View v, float dx, float dy) {
        fling(v, dx, dy);
        settle();
    }

    private static void fling(View v, float dx, float dy) {
        // The three events share one down time from the looper-controlled clock, spaced 20 ms
        // apart.
        long t = SystemClock.uptimeMillis();
        // The finger starts 10 px above the bottom edge. For example, 300 px in 40 ms is about
        // 7500 px/s, far beyond the 100 px and 100 px/s minimums in OnSwipeTouchListener.
        float y = v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, y + dy, 0));
    }

    /**
     * Two 10 ms taps at one point, 100 ms apart, well within the platform's usual 300 ms
     * double-tap window.
     */
    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 150, 200, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 150, 200, 0));
        }
    }

    /**
     * Reads private state that the layout doesn't show; renaming the field turns into an
     * AssertionError here.
     */
    private static Object field(TimeSlipActivity a, String name) {
        try {
            Field f = TimeSlipActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean connected(TimeSlipActivity a) {
        // The client is null until the activity has made one.
        Mqtt3AsyncClient client = (Mqtt3AsyncClient) field(a, "mqClient");
        return client != null && client.getState().isConnected();
    }

    /**
     * Index 0 is the race shown first. Tests edit the returned object in place, so the next load
     * serves the changed values.
     */
    private static JSONObject slip(int race) throws Exception {
        return TrackService.races.getJSONObject(race).getJSONObject("timeslipdata");
    }

    @Test
    public void startLoadsTheChainAndShowsTheNewestSlip() throws Exception {
        TimeSlipActivity a = launch();
        assertEquals("CAR #", text(a.raceTitleTextView));
        assertEquals("v1.04", text(a.versionTextView));
        assertEquals(View.VISIBLE, a.timeslipLinearLayout.getVisibility());
        assertEquals("1234", text(a.raceLeftCarTextView));
        assertEquals("567", text(a.raceRightCarTextView));
        assertEquals("10.521", text(a.raceLeftThirteenTwentyETTextView));
        assertEquals("68.4°F", text(a.raceTempWeatherTextView));
        // The date bar's colour comes from the track config, held in a GradientDrawable.
        assertEquals(Color.parseColor("#FFF8E1"),
                ((GradientDrawable) a.raceDateLayout.getBackground()).getColor().getDefaultColor());
        assertEquals("Gates open 8 AM Saturday - test and tune until 4 PM", text(a.trackMessageTextView));
        // Logos load separately from the slip, so they are waited for after launch.
        waitFor(() -> a.mainTrackLogo.getDrawable() instanceof BitmapDrawable
                && a.carFilteringSponsor.getDrawable() instanceof BitmapDrawable);
        waitFor(() -> connected(a));

        // The day key is the first 16 characters of track name, day and manager, or all of fewer.
        a.globalVars.trackname = "Mission";
        a.globalVars.trackmanager = "Bob";
        a.getEncryptionKey();
        // 7 + 2 + 3 = 12 characters, under 16, so the key keeps all of them; the two digits accept
        // any day of the month.
        assertTrue(a.globalVars.encryptionKey.matches("Mission\\d\\dBob"));
    }

    @Test
    public void swipesUpAndDownBrowseTheRacesWithinTheEnds() throws Exception {
        TimeSlipActivity a = launch();
        // The newest race is the upper end, so swiping up stays on it.
        swipe(a.timeslipLinearLayout, 0, -300);
        assertEquals("1234", text(a.raceLeftCarTextView));
        // Four swipes down reach the oldest of the five races; the fifth stays there.
        for (String car : new String[] {"4410", "8812", "305", "7001", "7001"}) {
            swipe(a.timeslipLinearLayout, 0, 300);
            assertEquals(car, text(a.raceLeftCarTextView));
        }
        swipe(a.timeslipLinearLayout, 0, -300);
        assertEquals("305", text(a.raceLeftCarTextView));

        // A reload that lands while the slip is off screen still brings the slip back to rest.
        float rest = a.timeslipLinearLayout.getY();
        // No settle after the fling, so the double tap arrives while the slip is still moving.
        fling(a.timeslipLinearLayout, 0, -300);
        doubleTap(a.timeslipLinearLayout);
        // 1 ms steps barely advance looper time, so the reload lands mid-animation.
        waitFor(() -> text(a.raceLeftCarTextView).equals("1234"), 1);
        settle();
        assertEquals(rest, a.timeslipLinearLayout.getY(), 0);
        // After the reload, browsing starts again from the newest race.
        swipe(a.timeslipLinearLayout, 0, 300);
        assertEquals("4410", text(a.raceLeftCarTextView));
    }

    @Test
    public void swipeRightShowsTheWeatherPanelAndSwipeLeftBringsTheSlipBack() throws Exception {
        TimeSlipActivity a = launch();
        swipe(a.timeslipLinearLayout, 300, 0);
        assertEquals(View.VISIBLE, a.weatherLinearLayout.getVisibility());
        // The right swipe slides the slip out to the right and the weather panel in at x 0.
        assertEquals(0f, a.weatherLinearLayout.getX(), 0);
        assertTrue(a.timeslipLinearLayout.getX() > 0);
        // The panel shows two decimals where the slip rounds to one, and keeps a leading space
        // before humidity and dew point.
        assertEquals("68.45°F", text(a.weatherTemp));
        assertEquals("29.92", text(a.weatherPressure));
        assertEquals(" 54%", text(a.weatherRelHumidity));
        assertEquals(" 51°F", text(a.weatherDewPoint));
        assertEquals("1246ft", text(a.weatherDA));
        swipe(a.weatherLinearLayout, -300, 0);
        assertEquals(0f, a.timeslipLinearLayout.getX(), 0);
        assertTrue(a.weatherLinearLayout.getX() < 0);
    }

    @Test
    public void carFilterLoadsACarsRacesAndClearReloadsAll() throws Exception {
        TimeSlipActivity a = launch();
        // A left swipe brings in the car filter panel.
        swipe(a.timeslipLinearLayout, -300, 0);
        assertEquals(0f, a.carFilterLinearLayout.getX(), 0);
        a.carFilterEditText.setText("1234");
        a.carFilterButton.performClick();
        // A filtered view shows the car number in a red title.
        waitFor(() -> text(a.raceTitleTextView).equals("1234"));
        assertEquals(Color.RED, background(a.raceTitleTextView));
        assertEquals("1234", text(a.raceLeftCarTextView));
        swipe(a.timeslipLinearLayout, 0, 300);
        // Car 1234 has two races; the second swipe down stays on the last one.
        assertEquals("8812", text(a.raceLeftCarTextView));
        swipe(a.timeslipLinearLayout, 0, 300);
        assertEquals("8812", text(a.raceLeftCarTextView));

        a.carClearButton.performClick();
        waitFor(() -> text(a.raceTitleTextView).equals("CAR #"));
        // Clear empties the field and returns to all races, newest first.
        assertEquals("", text(a.carFilterEditText));
        assertEquals("1234", text(a.raceLeftCarTextView));
    }

    @Test
    public void carFilterWithNoTextOrNoRacesLoadsNothingAndSwipeRightReloads() throws Exception {
        TimeSlipActivity a = launch();
        swipe(a.timeslipLinearLayout, -300, 0);
        a.carFilterButton.performClick();
        // Empty text starts no load, so no waiting dialog is showing after the click.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        swipe(a.timeslipLinearLayout, -300, 0);
        a.carFilterEditText.setText("999");
        a.carFilterButton.performClick();
        // Car 999 has no races: the field is emptied and the title stays unfiltered.
        waitFor(() -> a.carFilterEditText.length() == 0);
        assertEquals("CAR #", text(a.raceTitleTextView));

        swipe(a.timeslipLinearLayout, -300, 0);
        a.carFilterEditText.setText("8812");
        // A right swipe on the filter panel applies its text, like the button, and slides the slip
        // back to x 0.
        swipe(a.carFilterLinearLayout, 300, 0);
        waitFor(() -> text(a.raceTitleTextView).equals("8812"));
        assertEquals(0f, a.timeslipLinearLayout.getX(), 0);

        swipe(a.timeslipLinearLayout, -300, 0);
        a.carFilterEditText.setText("");
        // The same swipe with empty text reloads all races.
        swipe(a.carFilterLinearLayout, 300, 0);
        waitFor(() -> text(a.raceTitleTextView).equals("CAR #"));
    }

    @Test
    public void doubleTapReloadsTheRaces() throws Exception {
        TimeSlipActivity a = launch();
        slip(0).put("leftCar", "4242");
        doubleTap(a.timeslipLinearLayout);
        waitFor(() -> text(a.raceLeftCarTextView).equals("4242"));
        // Without a car filter, a reload stays unfiltered.
        assertEquals("CAR #", text(a.raceTitleTextView));
    }

    @Test
    public void qrScanSavesTheNoTimeCarForFourDaysAndTheNextStartRestoresIt() throws Exception {
        TimeSlipActivity a = launch();
        // With no saved no-time car the button is disabled.
        assertFalse(a.carNoTimeButton.isEnabled());
        a.qrCodeScannerButton.performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        assertEquals("Scan the QRCode", scan.getStringExtra("PROMPT_MESSAGE"));

        // The code is encrypted the way AESUtils.decrypt reads it: the key string as is, and the
        // IV as the hex of notimeIvKey's bytes.
        String iv = TimeSlipActivity.byteArrayToHexString(a.globalVars.notimeIvKey.getBytes());
        String code = TrackService.encrypt("NT77", a.globalVars.notimeEncryptionKey, iv);
        long scanned = System.currentTimeMillis() / 1000;
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertEquals("NT77", text(a.carNoTimeButton));
        assertTrue(a.carNoTimeButton.isEnabled());
        SharedPreferences prefs = a.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals("NT77", prefs.getString("notimecar", ""));
        assertEquals(code, prefs.getString("notimeqrcode", ""));
        // 4 × 24 × 3600 = 345600 seconds after the scan; 2 seconds of slack covers a second
        // boundary between test and activity.
        assertEquals(scanned + 4 * 24 * 3600, prefs.getLong("notimeexpiration", 0), 2);

        // A cancelled scan with no data only shows a toast and keeps the saved car.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("QRCode Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("NT77", text(a.carNoTimeButton));

        // The next launch reads the car back from the same preferences.
        TimeSlipActivity next = launch();
        assertEquals("NT77", text(next.carNoTimeButton));
        assertTrue(next.carNoTimeButton.isEnabled());
    }

    @Test
    public void noTimeButtonLoadsThatCarsRacesAndMasksTheOtherLane() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("notimecar", "NT77").commit();
        TimeSlipActivity a = launch();
        float rest = a.timeslipLinearLayout.getY();
        // The slip is still sliding toward an older race when the button is clicked.
        fling(a.timeslipLinearLayout, 0, 300);
        a.carNoTimeButton.performClick();
        waitFor(() -> text(a.raceTitleTextView).equals("NT77"), 1);
        settle();
        // Loading the car's races resets browsing to the first race and puts the slip back at
        // rest.
        assertEquals(0, field(a, "timeSlipPosition"));
        assertEquals(rest, a.timeslipLinearLayout.getY(), 0);
        assertEquals(Color.RED, background(a.raceTitleTextView));
        assertEquals("4410", text(a.raceLeftCarTextView));
        // The lane that isn't the no-time car shows dashes in place of times; its car number
        // stays.
        assertEquals("---", text(a.raceLeftSixtyTextView));
        assertEquals("---", text(a.raceLeftThirteenTwentyETTextView));
        assertEquals("NT77", text(a.raceRightCarTextView));
        assertEquals("1.655", text(a.raceRightSixtyTextView));
        assertEquals("12.061", text(a.raceRightThirteenTwentyETTextView));

        // Race 1 is the one with NT77. A double tap reloads it and keeps the no-time filter,
        // unlike the unfiltered reload elsewhere.
        slip(1).put("rightSixty", "1.600");
        doubleTap(a.timeslipLinearLayout);
        waitFor(() -> text(a.raceRightSixtyTextView).equals("1.600"));
        assertEquals("NT77", text(a.raceTitleTextView));
    }

    @Test
    public void trackMessageScrollsUntilItExpires() throws Exception {
        TimeSlipActivity a = launch();
        assertEquals(80, a.trackMessageTextView.getLayoutParams().height);
        // A TextView marquee scrolls only while the view is selected.
        assertTrue(a.trackMessageTextView.isSelected());
        // An expiry of 1000 is in the past, so the next load empties and collapses the message.
        TrackService.message.put("expireDate", 1000);
        a.loadTrackMessages();
        waitFor(() -> a.trackMessageTextView.length() == 0);
        assertEquals(0, a.trackMessageTextView.getLayoutParams().height);
    }

    @Test
    public void winnerAndRedLightBlinkOnceASecond() throws Exception {
        slip(0).put("rightRedLt", "yes");
        TimeSlipActivity a = launch();
        // In one blink phase the winner's car cell is green and the red-lit lane's reaction cell
        // red, with the other cells clear; the next phase clears both.
        waitFor(() -> background(a.raceLeftCarTextView) == Color.parseColor("#04D243"));
        assertEquals(Color.RED, background(a.raceRightReactionTextView));
        assertEquals(Color.TRANSPARENT, background(a.raceRightCarTextView));
        assertEquals(Color.TRANSPARENT, background(a.raceLeftReactionTextView));
        waitFor(() -> background(a.raceLeftCarTextView) == Color.TRANSPARENT);
        assertEquals(Color.TRANSPARENT, background(a.raceRightReactionTextView));
    }

    @Test
    public void aSlipPublishedOverMqttShowsFirst() throws Exception {
        TimeSlipActivity a = launch();
        // Publishing before the subscription is confirmed could miss the message.
        waitFor(() -> ShadowLog.getLogsForTag("MQTT").stream().anyMatch(l -> l.msg.startsWith("Subscribed")));
        // The round trip through a string copies the race, so the served list's own entry is
        // unchanged.
        JSONObject race = new JSONObject(TrackService.races.getJSONObject(2).toString());
        race.getJSONObject("timeslipdata").put("leftCar", "4242").put("rightCar", "2424");
        TrackService.addRace(race);
        waitFor(() -> text(a.raceLeftCarTextView).equals("4242"));
        assertEquals("2424", text(a.raceRightCarTextView));
        swipe(a.timeslipLinearLayout, 0, 300);
        // The live race goes in front: one swipe down reaches the former newest race.
        assertEquals("1234", text(a.raceLeftCarTextView));
    }

    @Test
    public void sponsorLogosOpenTheirWebPagesAndAnEmptyOneNothing() throws Exception {
        TrackService.sponsors.put("rightLaneWebUrl", "");
        TimeSlipActivity a = launch();
        View[] logos = {a.mainTrackLogo, a.leftLaneSponsor, a.weatherSponsor, a.carFilteringSponsor};
        String[] urls = {"mainLogoWebUrl", "leftLaneWebUrl", "weatherSponsorUrl", "streamingSponsorUrl"};
        for (int i = 0; i < logos.length; i++) {
            logos[i].performClick();
            // getNextStartedActivity takes intents off a queue, so each pass sees only its own
            // click, and null at the end means the empty URL started nothing.
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(TrackService.sponsors.getString(urls[i]), web.getDataString());
        }
        a.rightLaneSponsor.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        TimeSlipActivity a = launch();
        a.backMenuButton.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseStopsTimersAndMqttAndResumeRestartsAndReloads() throws Exception {
        TimeSlipActivity a = launch();
        waitFor(() -> connected(a));
        controller.pause();
        waitFor(() -> !connected(a));
        try {
            // A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching
            // the throw means pause left the blink timer running.
            a._timerShowWinner.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            throw new AssertionError("the blink timer still runs");
        } catch (IllegalStateException cancelled) {
            // cancelled timers refuse new tasks
        }
        slip(0).put("leftCar", "4242");
        controller.resume();
        // Resume reloads the races, reconnects MQTT and restarts the blink.
        waitFor(() -> text(a.raceLeftCarTextView).equals("4242"));
        waitFor(() -> connected(a));
        waitFor(() -> background(a.raceLeftCarTextView) == Color.parseColor("#04D243"));
    }

    @Test
    public void roundInfoAndTimingSystemDecideTheClassAndMovRows() throws Exception {
        TimeSlipActivity a = launch();
        assertEquals("SUPER PRO", text(a.raceLeftClassTextView));
        assertEquals("Winter Bracket Series", text(a.raceClassTitleTextView));
        assertEquals("MOV", text(a.raceMOVTitleTextView));

        // Config is read at start, so each change here needs a new launch.
        TrackService.config.put("showRoundInfo", "right").put("timingsystem", "accutime");
        slip(1).put("leftClass", "").put("rightRound", "3");
        a = launch();
        assertEquals("SUPER PRO", text(a.raceLeftClassTextView));
        assertEquals("Winter Bracket Series 2", text(a.raceRightClassTextView));
        // With round info on the right, the class title cell collapses and the left class cell
        // takes its width.
        assertEquals(0f, weight(a.raceClassTitleTextView), 0);
        assertEquals(6f, weight(a.raceLeftClassTextView), 0);
        assertEquals("AS", text(a.raceMOVTitleTextView));
        // For accutime the MOV row turns into AS and shows the three AS values joined by spaces.
        assertEquals("0.512 0.498 0.505", text(a.raceRightMOVTextView));
        swipe(a.timeslipLinearLayout, 0, 300);
        assertEquals("TEST N TUNE", text(a.raceLeftClassTextView));
        assertEquals("Test and Tune 3", text(a.raceRightClassTextView));

        TrackService.config.put("showRoundInfo", "center").put("timingsystem", "PORTATREE");
        a = launch();
        assertEquals("Winter Bracket Series 2", text(a.raceClassTitleTextView));
        // With PORTATREE the run title cell shows 0.505, the last of the three AS values above.
        assertEquals("0.505", text(a.raceRunTitleTextView));
    }

    @Test
    public void trackLengthStripesTheRowsAndA660TrackCollapsesTheLongRows() throws Exception {
        int top = Color.parseColor("#FFF8E1");
        int bottom = Color.parseColor("#37474F");
        TimeSlipActivity a = launch();
        assertEquals(bottom, background(a.raceThousandETLayout));
        assertEquals(top, background(a.raceFirstLayout));
        assertEquals(1f, weight(a.raceThirteenTwentyETLayout), 0);

        TrackService.config.put("raceTrackLength", "660");
        a = launch();
        // A 660 track collapses three rows; removing an odd count flips the stripe of every row
        // after them.
        assertEquals(bottom, background(a.raceFirstLayout));
        assertEquals(top, background(a.raceMOVLayout));
        // Titles on the bottom stripe get white text.
        assertEquals(Color.parseColor("#FFFFFF"), a.raceFirstTitleTextView.getCurrentTextColor());
        for (View row : new View[] {a.raceThousandETLayout, a.raceThirteenTwentyETLayout, a.raceThirteenTwentyMPHLayout}) {
            assertEquals(0f, weight(row), 0);
        }
    }

    @Test
    public void networkErrorsShowTheirToastAndHideTheWaitingDialog() throws Exception {
        TrackService.failing = true;
        // Built without the launch intent, since launch would wait for a slip that never loads.
        controller = Robolectric.buildActivity(TimeSlipActivity.class).setup();
        waitFor(() -> "ctsGetAppConfig - Network communication error!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        TrackService.failing = false;
        TimeSlipActivity a = launch();
        TrackService.failing = true;
        a.loadWeather();
        waitFor(() -> "ctsGetWeather - Network communication error!".equals(ShadowToast.getTextOfLatestToast()));
        a.LoadLastRaces();
        waitFor(() -> "ctsGetLastRaces - Network communication error!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Failed reloads leave the last slip on screen.
        assertEquals("1234", text(a.raceLeftCarTextView));
    }
}
