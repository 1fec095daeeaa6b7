package com.dalribex.missionraceway.Views;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.AESUtils;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;
import com.dalribex.missionraceway.models.TimeSlips;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlipActivity extends AppCompatActivity {

    TextView raceTitleTextView;

    WaitingTreeDialog waitingTreeDialog;

    private HashMap<String, TimeSlips> allRaces = new HashMap<String, TimeSlips>();
    private int timeSlipPosition;
    Globals globalVars;
    EditText carFilterEditText;
    String trackDbName = "";

    class RetrieveLastCarRaces  extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute(){
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if ( activeNetwork != null){
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastCarRaces - Network communication error!", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastCarRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                cancel(true);
            }

            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }
            try {
                URL url = new URL(globalVars.getCarLastRacesUrl + trackDbName + "?raceusername=login&racepassword=PASSWORD_PLACEHOLDER&searchcar="+ URLEncoder.encode(String.valueOf(carFilterEditText.getText()), "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName );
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
                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String jsonStr) {

            if( this.isCancelled()) return;

            if ( jsonStr == null ){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                getEncryptionKey();

                JSONObject jobject = new JSONObject(jsonStr);
                String jsonCiphertext = AESUtils.decrypt(jobject.getString("json"), globalVars.encryptionKey, "00060904000609040006090400060904");

                // Start parsing all the slips for each vehicle race...
                JSONArray jsonArray = new JSONArray(jsonCiphertext);
                if ( jsonArray.length() > 0 ) {
                    allRaces.clear();
                    // Loop for each timeslip object...
                    int ii = 0;
                    for (int jj = 0; jj < jsonArray.length() ; jj++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(jj);
                        // Get the time slip...
                        String timeSlipData = jsonObj.getString("timeslipdata");
                        JSONObject tsData = new JSONObject(timeSlipData);
                        /// Get the slip data
                        String weatherData;
                        TimeSlips tmpTimeSlip = new TimeSlips();
                        if ( tsData.has("raceDate")) tmpTimeSlip.raceDate = tsData.getString("raceDate"); else tmpTimeSlip.raceDate = "";
                        if ( tsData.has("leftCar")) tmpTimeSlip.leftCar = tsData.getString("leftCar"); else tmpTimeSlip.leftCar = "";
                        if ( tsData.has("rightCar")) tmpTimeSlip.rightCar = tsData.getString("rightCar"); else tmpTimeSlip.rightCar = "";
                        if ( tsData.has("leftDial")) tmpTimeSlip.leftDial = tsData.getString("leftDial"); else tmpTimeSlip.leftDial = "";
                        if ( tsData.has("rightDial")) tmpTimeSlip.rightDial = tsData.getString("rightDial"); else tmpTimeSlip.rightDial = "";
                        if ( tsData.has("leftReaction")) tmpTimeSlip.leftReaction = tsData.getString("leftReaction"); else tmpTimeSlip.leftReaction = "";
                        if ( tsData.has("rightReaction")) tmpTimeSlip.rightReaction = tsData.getString("rightReaction"); else tmpTimeSlip.rightReaction = "";
                        if ( tsData.has("leftSixty")) tmpTimeSlip.leftSixty = tsData.getString("leftSixty"); else tmpTimeSlip.leftSixty = "";
                        if ( tsData.has("rightSixty")) tmpTimeSlip.rightSixty = tsData.getString("rightSixty"); else tmpTimeSlip.rightSixty = "";
                        if ( tsData.has("leftThreeThirty")) tmpTimeSlip.leftThreeThirty = tsData.getString("leftThreeThirty"); else tmpTimeSlip.leftThreeThirty = "";
                        if ( tsData.has("rightThreeThirty")) tmpTimeSlip.rightThreeThirty = tsData.getString("rightThreeThirty"); else tmpTimeSlip.rightThreeThirty = "";
                        if ( tsData.has("leftFiveNinetyFour")) tmpTimeSlip.leftFiveNinetyFour = tsData.getString("leftFiveNinetyFour"); else tmpTimeSlip.leftFiveNinetyFour = "";
                        if ( tsData.has("rightFiveNinetyFour")) tmpTimeSlip.rightFiveNinetyFour = tsData.getString("rightFiveNinetyFour"); else tmpTimeSlip.rightFiveNinetyFour = "";
                        if ( tsData.has("leftSixSixty")) tmpTimeSlip.leftSixSixty = tsData.getString("leftSixSixty"); else tmpTimeSlip.leftSixSixty = "";
                        if ( tsData.has("rightSixSixty")) tmpTimeSlip.rightSixSixty = tsData.getString("rightSixSixty"); else tmpTimeSlip.rightSixSixty = "";
                        if ( tsData.has("leftSixSixtyMPH")) tmpTimeSlip.leftSixSixtyMPH = tsData.getString("leftSixSixtyMPH"); else tmpTimeSlip.leftSixSixtyMPH = "";
                        if ( tsData.has("rightSixSixtyMPH")) tmpTimeSlip.rightSixSixtyMPH = tsData.getString("rightSixSixtyMPH"); else tmpTimeSlip.rightSixSixtyMPH = "";
                        if ( tsData.has("leftThousand")) tmpTimeSlip.leftThousand = tsData.getString("leftThousand"); else tmpTimeSlip.leftThousand = "";
                        if ( tsData.has("rightThousand")) tmpTimeSlip.rightThousand = tsData.getString("rightThousand"); else tmpTimeSlip.rightThousand = "";
                        if ( tsData.has("leftTwelveFiftyFour")) tmpTimeSlip.leftTwelveFiftyFour = tsData.getString("leftTwelveFiftyFour"); else tmpTimeSlip.leftTwelveFiftyFour = "";
                        if ( tsData.has("rightTwelveFiftyFour")) tmpTimeSlip.rightTwelveFiftyFour = tsData.getString("rightTwelveFiftyFour"); else tmpTimeSlip.rightTwelveFiftyFour = "";
                        if ( tsData.has("leftQuarterET")) tmpTimeSlip.leftQuarterET = tsData.getString("leftQuarterET"); else tmpTimeSlip.leftQuarterET = "";
                        if ( tsData.has("rightQuarterET")) tmpTimeSlip.rightQuarterET = tsData.getString("rightQuarterET"); else tmpTimeSlip.rightQuarterET = "";
                        if ( tsData.has("leftQuarterMPH")) tmpTimeSlip.leftQuarterMPH = tsData.getString("leftQuarterMPH"); else tmpTimeSlip.leftQuarterMPH = "";
                        if ( tsData.has("rightQuarterMPH")) tmpTimeSlip.rightQuarterMPH = tsData.getString("rightQuarterMPH"); else tmpTimeSlip.rightQuarterMPH = "";
                        if ( tsData.has("leftClass")) tmpTimeSlip.leftClass = tsData.getString("leftClass"); else tmpTimeSlip.leftClass = "";
                        if ( tsData.has("rightClass")) tmpTimeSlip.rightClass = tsData.getString("rightClass"); else tmpTimeSlip.rightClass = "";
                        if ( tsData.has("leftRound")) tmpTimeSlip.leftRound = tsData.getString("leftRound"); else tmpTimeSlip.leftRound = "";
                        if ( tsData.has("rightRound")) tmpTimeSlip.rightRound = tsData.getString("rightRound"); else tmpTimeSlip.rightRound = "";
                        if ( tsData.has("leftRun")) tmpTimeSlip.leftRun = tsData.getString("leftRun"); else tmpTimeSlip.leftRun = "";
                        if ( tsData.has("rightRun")) tmpTimeSlip.rightRun = tsData.getString("rightRun"); else tmpTimeSlip.rightRun = "";
                        if ( tsData.has("eliminationName")) tmpTimeSlip.eliminationName = tsData.getString("eliminationName"); else tmpTimeSlip.eliminationName = "";
                        if ( tsData.has("leftIdxRec")) tmpTimeSlip.leftIdxRec = tsData.getString("leftIdxRec"); else tmpTimeSlip.leftIdxRec = "";
                        if ( tsData.has("rightIdxrec")) tmpTimeSlip.rightIdxrec = tsData.getString("rightIdxrec"); else tmpTimeSlip.rightIdxrec = "";
                        if ( tsData.has("leftOvnUn")) tmpTimeSlip.leftOvnUn = tsData.getString("leftOvnUn"); else tmpTimeSlip.leftOvnUn = "";
                        if ( tsData.has("rightOvnUn")) tmpTimeSlip.rightOvnUn = tsData.getString("rightOvnUn"); else tmpTimeSlip.rightOvnUn = "";
                        if ( tsData.has("leftMOV")) tmpTimeSlip.leftMOV = tsData.getString("leftMOV"); else tmpTimeSlip.leftMOV = "";
                        if ( tsData.has("rightMOV")) tmpTimeSlip.rightMOV = tsData.getString("rightMOV"); else tmpTimeSlip.rightMOV = "";
                        if ( tsData.has("leftFirst")) tmpTimeSlip.leftFirst = tsData.getString("leftFirst"); else tmpTimeSlip.leftFirst = "";
                        if ( tsData.has("rightFirst")) tmpTimeSlip.rightFirst = tsData.getString("rightFirst"); else tmpTimeSlip.rightFirst = "";
                        if ( tsData.has("winner")) tmpTimeSlip.winner = tsData.getString("winner"); else tmpTimeSlip.winner = "";
                        if ( tsData.has("leftRedLt")) tmpTimeSlip.leftCarRedLt = tsData.getString("leftRedLt"); else tmpTimeSlip.leftCarRedLt = "";
                        if ( tsData.has("rightRedLt")) tmpTimeSlip.rightCarRedLt = tsData.getString("rightRedLt"); else tmpTimeSlip.rightCarRedLt = "";
                        if ( tsData.has("as0")) tmpTimeSlip.as0 = tsData.getString("as0"); else tmpTimeSlip.as0 = "";
                        if ( tsData.has("as1")) tmpTimeSlip.as1 = tsData.getString("as1"); else tmpTimeSlip.as1 = "";
                        if ( tsData.has("as2")) tmpTimeSlip.as2 = tsData.getString("as2"); else tmpTimeSlip.as2 = "";
                        // Get the weather data
                        weatherData = jsonObj.getString("weatherdata");
                        if ( weatherData.length() > 0 ) {
                            JSONObject wdData = new JSONObject(weatherData);
                            tmpTimeSlip.temperature = wdData.getString("temperature");
                            tmpTimeSlip.relativeHumidity = wdData.getString("relativeHumidity");
                            tmpTimeSlip.densityAltitude = wdData.getString("densityAltitude");
                        }
                        // Add the timeslip to the hashmap allRaces...
                        allRaces.put(String.valueOf(ii),tmpTimeSlip);
                        raceTitleTextView.setText(carFilterEditText.getText());
                        raceTitleTextView.setBackgroundColor(Color.parseColor("#FF0000"));
                        raceTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));
                        ii += 1;
                    }
                    TimeSlips ts = allRaces.get("0");
                    showRace(ts);
                    timeSlipPosition = 0;
                }else{
                    carFilterEditText.setText("");
                }

                waitingTreeDialog.hideDialog();
            }
            catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "ctsGetLastRaces - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                waitingTreeDialog.hideDialog();
            }

        }
    }

    class RetrieveFunctionsUrl  extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute(){
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if ( activeNetwork != null){
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }
            try {
                URL url = new URL(globalVars.getFunctionsUrl + trackDbName + "?raceusername=login&racepassword=PASSWORD_PLACEHOLDER");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName );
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
                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);

                return null;
            }
        }

        protected void onPostExecute(String jsonStr) {
            if( this.isCancelled()) {
                waitingTreeDialog.hideDialog();
                return;
            }
            if ( jsonStr == null ){
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                JSONObject jobject = new JSONObject(jsonStr);
                String key = globalVars.getFunctionsUrl.substring(0, Math.min(globalVars.getFunctionsUrl.length(), 32));
                String jsonCiphertext = AESUtils.decrypt(jobject.getString("json"), key, "06060606010101010505050502020202");

                JSONObject jsonFunctions = new JSONObject(jsonCiphertext);
                globalVars.getLastRacesUrl = jsonFunctions.getString("getLastRacesUrl");
                globalVars.getCarLastRacesUrl = jsonFunctions.getString("getCarLastRacesUrl");
                globalVars.getWeatherUrl = jsonFunctions.getString("getWeatherUrl");
                globalVars.getTrackMessagesUrl = jsonFunctions.getString("getTrackMessagesUrl");
                globalVars.getNoTimeSlipUrl = jsonFunctions.getString("getNoTimeSlipUrl");

                // MQTT settings
                globalVars.mqtthost = jsonFunctions.getString("mqtthost");
                globalVars.mqttport = jsonFunctions.getString("mqttport");
                globalVars.activemqsecret = jsonFunctions.getString("activemqsecret");
                globalVars.nameinfo = jsonFunctions.getString("nameinfo");

                waitingTreeDialog.hideDialog();
                loadSponsorImages();
                loadTrackMessages();
            }
            catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(TimeSlipActivity.this, "LoadFunctionUrls - Network communication error!", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }
}
