package com.dalribex.missionraceway.Views;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.AESUtils;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.models.TimeSlips;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"CatchMayIgnoreException", "ExtractMethodRecommender", "InnerClassMayBeStatic", "ConstantConditions", "ResultOfMethodCallIgnored", "unused", "FieldCanBeLocal", "UnnecessaryLocalVariable", "ConstantSetting"})
public class TimeSlipActivity extends AppCompatActivity {
    TextView weatherTemp;
    TextView weatherRelHumidity;
    TextView weatherPressure;
    TextView weatherDewPoint;
    TextView weatherDA;

    String trackDbName = "";

    // MQTT
    private Mqtt3AsyncClient mqClient;

    void setupMQTT() {
        if (globalVars.mqtthost.equals("") || globalVars.mqttport.equals("")) {
            return;
        }
        if (globalVars.subscriptionTopic.equals("")) {
            return;
        }
        mqClient =
                MqttClient.builder()
                        .useMqttVersion3()
                        .identifier(UUID.randomUUID().toString())
                        .serverHost(globalVars.mqtthost)
                        .serverPort(8883)
                        .sslWithDefaultConfig()
                        .buildAsync();
        mqClient
                .connectWith()
                .keepAlive(25)
                .simpleAuth()
                .username(globalVars.nameinfo)
                .password(globalVars.activemqsecret.getBytes())
                .applySimpleAuth()
                .send()
                .whenComplete((ack, e) -> {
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
                                    String timeSlipPayload;
                                    try {
                                        timeSlipPayload = new String(publish.getPayloadAsBytes(), "UTF-8");
                                    } catch (UnsupportedEncodingException e1) {
                                        e1.printStackTrace();
                                        timeSlipPayload = "none";
                                    }

                                    try {
                                        getEncryptionKey();
                                        if (timeSlipPayload.length() <= 5) {
                                            Log.e("MQTT", "Message too short: " + timeSlipPayload);
                                            return;
                                        }
                                        JSONObject rec = new JSONObject(timeSlipPayload);
                                        String slipData = rec.getString("json");
                                        String tsd = AESUtils.decrypt(slipData, globalVars.encryptionKey, "00060904000609040006090400060904");

                                        JSONArray slips = new JSONArray(tsd);
                                        if (slips.length() > 0) {
                                            for (int x = 0; x < slips.length(); x++) {
                                                JSONObject timeSlip = slips.getJSONObject(x);

                                                String timeSlipData = timeSlip.getString("timeslipdata");
                                                JSONObject timeSlipEntry = new JSONObject(timeSlipData);

                                                TimeSlips ts = new TimeSlips();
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

                                                String weatherData = timeSlip.getString("weatherdata");
                                                if (weatherData.length() > 0) {
                                                    JSONObject weatherEntry = new JSONObject(weatherData);
                                                    ts.temperature = weatherEntry.getString("temperature");
                                                    ts.relativeHumidity = weatherEntry.getString("relativeHumidity");
                                                    ts.densityAltitude = weatherEntry.getString("densityAltitude");
                                                }

                                                timeSlipPosition += 1;

                                                for (int y = allRaces.size(); y > 0; y--) {
                                                    TimeSlips t = allRaces.get(String.valueOf(y-1));
                                                    allRaces.put(String.valueOf(y), t);
                                                }
                                                allRaces.put(String.valueOf(0), ts);
                                            }
                                        }
                                    } catch (Exception e1) {
                                        return;
                                    }
                                    try {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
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

    // Globals
    Globals globalVars;

    // MQTT
    private int timeSlipPosition;

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private HashMap<String, TimeSlips> allRaces = new HashMap<>();

    class RetrieveWeather extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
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
            if (isCancelled()) {
                return null;
            }
            try {
                URL url = new URL(globalVars.getWeatherUrl + trackDbName);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5 * 1000); // 5 seconds
                urlConnection.setReadTimeout(10 * 1000);   // 10 seconds
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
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
                } finally {
                    urlConnection.disconnect();
                }
            } catch(Exception e) {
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
            try {
                getEncryptionKey();
                JSONObject rec = new JSONObject(response);
                String weatherData = rec.getString("json");
                weatherData = AESUtils.decrypt(weatherData, globalVars.encryptionKey, "00060904000609040006090400060904");
                JSONArray ja = new JSONArray(weatherData);
                JSONObject jo = ja.getJSONObject(0);
                @SuppressLint("DefaultLocale") String temp = String.format("%.2f", jo.getDouble("temperature")) + (char) 0x00B0 + "F";
                weatherTemp.setText(temp);
                @SuppressLint("DefaultLocale") String rh = String.format("%3d", jo.getInt("relativeHumidity")) + "%";
                weatherRelHumidity.setText(rh);
                @SuppressLint("DefaultLocale") String press = String.format("%.2f", jo.getDouble("pressure_in"));
                weatherPressure.setText(press);
                @SuppressLint("DefaultLocale") String dp = String.format("%3d", jo.getInt("dewPoint")) + (char) 0x00B0 + "F";
                weatherDewPoint.setText(dp);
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

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexString(byte[] bytes){
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void getEncryptionKey() {
        long tns = (System.currentTimeMillis()/1000) + globalVars.localtimeDifferenceServer;
        long e = tns/86400;
        long key = e%100;
        String s = String.format("%s%02d%s", globalVars.trackname, key, globalVars.trackmanager);
        String r = s.substring(0, Math.min(globalVars.getTrackManagerUrl.length(), 16));
        globalVars.encryptionKey = r;
    }
}
