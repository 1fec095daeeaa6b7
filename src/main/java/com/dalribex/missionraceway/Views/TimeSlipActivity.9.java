package com.dalribex.missionraceway.Views;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Button;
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

    Globals globalVars;
    String trackDbName = "";
    private HashMap<String, TimeSlips> allRaces = new HashMap<>();
    WaitingTreeDialog waitingTreeDialog;
    private int timeSlipPosition;

    EditText carFilterEditText;

    Button carNoTimeButton;
    TextView raceTitleTextView;

    /*
     * Fetches the last no-time races for the selected car and fills the
     * race map and the title views from the decrypted response.
     */
    class RetrieveLastNoTimeRaces extends AsyncTask<Void, Void, String> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (!networkInfo.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            waitingTreeDialog.showDialog();

        }

        @Override
        protected String doInBackground(Void... voids) {

            if (isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            URL url;
            try
            {
                url = new URL(globalVars.getNoTimeSlipUrl + trackDbName + "?raceusername=login&racepassword=YOUR_RACE_PASSWORD&searchcar=" + URLEncoder.encode(String.valueOf(carNoTimeButton.getText()), "UTF-8"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    return stringBuilder.toString();
                }
                finally
                {
                    urlConnection.disconnect();
                }
            }
            catch(Exception e)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            if (isCancelled()) {
                return;
            }

            if (jsonResponse == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try
            {
                getEncryptionKey();

                JSONObject jsonObject = new JSONObject(jsonResponse);

                String newJsonString = jsonObject.getString("json");

                newJsonString = AESUtils.decrypt(newJsonString, globalVars.encryptionKey, "00060904000609040006090400060904");

                JSONArray jsonDataArray = new JSONArray(newJsonString);

                if (jsonDataArray.length() > 0) {
                    allRaces.clear();
                    int arrayPosition = 0;
                    for(int i = 0; i < jsonDataArray.length(); i++) {
                        JSONObject jsonRace = jsonDataArray.getJSONObject(i);

                        String timeSlipDataString = jsonRace.getString("timeslipdata").toString();
                        JSONObject jsonTimeSlipData = new JSONObject(timeSlipDataString);

                        TimeSlips slips = new TimeSlips();

                        if (jsonTimeSlipData.has("raceDate")) {
                            slips.raceDate = jsonTimeSlipData.getString("raceDate");
                        } else {
                            slips.raceDate = "";
                        }

                        if (jsonTimeSlipData.has("leftCar")) {
                            slips.leftCar = jsonTimeSlipData.getString("leftCar");
                        } else {
                            slips.leftCar = "";
                        }

                        if (jsonTimeSlipData.has("rightCar")) {
                            slips.rightCar = jsonTimeSlipData.getString("rightCar");
                        } else {
                            slips.rightCar = "";
                        }

                        if (jsonTimeSlipData.has("leftDial")) {
                            slips.leftDial = jsonTimeSlipData.getString("leftDial");
                        } else {
                            slips.leftDial = "";
                        }

                        if (jsonTimeSlipData.has("rightDial")) {
                            slips.rightDial = jsonTimeSlipData.getString("rightDial");
                        } else {
                            slips.rightDial = "";
                        }

                        if (jsonTimeSlipData.has("leftReaction")) {
                            slips.leftReaction = jsonTimeSlipData.getString("leftReaction");
                        } else {
                            slips.leftReaction = "";
                        }

                        if (jsonTimeSlipData.has("rightReaction")) {
                            slips.rightReaction = jsonTimeSlipData.getString("rightReaction");
                        } else {
                            slips.rightReaction = "";
                        }

                        if (jsonTimeSlipData.has("leftSixty")) {
                            slips.leftSixty = jsonTimeSlipData.getString("leftSixty");
                        } else {
                            slips.leftSixty = "";
                        }

                        if (jsonTimeSlipData.has("rightSixty")) {
                            slips.rightSixty = jsonTimeSlipData.getString("rightSixty");
                        } else {
                            slips.rightSixty = "";
                        }

                        if (jsonTimeSlipData.has("leftThreeThirty")) {
                            slips.leftThreeThirty = jsonTimeSlipData.getString("leftThreeThirty");
                        } else {
                            slips.leftThreeThirty = "";
                        }

                        if (jsonTimeSlipData.has("rightThreeThirty")) {
                            slips.rightThreeThirty = jsonTimeSlipData.getString("rightThreeThirty");
                        } else {
                            slips.rightThreeThirty = "";
                        }

                        if (jsonTimeSlipData.has("leftFiveNinetyFour")) {
                            slips.leftFiveNinetyFour = jsonTimeSlipData.getString("leftFiveNinetyFour");
                        } else {
                            slips.leftFiveNinetyFour = "";
                        }

                        if (jsonTimeSlipData.has("rightFiveNinetyFour")) {
                            slips.rightFiveNinetyFour = jsonTimeSlipData.getString("rightFiveNinetyFour");
                        } else {
                            slips.rightFiveNinetyFour = "";
                        }

                        if (jsonTimeSlipData.has("leftSixSixty")) {
                            slips.leftSixSixty = jsonTimeSlipData.getString("leftSixSixty");
                        } else {
                            slips.leftSixSixty = "";
                        }

                        if (jsonTimeSlipData.has("rightSixSixty")) {
                            slips.rightSixSixty = jsonTimeSlipData.getString("rightSixSixty");
                        } else {
                            slips.rightSixSixty = "";
                        }

                        if (jsonTimeSlipData.has("leftSixSixtyMPH")) {
                            slips.leftSixSixtyMPH = jsonTimeSlipData.getString("leftSixSixtyMPH");
                        } else {
                            slips.leftSixSixtyMPH = "";
                        }

                        if (jsonTimeSlipData.has("rightSixSixtyMPH")) {
                            slips.rightSixSixtyMPH = jsonTimeSlipData.getString("rightSixSixtyMPH");
                        } else {
                            slips.rightSixSixtyMPH = "";
                        }

                        if (jsonTimeSlipData.has("leftThousand")) {
                            slips.leftThousand = jsonTimeSlipData.getString("leftThousand");
                        } else {
                            slips.leftThousand = "";
                        }

                        if (jsonTimeSlipData.has("rightThousand")) {
                            slips.rightThousand = jsonTimeSlipData.getString("rightThousand");
                        } else {
                            slips.rightThousand = "";
                        }

                        if (jsonTimeSlipData.has("leftTwelveFiftyFour")) {
                            slips.leftTwelveFiftyFour = jsonTimeSlipData.getString("leftTwelveFiftyFour");
                        } else {
                            slips.leftTwelveFiftyFour = "";
                        }

                        if (jsonTimeSlipData.has("rightTwelveFiftyFour")) {
                            slips.rightTwelveFiftyFour = jsonTimeSlipData.getString("rightTwelveFiftyFour");
                        } else {
                            slips.rightTwelveFiftyFour = "";
                        }

                        if (jsonTimeSlipData.has("leftQuarterET")) {
                            slips.leftQuarterET = jsonTimeSlipData.getString("leftQuarterET");
                        } else {
                            slips.leftQuarterET = "";
                        }

                        if (jsonTimeSlipData.has("rightQuarterET")) {
                            slips.rightQuarterET = jsonTimeSlipData.getString("rightQuarterET");
                        } else {
                            slips.rightQuarterET = "";
                        }

                        if (jsonTimeSlipData.has("leftQuarterMPH")) {
                            slips.leftQuarterMPH = jsonTimeSlipData.getString("leftQuarterMPH");
                        } else {
                            slips.leftQuarterMPH = "";
                        }

                        if (jsonTimeSlipData.has("rightQuarterMPH")) {
                            slips.rightQuarterMPH = jsonTimeSlipData.getString("rightQuarterMPH");
                        } else {
                            slips.rightQuarterMPH = "";
                        }

                        if (jsonTimeSlipData.has("leftClass")) {
                            slips.leftClass = jsonTimeSlipData.getString("leftClass");
                        } else {
                            slips.leftClass = "";
                        }

                        if (jsonTimeSlipData.has("rightClass")) {
                            slips.rightClass = jsonTimeSlipData.getString("rightClass");
                        } else {
                            slips.rightClass = "";
                        }

                        if (jsonTimeSlipData.has("leftRound")) {
                            slips.leftRound = jsonTimeSlipData.getString("leftRound");
                        } else {
                            slips.leftRound = "";
                        }

                        if (jsonTimeSlipData.has("rightRound")) {
                            slips.rightRound = jsonTimeSlipData.getString("rightRound");
                        } else {
                            slips.rightRound = "";
                        }

                        if (jsonTimeSlipData.has("leftRun")) {
                            slips.leftRun = jsonTimeSlipData.getString("leftRun");
                        } else {
                            slips.leftRun = "";
                        }

                        if (jsonTimeSlipData.has("rightRun")) {
                            slips.rightRun = jsonTimeSlipData.getString("rightRun");
                        } else {
                            slips.rightRun = "";
                        }

                        if (jsonTimeSlipData.has("eliminationName")) {
                            slips.eliminationName = jsonTimeSlipData.getString("eliminationName");
                        } else {
                            slips.eliminationName = "";
                        }

                        if (jsonTimeSlipData.has("leftIdxRec")) {
                            slips.leftIdxRec = jsonTimeSlipData.getString("leftIdxRec");
                        } else {
                            slips.leftIdxRec = "";
                        }

                        if (jsonTimeSlipData.has("rightIdxrec")) {
                            slips.rightIdxrec = jsonTimeSlipData.getString("rightIdxrec");
                        } else {
                            slips.rightIdxrec = "";
                        }

                        if (jsonTimeSlipData.has("leftOvnUn")) {
                            slips.leftOvnUn = jsonTimeSlipData.getString("leftOvnUn");
                        } else {
                            slips.leftOvnUn = "";
                        }

                        if (jsonTimeSlipData.has("rightOvnUn")) {
                            slips.rightOvnUn = jsonTimeSlipData.getString("rightOvnUn");
                        } else {
                            slips.rightOvnUn = "";
                        }

                        if (jsonTimeSlipData.has("leftMOV")) {
                            slips.leftMOV = jsonTimeSlipData.getString("leftMOV");
                        } else {
                            slips.leftMOV = "";
                        }

                        if (jsonTimeSlipData.has("rightMOV")) {
                            slips.rightMOV = jsonTimeSlipData.getString("rightMOV");
                        } else {
                            slips.rightMOV = "";
                        }

                        if (jsonTimeSlipData.has("leftFirst")) {
                            slips.leftFirst = jsonTimeSlipData.getString("leftFirst");
                        } else {
                            slips.leftFirst = "";
                        }

                        if (jsonTimeSlipData.has("rightFirst")) {
                            slips.rightFirst = jsonTimeSlipData.getString("rightFirst");
                        } else {
                            slips.rightFirst = "";
                        }

                        if (jsonTimeSlipData.has("winner")) {
                            slips.winner = jsonTimeSlipData.getString("winner");
                        } else {
                            slips.winner = "";
                        }

                        if (jsonTimeSlipData.has("leftRedLt")) {
                            slips.leftCarRedLt = jsonTimeSlipData.getString("leftRedLt");
                        } else {
                            slips.leftCarRedLt = "";
                        }

                        if (jsonTimeSlipData.has("rightRedLt")) {
                            slips.rightCarRedLt = jsonTimeSlipData.getString("rightRedLt");
                        } else {
                            slips.rightCarRedLt = "";
                        }

                        if (jsonTimeSlipData.has("as0")) {
                            slips.as0 = jsonTimeSlipData.getString("as0");
                        } else {
                            slips.as0 = "";
                        }

                        if (jsonTimeSlipData.has("as1")) {
                            slips.as1 = jsonTimeSlipData.getString("as1");
                        } else {
                            slips.as1 = "";
                        }

                        if (jsonTimeSlipData.has("as2")) {
                            slips.as2 = jsonTimeSlipData.getString("as2");
                        } else {
                            slips.as2 = "";
                        }

                        String weatherDataString = jsonRace.getString("weatherdata").toString();
                        if (weatherDataString.length() > 0) {
                            JSONObject jsonWeatherData = new JSONObject(weatherDataString);

                            slips.temperature = jsonWeatherData.getString("temperature");

                            slips.relativeHumidity = jsonWeatherData.getString("relativeHumidity");

                            slips.densityAltitude = jsonWeatherData.getString("densityAltitude");
                        }

                        allRaces.put(String.valueOf(arrayPosition), slips);

                        raceTitleTextView.setText(carNoTimeButton.getText());
                        raceTitleTextView.setBackgroundColor(Color.parseColor("#FF0000"));
                        raceTitleTextView.setTextColor(Color.parseColor("#FFFFFF"));

                        arrayPosition = arrayPosition + 1;
                    }

                    TimeSlips firstRace = allRaces.get("0");

                    showRace(firstRace);

                    timeSlipPosition = 0;
                } else {
                    carFilterEditText.setText("");
                }

                waitingTreeDialog.hideDialog();
            }
            catch (Exception e)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetLastNoTimeRaces - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });

                waitingTreeDialog.hideDialog();
            }
        }
    }

}
