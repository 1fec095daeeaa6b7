package com.dalribex.missionraceway.Views;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.models.TimeSlips;

/**
 * Shows one time slip for a pair of cars, with left and right lane values side by side plus
 * weather, class and round details.
 */
public class TimeSlipActivity extends AppCompatActivity {
    Globals globalVars;
    Button carNoTimeButton;

    TextView raceDateTextView, raceMOVTitleTextView, raceRunTitleTextView;
    TextView raceTempWeatherTextView, raceHumidityTempTextView,raceDensityAltitudeTextView;

    TextView raceLeftCarTextView, raceLeftClassTextView, raceLeftReactionTextView, raceLeftSixtyTextView, raceLeftThreeThirtyTextView,
            raceLeftThousandTextView, raceLeftMOVTextView, raceLeftUnOvTextView, raceLeftIdxRecTextView, raceLeftDialinTextView, raceLeftFirstTextView, raceLeftRunTextView;
    TextView raceLeftThirteenTwentyETTextView, raceLeftThirteenTwentyMPHTextView, raceLeftSixSixtyTextView, raceLeftSixSixtyMPHTextView;

    TextView raceRightCarTextView, raceRightClassTextView, raceRightReactionTextView, raceRightSixtyTextView, raceRightThreeThirtyTextView,
            raceRightThousandTextView, raceRightMOVTextView, raceRightUnOvTextView, raceRightIdxRecTextView, raceRightDialinTextView, raceRightFirstTextView, raceRightRunTextView;
    TextView raceRightThirteenTwentyETTextView, raceRightThirteenTwentyMPHTextView, raceRightSixSixtyTextView, raceRightSixSixtyMPHTextView;

    TextView raceClassTitleTextView;

    /**
     * Uppercased text of the no-time button from the last race that had an NT car; only updated
     * when showRace hits that case.
     */
    private String notimecar = "";

