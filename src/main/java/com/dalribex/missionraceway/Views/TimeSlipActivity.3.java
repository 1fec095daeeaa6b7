package com.dalribex.missionraceway.Views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.models.TimeSlips;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TimeSlipActivity extends AppCompatActivity {
    Context context;
    Globals globalVars;

    //Display Views
    ImageButton mainTrackLogo;
    ImageButton carFilteringSponsor;
    LinearLayout timeslipLinearLayout;
    LinearLayout carFilterLinearLayout;
    EditText carFilterEditText;
    ImageButton weatherSponsor;
    LinearLayout weatherLinearLayout;

    // Timers
    Timer _timerMessages;
    Timer _timerShowWinner;
    Timer _timerLoadWeather;

    // MQTT
    private Mqtt3AsyncClient mqClient;

    // Screen size
    private int screenWidth;
    private int screenHeight;

    // main menu animasion
    private float timeslipInitialX;
    private float carFilteringInitialX;
    private float weatherInitialX;
    private boolean filterLayoutIsVisible=false;

    private int timeSlipPosition;
    private HashMap<String, TimeSlips> allRaces = new HashMap<String, TimeSlips>();


    /**
     * A cancelled java.util.Timer cannot be scheduled again, so new Timer objects are made on
     * every call. onPause cancels all three, and onResume calls this again.
     */
    void startTimers(){
        _timerLoadWeather = new Timer();
        // Weather reloads every 300000 ms (5 minutes), with the first run one full period after
        // start rather than at once.
        _timerLoadWeather.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and views may only be changed on the
                // UI thread, so each task posts its work to the UI thread.
                TimeSlipActivity.this.runOnUiThread(() -> loadWeather());
            }
        },300000, 300000);

        _timerMessages = new Timer();
        _timerMessages.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimeSlipActivity.this.runOnUiThread(() -> {
                    loadTrackMessages();
                });
            }
        },60000, 60000);

        _timerShowWinner = new Timer();
        _timerShowWinner.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimeSlipActivity.this.runOnUiThread(() -> {
                    showWinner();
                });
            }
        },1000, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // These timers are the ones created in startTimers. Cancelling stops future runs, and
        // purge drops the cancelled tasks from each queue.
        _timerShowWinner.cancel();
        _timerShowWinner.purge();

        _timerMessages.cancel();
        _timerMessages.purge();

        _timerLoadWeather.cancel();
        _timerLoadWeather.purge();

        Log.e("MQTT", "OnPause");
        // Unsubscribes and disconnects only when a client exists and is connected. A client that
        // is not connected is left as it is.
        if(mqClient !=null) {
            if (mqClient.getState().isConnected()) {
                mqClient.unsubscribeWith().topicFilter(globalVars.subscriptionTopic).send();
                mqClient.disconnect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimers();

        Log.e("MQTT", "OnResume");
        // Races are reloaded on resume only if some were loaded before. A title other than "CAR #"
        // reloads the car-filtered list and, if an MQTT host is set, sets up MQTT. Otherwise the
        // unfiltered last races are reloaded.
        if(allRaces.size()>0) {
            if (!raceTitleTextView.getText().equals("CAR #")) {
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
    private void showWinner(){
        // Called once a second by _timerShowWinner, so the highlight toggles on and off each
        // second. alternativeColor is the phase: 1 paints the highlights and sets it to 0, 0
        // clears them and sets it back to 1, so a full blink cycle takes 2 seconds.
        if(globalVars.alternativeColor==1){
            // equalsIgnoreCase is called on the globals, so winner, leftCarRedLt and rightCarRedLt
            // must be non-null before the first tick.
            if(globalVars.winner.equalsIgnoreCase("left")){
                raceLeftCarTextView.setBackgroundColor(Color.parseColor("#04D243"));
            }

            if(globalVars.winner.equalsIgnoreCase("right")){
                raceRightCarTextView.setBackgroundColor(Color.parseColor("#04D243"));
            }
            if(globalVars.leftCarRedLt.equalsIgnoreCase("yes")){
                raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#FF0000"));
            }
            if(globalVars.rightCarRedLt.equalsIgnoreCase("yes")){
                raceRightReactionTextView.setBackgroundColor(Color.parseColor("#FF0000"));
            }

            globalVars.alternativeColor=0;
        }
        else{
            // The clear phase resets all four views every other tick, so a winner or red light
            // that changed since the last tick stops showing within one second.
            raceLeftCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            globalVars.alternativeColor=1;
        }
    }
    /**
     * Slides the time slip and track logo off to the right while the weather panel and its sponsor
     * slide in from the left. Both animations last 500 ms and run at the same time.
     */
    private void moveLayoutRight() {
        // screenWidth + 10 places a view 10 px past the right edge, so it is fully off screen.
        // With a screen 1080 wide that is 1090.
        ValueAnimator animatorLayoutAnimatorLayout = ValueAnimator.ofFloat(0, screenWidth + 10);
        animatorLayoutAnimatorLayout.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorLayoutAnimatorLayout.setDuration(500);
        animatorLayoutAnimatorLayout.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            timeslipLinearLayout.setTranslationX(currentX);
            mainTrackLogo.setTranslationX(currentX);
        });
        animatorLayoutAnimatorLayout.addListener(new Animator.AnimatorListener() {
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
        animatorLayoutAnimatorLayout.start();
// Bring the weather linear layout
        weatherSponsor.setVisibility(View.VISIBLE);
        weatherSponsor.setX(-(screenWidth + 10));
        ValueAnimator animatorWeather = ValueAnimator.ofFloat(-(screenWidth + 10), 0);
        animatorWeather.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorWeather.setDuration(500);
        animatorWeather.addUpdateListener(animation -> {
            float currentX = (float) animation.getAnimatedValue();
            weatherLinearLayout.setTranslationX(currentX);
            weatherSponsor.setTranslationX(currentX);
        });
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
    /**
     * Reverse of moveLayoutRight: the weather panel goes out to the left while the time slip and
     * logo come back from the right to timeslipInitialX.
     */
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

        // Placing the views off screen before start keeps them from showing at their old position
        // for one frame.
        timeslipLinearLayout.setX(screenWidth + 10);
        mainTrackLogo.setX(screenWidth + 10);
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
    /**
     * Brings the car filter panel in from the right while the time slip slides out to the left.
     */
    private void moveLayoutLeftOut() {

        carFilterLinearLayout.setVisibility(View.VISIBLE);
        // The filter panel starts 10 px past the right edge so that it enters from off screen.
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
    /**
     * Reverse of moveLayoutLeftOut: it marks the filter as hidden and closes the keyboard before
     * the panels move, so the keyboard does not stay over the restored time slip.
     */
    private void moveLayoutRightOut() {
        // Bring the timeslip layout back
        filterLayoutIsVisible=false;
        hideKeyboardFrom(context,carFilterEditText);

        // Time slip enters from the left, the side moveLayoutLeftOut sent it to.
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
                // The final X is cast to int, so the resting position is truncated to whole
                // pixels. For example, 12.7 becomes 12.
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
     * slides it back in. busySwiping is set here and is cleared only when that slide-in ends or is
     * cancelled.
     */
    private void swipeUp(){
        globalVars.busySwiping=true;
        // A currentTimeSlipY of 0 means no resting Y has been stored yet, so the first swipe
        // records where the time slip sits at rest.
        if (globalVars.currentTimeSlipY==0) {
            globalVars.currentTimeSlipY = timeslipLinearLayout.getY();
        }
        float currentTimeSlipPosition = timeslipLinearLayout.getY();
        // A swipe only starts while the layout is at its recorded resting Y, so a swipe made while
        // the slip is still animating does nothing.
        if(timeslipLinearLayout.getY()==globalVars.currentTimeSlipY) {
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
                    // Position 0 is the lowest one it moves to. At 0 the layout is left off screen
                    // at screenHeight + 10 and no slide-in runs.
                    if (timeSlipPosition > 0) {
                        timeSlipPosition--;
                        // allRaces is keyed by the position written as a string, for example "3"
                        // for position 3.
                        TimeSlips currentRace = allRaces.get(String.valueOf(timeSlipPosition));
                        showRace(currentRace);

                        timeslipLinearLayout.setY(-(screenHeight + 10));
                        // Slides from screenHeight + 10 up to the resting Y captured before the
                        // swipe began. The setY just above it is overwritten by the first
                        // animation frame.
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

    /**
     * Mirror of swipeUp: slides the slip off the bottom, then shows the next race, at position +
     * 1, and brings it in from the top. It does not touch busySwiping.
     */
    private void swipeDown(){
        if(globalVars.currentTimeSlipY==0) {
            globalVars.currentTimeSlipY = timeslipLinearLayout.getY();
        }
        float currentTimeSlipPosition=timeslipLinearLayout.getY();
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
                    // Moves on while position + 1 <= allRaces.size(). With 5 races, the last step
                    // goes from 4 to 5 and looks up key "5". When the check fails, the layout
                    // stays off screen at screenHeight + 10.
                    if (timeSlipPosition + 1 <= allRaces.size()) {
                        timeSlipPosition++;
                        TimeSlips currentRace = allRaces.get(String.valueOf(timeSlipPosition));
                        showRace(currentRace);

                        timeslipLinearLayout.setY(-(screenHeight + 10));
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

    void loadTrackConfiguration(){
        RetrieveTrackConfiguration loadTask = new RetrieveTrackConfiguration();
        loadTask.execute();
    }

    void loadTrackManager(){
        RetrieveTrackManager loadTask = new RetrieveTrackManager();
        loadTask.execute();
    }

    void loadFunctionsUrl(){
        RetrieveFunctionsUrl loadTask = new RetrieveFunctionsUrl();
        loadTask.execute();
    }

    void loadNoTimeInfo(){
        RetrieveNoTimeInfo loadTask = new RetrieveNoTimeInfo();
        loadTask.execute();
    }

    void loadSponsorImages(){
        RetrieveSponsorImages loadTask = new RetrieveSponsorImages();
        loadTask.execute();
    }

    void loadWeather(){
        RetrieveWeather loadTask = new RetrieveWeather();
        loadTask.execute();
    }

    void LoadLastRaces(){
        RetrieveLastRaces loadTask = new RetrieveLastRaces();
        loadTask.execute();
    }

    void LoadLastCarRaces(){
        // Runs the car-filtered query only when the filter text is non-empty. With empty text
        // nothing is loaded.
        if(carFilterEditText.getText().length()>0) {
            RetrieveLastCarRaces loadTask = new RetrieveLastCarRaces();
            loadTask.execute();
        }
    }

    void LoadLastNoTimeRaces(){
        // Needs a non-empty label on carNoTimeButton. An empty label skips the load.
        if(carNoTimeButton.getText().length()>0) {
            RetrieveLastNoTimeRaces loadTask = new RetrieveLastNoTimeRaces();
            loadTask.execute();
        }
    }

    void loadTrackMessages(){
        // Track messages load only while carNoTimeButton has label text. The timer still fires
        // every minute either way.
        if(carNoTimeButton.getText().length()>0) {
            RetrieveTrackMessages loadTask = new RetrieveTrackMessages();
            loadTask.execute();
        }
    }

    TextView raceTitleTextView, raceLeftCarTextView, raceRightCarTextView;
    TextView raceLeftReactionTextView, raceRightReactionTextView;

    Button carNoTimeButton;
}
