// The stand-in host: Robolectric runs the app here, as a phone would. It starts the track service's
// stand-in, launches the manifest's launcher activity (Globals and TimeSlipActivity run as they are),
// prints what the screen shows and saves it to target/timeslip.png; then, as the track's timing system
// would, adds a race, which reaches the app over MQTT, and saves target/timeslip-live.png. Start it with
// bash stubs/services.sh && mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.dalribex.missionraceway.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dalribex.missionraceway.R;
import com.dalribex.missionraceway.Views.TimeSlipActivity;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    private static final int[] ROWS = {R.id.raceCarLayout, R.id.raceClassLayout, R.id.raceDialinLayout,
            R.id.raceReactionLayout, R.id.raceSixtyLayout, R.id.raceThreeThirtyLayout, R.id.raceSixSixtyETLayout,
            R.id.raceSixSixtyMPHLayout, R.id.raceThousandETLayout, R.id.raceThirteenTwentyETLayout,
            R.id.raceThirteenTwentyMPHLayout, R.id.raceFirstLayout, R.id.raceMOVLayout, R.id.raceIdxRecLayout,
            R.id.raceUnOvLayout, R.id.raceRunNumberLayout};
    private static final int[] WEATHER = {R.id.weatherTemp, R.id.weatherPress, R.id.weatherRH, R.id.weatherDew, R.id.weatherDA};

    @Test
    public void run() throws Exception {
        TrackService.start();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalribex.missionraceway");
        System.out.println("Launcher activity: " + intent.getComponent().getClassName());
        ActivityController<TimeSlipActivity> controller = Robolectric.buildActivity(TimeSlipActivity.class, intent).setup();
        TimeSlipActivity a = controller.get();
        waitFor(() -> text(a, R.id.raceLeftCarTextViewId).length() > 0 && text(a, R.id.weatherTemp).length() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
        show(a, "target/timeslip.png");

        waitFor(() -> ShadowLog.getLogsForTag("MQTT").stream().anyMatch(l -> l.msg.startsWith("Subscribed")));
        JSONObject race = new JSONObject(TrackService.races.getJSONObject(0).toString());
        race.getJSONObject("timeslipdata").put("leftCar", "777").put("rightCar", "4321")
                .put("raceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        TrackService.addRace(race);
        System.out.println("\nTiming system added a race: 777 vs 4321");
        waitFor(() -> text(a, R.id.raceLeftCarTextViewId).equals("777"));
        show(a, "target/timeslip-live.png");
        controller.pause().stop().destroy();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static String text(TimeSlipActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String cell(ViewGroup row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }

    private static void show(TimeSlipActivity a, String png) throws Exception {
        System.out.println("Title: " + text(a, R.id.raceTitleTextViewId) + "   " + text(a, R.id.raceDateTextViewId));
        for (int id : ROWS) {
            ViewGroup row = a.findViewById(id);
            if (row.getVisibility() == View.VISIBLE)
                System.out.printf("  %-22s %8s | %s%n", cell(row, 1), cell(row, 0), cell(row, 2));
        }
        System.out.println("  Slip weather: " + text(a, R.id.raceTempWeatherTextViewId) + "  "
                + text(a, R.id.raceHumidityTempTextViewId) + "  " + text(a, R.id.raceDensityAltitudeTextViewId));
        System.out.println("  Weather panel:");
        for (int id : WEATHER)
            System.out.println("    " + cell((ViewGroup) a.findViewById(id).getParent(), 0) + ": " + text(a, id).trim());
        System.out.println("  Track message: " + text(a, R.id.trackMessageId));
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
