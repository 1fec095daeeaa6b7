package com.dalribex.missionraceway.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.google.zxing.integration.android.IntentIntegrator;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** Runs TimeSlipActivity, as its manifest launches it, against the track service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TimeSlipActivityTest {
    private static final String PACKAGE = "com.dalribex.missionraceway";
    private ActivityController<TimeSlipActivity> controller;

    @Before
    public void standIn() {
        TrackService.start();
        TrackService.reload();
        TrackService.failing = false;
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // Launches the manifest's launcher activity and waits for the newest slip and the weather.
    private TimeSlipActivity launch() throws Exception {
        close();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(TimeSlipActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(TimeSlipActivity.class, intent).setup();
        TimeSlipActivity a = controller.get();
        waitFor(() -> a.raceLeftCarTextView.length() > 0 && a.weatherTemp.length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static float weight(View v) {
        return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight;
    }

    // A fling through the view's own touch listener; dy > 0 moves the finger down.
    private static void swipe(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150 + dx / 2, 200 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 + dx, 200 + dy, 0));
        settle();
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 150, 200, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 150, 200, 0));
        }
    }

    private static boolean connected(TimeSlipActivity a) {
        try {
            Field f = TimeSlipActivity.class.getDeclaredField("mqClient");
            f.setAccessible(true);
            Mqtt3AsyncClient client = (Mqtt3AsyncClient) f.get(a);
            return client != null && client.getState().isConnected();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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
        assertEquals(Color.parseColor("#FFF8E1"),
                ((GradientDrawable) a.raceDateLayout.getBackground()).getColor().getDefaultColor());
        assertEquals("Gates open 8 AM Saturday - test and tune until 4 PM", text(a.trackMessageTextView));
        waitFor(() -> a.mainTrackLogo.getDrawable() instanceof BitmapDrawable
                && a.carFilteringSponsor.getDrawable() instanceof BitmapDrawable);
        waitFor(() -> connected(a));
    }
}
