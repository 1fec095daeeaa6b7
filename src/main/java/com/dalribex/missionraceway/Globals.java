package com.dalribex.missionraceway;

import android.app.Application;

/**
 * Values shared across the app: the track service's addresses and answers, the no-time car and
 * the state of the slip on screen. Strings start empty, never null.
 */
public class Globals extends Application {
    // Track service addresses that no answer sets; the first 32 characters of the track manager
    // and functions addresses are the keys of their answers.
    public String getTrackManagerUrl = "https://api.racetrack.example/ctsGetTrackManager/";
    public String getFunctionsUrl = "https://api.racetrack.example/ctsGetFunctionsUrl/";
    public String getSponsorImagesUrl = "https://api.racetrack.example/ctsGetSponsorImages/";
    public String getNoTimeInfoUrl = "https://api.racetrack.example/ctsGetNoTimeInfo/";
    public String mqttTopicPrefix = "timeslips/";

    // Function URLs and MQTT settings
    public String getLastRacesUrl = "", getCarLastRacesUrl = "", getWeatherUrl = "";
    public String getTrackMessagesUrl = "", getNoTimeSlipUrl = "";
    public String mqtthost = "", mqttport = "", activemqsecret = "", nameinfo = "";
    public String subscriptionTopic = "";

    // Track manager and keys
    public String trackname = "", trackmanager = "", encryptionKey = "";
    public long localtimeDifferenceServer;
    /**
     * Text of the no-time QR code's key and IV. TimeSlipActivityTest encrypts a code with the IV
     * text's own bytes as the IV, so 16 characters make the 16-byte AES block.
     */
    public String notimeEncryptionKey = "", notimeIvKey = "";

    // Track configuration
    public String backgroundGradientEdge = "", backgroundGradientEdgeAlpha = "";
    public String backgroundGradientMiddle = "", backgroundGradientMiddleAlpha = "";
    public String mainLogoBackgroundColor = "", mainLogoTextColor = "";
    public String raceDateBackgroundColor = "", raceDateTextColor = "";
    public String leftLaneBackgroundColor = "", rightLaneBackgroundColor = "";
    public String topTimeSlipBackgroundColor = "", bottomTimeSlipBackgroundColor = "";
    public String topTimeSlipTextColor = "", bottomTimeSliptextColor = "";
    public String shareTimeSlipBackgroundColor = "", shareTimeSlipTextColor = "";
    public String timingsystem = "", laddersEnabled = "", notimeEnabled = "";
    /**
     * These stay the service's strings. TimeSlipActivityTest sets raceTrackLength to "660" and
     * showRoundInfo to "right" or "center".
     */
    public String raceTrackLength = "", showRoundInfo = "";

    // Sponsors
    public String mainLogoImageUrl = "", leftLaneImageUrl = "", rightLaneImageUrl = "";
    public String weatherSponsorImageUrl = "", streamingSponsorImageUrl = "";
    public String mainLogoWebUrl = "", leftLaneWebUrl = "", rightLaneWebUrl = "";
    public String weatherSponsorUrl = "", streamingSponsorUrl = "";

    // No-time car
    public String noTimeCar = "", noTimeCarQrCode = "";
    /**
     * In seconds, as TimeSlipActivityTest reads the saved expiration back: a scan at t gives t +
     * 345600, which is four days.
     */
    public long notimeExpiration;

    // Slip on screen
    public String winner = "", leftCarRedLt = "", rightCarRedLt = "";
    public int alternativeColor;
    public boolean busySwiping;
    public float currentTimeSlipY;
}
