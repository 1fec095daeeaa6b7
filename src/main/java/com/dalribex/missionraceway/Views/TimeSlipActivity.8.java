package com.dalribex.missionraceway.Views;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.AESUtils;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;
import com.dalribex.missionraceway.models.TimeSlips;
import com.hivemq.client.mqtt.MqttClientState;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlipActivity extends AppCompatActivity {


    String trackDbName = "";
    WaitingTreeDialog waitingTreeDialog;
    Globals globalVars;
    TextView raceTitleTextView;
    private HashMap<String, TimeSlips> allRaces = new HashMap<>();
    private Mqtt3AsyncClient mqClient;
    private int timeSlipPosition;

    class RetrieveNoTimeInfo extends AsyncTask<Void, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });

                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }


        }

        protected String doInBackground(Void... urls) {
            if (this.isCancelled()) {
                return null;
            } else {
                try {
                    URL url = new URL(globalVars.getNoTimeInfoUrl + trackDbName + "?raceusername=trackuser&racepassword=PASSWORD_PLACEHOLDER");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    urlConnection.setRequestProperty("Accept", "application/json");

                    try {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();

                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                    return null;
                }
            }
        }

        protected void onPostExecute(String response) {
            if (this.isCancelled()) {
                return;
            } else {
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
                try {

                    getEncryptionKey();

                    JSONObject jsonObj = new JSONObject(response);
                    String jsonResponse = jsonObj.getString("json");
                    String jsonDecryptedResponse = AESUtils.decrypt(jsonResponse, globalVars.encryptionKey, "00060904000609040006090400060904");
                    JSONObject responseObject = new JSONObject(jsonDecryptedResponse);


                    globalVars.notimeEncryptionKey = responseObject.getString("encryptionKey");
                    globalVars.notimeIvKey = responseObject.getString("ivKey");

                    loadWeather();
                    LoadLastRaces();

                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadNoTimeInfo - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    return;

                }
            }

        }
    }

    class RetrieveLastRaces extends AsyncTask<Void, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });

                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                cancel(true);
            }

            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if (this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            } else {
                try {
                    URL url = new URL(globalVars.getLastRacesUrl + trackDbName + "?raceusername=login" + "&racepassword=PASSWORD_PLACEHOLDER");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    urlConnection.setRequestProperty("Accept", "application/json");

                    try {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line).append("\n");
                        }
                        bufferedReader.close();
                        return stringBuilder.toString();

                    } finally {
                        urlConnection.disconnect();
                    }

                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    waitingTreeDialog.hideDialog();
                    cancel(true);
                    return null;
                }
            }
        }

        protected void onPostExecute(String response) {
            if (this.isCancelled()) {
                return;
            } else {
                if (response == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    waitingTreeDialog.hideDialog();
                    cancel(true);
                }
                try {
                    getEncryptionKey();

                    JSONObject jsonObj = new JSONObject(response);
                    String jsonResponse = jsonObj.getString("json");
                    String jsonDecryptedResponse = AESUtils.decrypt(jsonResponse, globalVars.encryptionKey, "00060904000609040006090400060904");

                    JSONArray races = new JSONArray(jsonDecryptedResponse);

                    allRaces.clear();
                    int counter = 0;
                    for (int i = 0; i < races.length(); i++) {
                        JSONObject tempRace = races.getJSONObject(i);
                        org.json.JSONObject timeSlipData = new org.json.JSONObject(tempRace.getString("timeslipdata"));
                        TimeSlips timeslipRow = new TimeSlips();

                        if (timeSlipData.has("raceDate")) {
                            timeslipRow.raceDate = timeSlipData.getString("raceDate");
                        } else {
                            timeslipRow.raceDate = "";
                        }

                        if (timeSlipData.has("leftCar")) {
                            timeslipRow.leftCar = timeSlipData.getString("leftCar");
                        } else {
                            timeslipRow.leftCar = "";
                        }

                        if (timeSlipData.has("rightCar")) {
                            timeslipRow.rightCar = timeSlipData.getString("rightCar");
                        } else {
                            timeslipRow.rightCar = "";
                        }

                        if (timeSlipData.has("leftDial")) {
                            timeslipRow.leftDial = timeSlipData.getString("leftDial");
                        } else {
                            timeslipRow.leftDial = "";
                        }

                        if (timeSlipData.has("rightDial")) {
                            timeslipRow.rightDial = timeSlipData.getString("rightDial");
                        } else {
                            timeslipRow.rightDial = "";
                        }


                        if (timeSlipData.has("leftReaction")) {
                            timeslipRow.leftReaction = timeSlipData.getString("leftReaction");
                        } else {
                            timeslipRow.leftReaction = "";
                        }

                        if (timeSlipData.has("rightReaction")) {
                            timeslipRow.rightReaction = timeSlipData.getString("rightReaction");
                        } else {
                            timeslipRow.rightReaction = "";
                        }

                        if (timeSlipData.has("leftSixty")) {
                            timeslipRow.leftSixty = timeSlipData.getString("leftSixty");
                        } else {
                            timeslipRow.leftSixty = "";
                        }

                        if (timeSlipData.has("rightSixty")) {
                            timeslipRow.rightSixty = timeSlipData.getString("rightSixty");
                        } else {
                            timeslipRow.rightSixty = "";
                        }


                        if (timeSlipData.has("leftThreeThirty")) {
                            timeslipRow.leftThreeThirty = timeSlipData.getString("leftThreeThirty");
                        } else {
                            timeslipRow.leftThreeThirty = "";
                        }

                        if (timeSlipData.has("rightThreeThirty")) {
                            timeslipRow.rightThreeThirty = timeSlipData.getString("rightThreeThirty");
                        } else {
                            timeslipRow.rightThreeThirty = "";
                        }

                        if (timeSlipData.has("leftFiveNinetyFour")) {
                            timeslipRow.leftFiveNinetyFour = timeSlipData.getString("leftFiveNinetyFour");
                        } else {
                            timeslipRow.leftFiveNinetyFour = "";
                        }

                        if (timeSlipData.has("rightFiveNinetyFour")) {
                            timeslipRow.rightFiveNinetyFour = timeSlipData.getString("rightFiveNinetyFour");
                        } else {
                            timeslipRow.rightFiveNinetyFour = "";
                        }

                        if (timeSlipData.has("leftSixSixty")) {
                            timeslipRow.leftSixSixty = timeSlipData.getString("leftSixSixty");
                        } else {
                            timeslipRow.leftSixSixty = "";
                        }

                        if (timeSlipData.has("rightSixSixty")) {
                            timeslipRow.rightSixSixty = timeSlipData.getString("rightSixSixty");
                        } else {
                            timeslipRow.rightSixSixty = "";
                        }

                        if (timeSlipData.has("leftSixSixtyMPH")) {
                            timeslipRow.leftSixSixtyMPH = timeSlipData.getString("leftSixSixtyMPH");
                        } else {
                            timeslipRow.leftSixSixtyMPH = "";
                        }

                        if (timeSlipData.has("rightSixSixtyMPH")) {
                            timeslipRow.rightSixSixtyMPH = timeSlipData.getString("rightSixSixtyMPH");
                        } else {
                            timeslipRow.rightSixSixtyMPH = "";
                        }


                        if (timeSlipData.has("leftThousand")) {
                            timeslipRow.leftThousand = timeSlipData.getString("leftThousand");
                        } else {
                            timeslipRow.leftThousand = "";
                        }

                        if (timeSlipData.has("rightThousand")) {
                            timeslipRow.rightThousand = timeSlipData.getString("rightThousand");
                        } else {
                            timeslipRow.rightThousand = "";
                        }

                        if (timeSlipData.has("leftTwelveFiftyFour")) {
                            timeslipRow.leftTwelveFiftyFour = timeSlipData.getString("leftTwelveFiftyFour");
                        } else {
                            timeslipRow.leftTwelveFiftyFour = "";
                        }

                        if (timeSlipData.has("rightTwelveFiftyFour")) {
                            timeslipRow.rightTwelveFiftyFour = timeSlipData.getString("rightTwelveFiftyFour");
                        } else {
                            timeslipRow.rightTwelveFiftyFour = "";
                        }

                        if (timeSlipData.has("leftQuarterET")) {
                            timeslipRow.leftQuarterET = timeSlipData.getString("leftQuarterET");
                        } else {
                            timeslipRow.leftQuarterET = "";
                        }

                        if (timeSlipData.has("rightQuarterET")) {
                            timeslipRow.rightQuarterET = timeSlipData.getString("rightQuarterET");
                        } else {
                            timeslipRow.rightQuarterET = "";
                        }

                        if (timeSlipData.has("leftQuarterMPH")) {
                            timeslipRow.leftQuarterMPH = timeSlipData.getString("leftQuarterMPH");
                        } else {
                            timeslipRow.leftQuarterMPH = "";
                        }

                        if (timeSlipData.has("rightQuarterMPH")) {
                            timeslipRow.rightQuarterMPH = timeSlipData.getString("rightQuarterMPH");
                        } else {
                            timeslipRow.rightQuarterMPH = "";
                        }


                        if (timeSlipData.has("leftClass")) {
                            timeslipRow.leftClass = timeSlipData.getString("leftClass");
                        } else {
                            timeslipRow.leftClass = "";
                        }

                        if (timeSlipData.has("rightClass")) {
                            timeslipRow.rightClass = timeSlipData.getString("rightClass");
                        } else {
                            timeslipRow.rightClass = "";
                        }

                        if (timeSlipData.has("leftRound")) {
                            timeslipRow.leftRound = timeSlipData.getString("leftRound");
                        } else {
                            timeslipRow.leftRound = "";
                        }

                        if (timeSlipData.has("rightRound")) {
                            timeslipRow.rightRound = timeSlipData.getString("rightRound");
                        } else {
                            timeslipRow.rightRound = "";
                        }

                        if (timeSlipData.has("leftRun")) {
                            timeslipRow.leftRun = timeSlipData.getString("leftRun");
                        } else {
                            timeslipRow.leftRun = "";
                        }

                        if (timeSlipData.has("rightRun")) {
                            timeslipRow.rightRun = timeSlipData.getString("rightRun");
                        } else {
                            timeslipRow.rightRun = "";
                        }


                        if (timeSlipData.has("eliminationName")) {
                            timeslipRow.eliminationName = timeSlipData.getString("eliminationName");
                        } else {
                            timeslipRow.eliminationName = "";
                        }

                        if (timeSlipData.has("leftIdxRec")) {
                            timeslipRow.leftIdxRec = timeSlipData.getString("leftIdxRec");
                        } else {
                            timeslipRow.leftIdxRec = "";
                        }

                        if (timeSlipData.has("rightIdxrec")) {
                            timeslipRow.rightIdxrec = timeSlipData.getString("rightIdxrec");
                        } else {
                            timeslipRow.rightIdxrec = "";
                        }


                        if (timeSlipData.has("leftOvnUn")) {
                            timeslipRow.leftOvnUn = timeSlipData.getString("leftOvnUn");
                        } else {
                            timeslipRow.leftOvnUn = "";
                        }

                        if (timeSlipData.has("rightOvnUn")) {
                            timeslipRow.rightOvnUn = timeSlipData.getString("rightOvnUn");
                        } else {
                            timeslipRow.rightOvnUn = "";
                        }


                        if (timeSlipData.has("leftMOV")) {
                            timeslipRow.leftMOV = timeSlipData.getString("leftMOV");
                        } else {
                            timeslipRow.leftMOV = "";
                        }

                        if (timeSlipData.has("rightMOV")) {
                            timeslipRow.rightMOV = timeSlipData.getString("rightMOV");
                        } else {
                            timeslipRow.rightMOV = "";
                        }


                        if (timeSlipData.has("leftFirst")) {
                            timeslipRow.leftFirst = timeSlipData.getString("leftFirst");
                        } else {
                            timeslipRow.leftFirst = "";
                        }

                        if (timeSlipData.has("rightFirst")) {
                            timeslipRow.rightFirst = timeSlipData.getString("rightFirst");
                        } else {
                            timeslipRow.rightFirst = "";
                        }

                        if (timeSlipData.has("winner")) {
                            timeslipRow.winner = timeSlipData.getString("winner");
                        } else {
                            timeslipRow.winner = "";
                        }

                        if (timeSlipData.has("leftRedLt")) {
                            timeslipRow.leftCarRedLt = timeSlipData.getString("leftRedLt");
                        } else {
                            timeslipRow.leftCarRedLt = "";
                        }

                        if (timeSlipData.has("rightRedLt")) {
                            timeslipRow.rightCarRedLt = timeSlipData.getString("rightRedLt");
                        } else {
                            timeslipRow.rightCarRedLt = "";
                        }


                        if (timeSlipData.has("as0")) {
                            timeslipRow.as0 = timeSlipData.getString("as0");
                        } else {
                            timeslipRow.as0 = "";
                        }

                        if (timeSlipData.has("as1")) {
                            timeslipRow.as1 = timeSlipData.getString("as1");
                        } else {
                            timeslipRow.as1 = "";
                        }

                        if (timeSlipData.has("as2")) {
                            timeslipRow.as2 = timeSlipData.getString("as2");
                        } else {
                            timeslipRow.as2 = "";
                        }


                        String weatherData = tempRace.getString("weatherdata");
                        if (weatherData.length() > 0) {
                            JSONObject weatherResponseObject = new JSONObject(weatherData);

                            timeslipRow.temperature = weatherResponseObject.getString("temperature");
                            timeslipRow.relativeHumidity = weatherResponseObject.getString("relativeHumidity");
                            timeslipRow.densityAltitude = weatherResponseObject.getString("densityAltitude");
                        }


                        allRaces.put(String.valueOf(counter), timeslipRow);


                        counter++;
                    }

                    TimeSlips race = allRaces.get(String.valueOf(0));

                    showRace(race);

                    timeSlipPosition = 0;

                    raceTitleTextView.setText("CAR #");
                    raceTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
                    raceTitleTextView.setBackgroundColor(Color.parseColor("#00000000"));

                    waitingTreeDialog.hideDialog();

                    if (mqClient != null) {
                        if (mqClient.getState() != MqttClientState.CONNECTED) {
                            setupMQTT();
                        } else {
                            Log.i("WDRA", "MQTT Connected");
                        }

                    } else {
                        setupMQTT();
                    }


                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    waitingTreeDialog.hideDialog();
                    return;

                }
            }
        }
    }
}
