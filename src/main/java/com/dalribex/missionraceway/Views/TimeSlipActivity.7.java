package com.dalribex.missionraceway.Views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.dalribex.missionraceway.AESUtils;
import com.dalribex.missionraceway.Globals;
import com.dalribex.missionraceway.dialogs.WaitingTreeDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlipActivity extends AppCompatActivity {

    WaitingTreeDialog waitingTreeDialog;
    Globals globalVars;
    TextView trackMessageTextView;

    // UI Elements
    LinearLayout timeslipLinearLayout;
    ImageButton mainTrackLogo;
    ImageButton leftLaneSponsor;
    ImageButton rightLaneSponsor;
    ImageButton weatherSponsor;
    ImageButton carFilteringSponsor;

    Context context;

    String trackDbName = "";
    /** RetrieveTrackMessages
     * This async task gets the track messages and shows the current one, if it has not expired.
     */

    class RetrieveTrackMessages extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                return null;
            }

            try {
                URL url = new URL(globalVars.getTrackMessagesUrl + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            try {
                getEncryptionKey();

                JSONObject jsonObject = new JSONObject(response);
                String jsonString = (jsonObject.getString("json"));

                jsonString = AESUtils.decrypt(jsonString, globalVars.encryptionKey, "00060904000609040006090400060904");

                JSONArray jsonArray = new JSONArray(jsonString);

                if(jsonArray.length() > 0) {
                    JSONObject trackMessagesObject = jsonArray.getJSONObject(0);
                    long expireDateSeconds = trackMessagesObject.getLong("expireDate");

                    String trackMessage = trackMessagesObject.getString("messageEnglish");

                    if (expireDateSeconds >= System.currentTimeMillis() / 1000L) {
                        trackMessageTextView.setText(trackMessage);

                        ViewGroup.LayoutParams params = trackMessageTextView.getLayoutParams();
                        params.height = 80;
                        trackMessageTextView.setLayoutParams(params);

                        trackMessageTextView.setSelected(true);
                    } else {
                        trackMessageTextView.setText("");

                        ViewGroup.LayoutParams params = trackMessageTextView.getLayoutParams();
                        params.height = 0;
                        trackMessageTextView.setLayoutParams(params);
                    }
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetTrackMessages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** RetrieveTrackManager
     * This async task gets the track manager and track name.
     */

    class RetrieveTrackManager extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            try {
                URL url = new URL(globalVars.getTrackManagerUrl + trackDbName + "?raceusername=login&racepassword=RACE_PASSWORD_PLACEHOLDER");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                waitingTreeDialog.hideDialog();
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                JSONObject jsonObject = new JSONObject(response);
                String jsonString = (jsonObject.getString("json"));

                jsonString = AESUtils.decrypt(jsonString, globalVars.getTrackManagerUrl.substring(0, Math.min(globalVars.getTrackManagerUrl.length(), 32)), "06060606010101010505050502020202");

                jsonObject = new JSONObject(jsonString);

                globalVars.trackname = jsonObject.getString("trackname");
                globalVars.trackmanager = jsonObject.getString("trackmanager");

                int timeDifferenceSeconds = jsonObject.getInt("localtimezone");

                Long currentTimeSeconds = System.currentTimeMillis() / 1000L;

                globalVars.localtimeDifferenceServer = currentTimeSeconds - timeDifferenceSeconds;

                getEncryptionKey();
                loadFunctionsUrl();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "GetTrackManager - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }

    /** RetrieveTrackConfiguration
     * This async task gets the track configuration JSON object.
     */

    class RetrieveTrackConfiguration extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
            waitingTreeDialog.showDialog();
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                waitingTreeDialog.hideDialog();
                return null;
            }

            try {
                URL url = new URL("https://api.racetrack.example/ctsGetAppConfig/" + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                waitingTreeDialog.hideDialog();
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
                cancel(true);
            }

            try {
                JSONObject jsonObject = new JSONObject(response);

                globalVars.backgroundGradientEdge=jsonObject.getString("backgroundGradientEdge");
                globalVars.backgroundGradientEdgeAlpha=jsonObject.getString("backgroundGradientEdgeAlpha");
                globalVars.backgroundGradientMiddle=jsonObject.getString("backgroundGradientMiddle");
                globalVars.backgroundGradientMiddleAlpha=jsonObject.getString("backgroundGradientMiddleAlpha");
                globalVars.mainLogoBackgroundColor=jsonObject.getString("mainLogoBackgroundColor");
                globalVars.mainLogoTextColor=jsonObject.getString("mainLogoTextColor");
                globalVars.raceDateBackgroundColor=jsonObject.getString("raceDateBackgroundColor");
                globalVars.raceDateTextColor=jsonObject.getString("raceDateTextColor");
                globalVars.leftLaneBackgroundColor=jsonObject.getString("leftLaneBackgroundColor");
                globalVars.rightLaneBackgroundColor=jsonObject.getString("rightLaneBackgroundColor");
                globalVars.topTimeSlipBackgroundColor=jsonObject.getString("topTimeSlipBackgroundColor");
                globalVars.bottomTimeSlipBackgroundColor=jsonObject.getString("bottomTimeSlipBackgroundColor");
                globalVars.topTimeSlipTextColor=jsonObject.getString("topTimeSlipTextColor");
                globalVars.bottomTimeSliptextColor=jsonObject.getString("bottomTimeSliptextColor");
                globalVars.shareTimeSlipBackgroundColor=jsonObject.getString("shareTimeSlipBackgroundColor");
                globalVars.shareTimeSlipTextColor=jsonObject.getString("shareTimeSlipTextColor");
                globalVars.timingsystem=jsonObject.getString("timingsystem");
                globalVars.laddersEnabled=jsonObject.getString("laddersEnabled");
                globalVars.notimeEnabled=jsonObject.getString("notimeEnabled");
                globalVars.raceTrackLength=jsonObject.getString("raceTrackLength");
                globalVars.showRoundInfo=jsonObject.getString("showRoundInfo");

                loadTrackManager();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "ctsGetAppConfig - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                waitingTreeDialog.hideDialog();
            }
        }
    }

    /** RetrieveSponsorImages
    * This async task gets the sponsor images JSON object.
     */

    class RetrieveSponsorImages extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (!activeNetwork.isConnectedOrConnecting()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
        }

        protected String doInBackground(Void... urls) {
            if(isCancelled()) {
                return null;
            }

            try {
                URL url = new URL(globalVars.getSponsorImagesUrl + trackDbName);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();

                }
                finally{
                    urlConnection.disconnect();
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if(isCancelled())
            {
                return;
            }
            if(response == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }

            try {
                JSONObject jsonObject = new JSONObject(response);

                globalVars.mainLogoImageUrl = jsonObject.getString("mainLogoImageUrl");
                globalVars.leftLaneImageUrl = jsonObject.getString("leftLaneImageUrl");
                globalVars.rightLaneImageUrl = jsonObject.getString("rightLaneImageUrl");
                globalVars.weatherSponsorImageUrl = jsonObject.getString("weatherSponsorImageUrl");
                globalVars.streamingSponsorImageUrl = jsonObject.getString("streamingSponsorImageUrl");
                globalVars.mainLogoWebUrl = jsonObject.getString("mainLogoWebUrl");
                globalVars.leftLaneWebUrl = jsonObject.getString("leftLaneWebUrl");
                globalVars.rightLaneWebUrl = jsonObject.getString("rightLaneWebUrl");
                globalVars.weatherSponsorUrl = jsonObject.getString("weatherSponsorUrl");
                globalVars.streamingSponsorUrl = jsonObject.getString("streamingSponsorUrl");

                Glide.with(context).load(globalVars.mainLogoImageUrl).into(mainTrackLogo);
                Glide.with(context).load(globalVars.leftLaneImageUrl).into(leftLaneSponsor);
                Glide.with(context).load(globalVars.rightLaneImageUrl).into(rightLaneSponsor);
                Glide.with(context).load(globalVars.weatherSponsorImageUrl).into(weatherSponsor);
                Glide.with(context).load(globalVars.streamingSponsorImageUrl).into(carFilteringSponsor);

                timeslipLinearLayout.setVisibility(LinearLayout.VISIBLE);

                setTimeSlipColours();

                loadNoTimeInfo();
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TimeSlipActivity.this, "LoadSponsorImages - Network communication error!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