    // Fills the race display from a TimeSlips record; when either car is a no-time ("NT") entry,
    // only the car matching the no-time button shows its times and the other side shows dashes.
    void showRace(TimeSlips schedule){
        // A null record returns without touching any view, so the previous race stays on screen.
        if (schedule != null) {
            raceDateTextView.setText(schedule.raceDate);
            // The NT test ignores case and only looks at the prefix, so "nt12" and "NT" both start
            // the no-time display.
            if (schedule.leftCar.toUpperCase().startsWith("NT") || schedule.rightCar.toUpperCase().startsWith("NT")) {
                // The match below is a full case-insensitive string comparison with the button
                // text, not a prefix test. If neither car equals it, both sides show dashes.
                notimecar = carNoTimeButton.getText().toString().toUpperCase();
                if (schedule.leftCar.toUpperCase().equals(notimecar)) {
                    raceLeftCarTextView.setText(schedule.leftCar);
                    raceLeftDialinTextView.setText(schedule.leftDial);
                    raceLeftReactionTextView.setText(schedule.leftReaction);
                    raceLeftSixtyTextView.setText(schedule.leftSixty);
                    raceLeftThreeThirtyTextView.setText(schedule.leftThreeThirty);
                    raceLeftSixSixtyTextView.setText(schedule.leftSixSixty);
                    raceLeftSixSixtyMPHTextView.setText(schedule.leftSixSixtyMPH);
                    raceLeftThousandTextView.setText(schedule.leftThousand);
                    raceLeftThirteenTwentyETTextView.setText(schedule.leftQuarterET);
                    raceLeftThirteenTwentyMPHTextView.setText(schedule.leftQuarterMPH);
                    raceLeftFirstTextView.setText(schedule.leftFirst);
                    raceLeftMOVTextView.setText(schedule.leftMOV);
                    raceLeftIdxRecTextView.setText(schedule.leftIdxRec);
                    raceLeftUnOvTextView.setText(schedule.leftOvnUn);
                    raceLeftRunTextView.setText(schedule.leftRun);

                } else {
                    raceLeftCarTextView.setText(schedule.leftCar);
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
                if (schedule.rightCar.toUpperCase().equals(notimecar)) {
                    raceRightCarTextView.setText(schedule.rightCar);
                    raceRightDialinTextView.setText(schedule.rightDial);
                    raceRightReactionTextView.setText(schedule.rightReaction);
                    raceRightSixtyTextView.setText(schedule.rightSixty);
                    raceRightThreeThirtyTextView.setText(schedule.rightThreeThirty);
                    raceRightSixSixtyTextView.setText(schedule.rightSixSixty);
                    raceRightSixSixtyMPHTextView.setText(schedule.rightSixSixtyMPH);
                    raceRightThousandTextView.setText(schedule.rightThousand);
                    raceRightThirteenTwentyETTextView.setText(schedule.rightQuarterET);
                    raceRightThirteenTwentyMPHTextView.setText(schedule.rightQuarterMPH);
                    raceRightFirstTextView.setText(schedule.rightFirst);
                    raceRightMOVTextView.setText(schedule.rightMOV);
                    raceRightIdxRecTextView.setText(schedule.rightIdxrec);
                    raceRightUnOvTextView.setText(schedule.rightOvnUn);
                    raceRightRunTextView.setText(schedule.rightRun);
                } else {
                    raceRightCarTextView.setText(schedule.rightCar);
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
                raceLeftCarTextView.setText(schedule.leftCar);
                raceLeftDialinTextView.setText(schedule.leftDial);
                raceLeftReactionTextView.setText(schedule.leftReaction);
                raceLeftSixtyTextView.setText(schedule.leftSixty);
                raceLeftThreeThirtyTextView.setText(schedule.leftThreeThirty);
                raceLeftSixSixtyTextView.setText(schedule.leftSixSixty);
                raceLeftSixSixtyMPHTextView.setText(schedule.leftSixSixtyMPH);
                raceLeftThousandTextView.setText(schedule.leftThousand);
                raceLeftThirteenTwentyETTextView.setText(schedule.leftQuarterET);
                raceLeftThirteenTwentyMPHTextView.setText(schedule.leftQuarterMPH);
                raceLeftFirstTextView.setText(schedule.leftFirst);
                raceLeftMOVTextView.setText(schedule.leftMOV);
                raceLeftIdxRecTextView.setText(schedule.leftIdxRec);
                raceLeftUnOvTextView.setText(schedule.leftOvnUn);
                raceLeftRunTextView.setText(schedule.leftRun);

                raceRightCarTextView.setText(schedule.rightCar);
                raceRightDialinTextView.setText(schedule.rightDial);
                raceRightReactionTextView.setText(schedule.rightReaction);
                raceRightSixtyTextView.setText(schedule.rightSixty);
                raceRightThreeThirtyTextView.setText(schedule.rightThreeThirty);
                raceRightSixSixtyTextView.setText(schedule.rightSixSixty);
                raceRightSixSixtyMPHTextView.setText(schedule.rightSixSixtyMPH);
                raceRightThousandTextView.setText(schedule.rightThousand);
                raceRightThirteenTwentyETTextView.setText(schedule.rightQuarterET);
                raceRightThirteenTwentyMPHTextView.setText(schedule.rightQuarterMPH);
                raceRightFirstTextView.setText(schedule.rightFirst);
                raceRightMOVTextView.setText(schedule.rightMOV);
                raceRightIdxRecTextView.setText(schedule.rightIdxrec);
                raceRightUnOvTextView.setText(schedule.rightOvnUn);
                raceRightRunTextView.setText(schedule.rightRun);

            }

            // Weather values are put in as they are, with units added. For example, temperature
            // "72" becomes "72°F" and density altitude "1500" becomes "1500ft".
            raceTempWeatherTextView.setText(String.format("%s°F", schedule.temperature));
            // "%%" in the format prints a literal percent sign, so "45" becomes "45%".
            raceHumidityTempTextView.setText(String.format("%s%%", schedule.relativeHumidity));
            raceDensityAltitudeTextView.setText(String.format("%sft", schedule.densityAltitude));

            // In "center" mode each lane shows its own class, and the elimination name goes in the
            // title. This timing system check is case-sensitive, unlike the later checks, which
            // uppercase first.
            if (globalVars.showRoundInfo.equals("center")) {
                raceLeftClassTextView.setText(schedule.leftClass);
                raceRightClassTextView.setText(schedule.rightClass);
                // On COMPULINK the round is left off the title; the other systems append the left
                // lane's round.
                if (globalVars.timingsystem.equals("COMPULINK")) {
                    raceClassTitleTextView.setText(String.format("%s", schedule.eliminationName));
                } else {
                    raceClassTitleTextView.setText(String.format("%s %s", schedule.eliminationName, schedule.leftRound));
                }
            }
            // In "right" mode the right class view holds the elimination name and round instead of
            // a class. The left lane's class and round are used when its class is non-empty;
            // otherwise the right lane's are used.
            if (globalVars.showRoundInfo.equals("right")) {
                if (schedule.leftClass.length() > 0) {
                    raceLeftClassTextView.setText(schedule.leftClass);
                    raceRightClassTextView.setText(String.format("%s %s", schedule.eliminationName, schedule.leftRound));
                } else {
                    raceLeftClassTextView.setText(schedule.rightClass);
                    raceRightClassTextView.setText(String.format("%s %s", schedule.eliminationName, schedule.rightRound));
                }
            }

            // Resets the car and reaction backgrounds to transparent so a highlight from a
            // previously shown race does not carry over.
            raceLeftCarTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightCarTextView.setBackgroundColor(Color.parseColor("#00000000"));

            raceLeftReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));
            raceRightReactionTextView.setBackgroundColor(Color.parseColor("#00000000"));

            // Copies the winner and red-light flags into the shared Globals so code outside this
            // method can read them for the current race.
            globalVars.winner = schedule.winner;
            globalVars.leftCarRedLt = schedule.leftCarRedLt;
            globalVars.rightCarRedLt = schedule.rightCarRedLt;


            // This has to stay after the lane filling above, because on ACCUTIME it overwrites the
            // right MOV view and the MOV title. The three values are joined with single spaces;
            // "1", "2", "3" becomes "1 2 3".
            if (globalVars.timingsystem.toUpperCase().equals("ACCUTIME")) {
                raceMOVTitleTextView.setText("AS");
                raceRightMOVTextView.setText(schedule.as0 + " " + schedule.as1 + " " + schedule.as2);
            }
            // On PORTATREE the run title shows as2 in place of its label.
            if (globalVars.timingsystem.toUpperCase().equals("PORTATREE")) {
                raceRunTitleTextView.setText(schedule.as2);
            }
        }
    }
}
