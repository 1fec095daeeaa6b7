package com.dalribex.missionraceway.models;

/**
 * One time slip: the values of both lanes of a race as the track's service sends them, plus the
 * weather at the time of the race.
 */
public class TimeSlips {
    /**
     * Every value is a string as sent, so times such as "10.521" keep the service's digits.
     */
    public String raceDate;
    public String eliminationName;
    public String winner;
    public String as0, as1, as2;

    public String leftCar, leftClass, leftRound, leftRun, leftDial, leftReaction, leftCarRedLt;
    public String leftSixty, leftThreeThirty, leftFiveNinetyFour, leftSixSixty, leftSixSixtyMPH;
    public String leftThousand, leftTwelveFiftyFour, leftQuarterET, leftQuarterMPH;
    public String leftFirst, leftMOV, leftIdxRec, leftOvnUn;

    public String rightCar, rightClass, rightRound, rightRun, rightDial, rightReaction, rightCarRedLt;
    public String rightSixty, rightThreeThirty, rightFiveNinetyFour, rightSixSixty, rightSixSixtyMPH;
    public String rightThousand, rightTwelveFiftyFour, rightQuarterET, rightQuarterMPH;
    public String rightFirst, rightMOV, rightIdxrec, rightOvnUn;

    // Weather
    public String temperature, relativeHumidity, densityAltitude;
}
