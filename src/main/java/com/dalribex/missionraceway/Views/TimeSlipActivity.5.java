package com.dalribex.missionraceway.Views;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.dalribex.missionraceway.Globals;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TimeSlipActivity extends AppCompatActivity {

    Globals globalVars;
    /**
     * Lifetime of a scanned no-time car in seconds, added to the scan time in onActivityResult.
     * 345600 / 86400 gives exactly four days.
     */
    private long EXPIRATIONTIME = 345600;

    LinearLayout raceDateLayout;
    TextView raceDateTextView;
    ImageButton mainTrackLogo;
    ImageButton leftLaneSponsor;
    ImageButton rightLaneSponsor;
    LinearLayout raceCarLayout;
    TextView raceLeftCarTextView;
    TextView raceTitleTextView;
    TextView raceRightCarTextView;
    LinearLayout raceClassLayout;
    TextView raceLeftClassTextView;
    TextView raceClassTitleTextView;
    TextView raceRightClassTextView;
    LinearLayout raceDialinLayout;
    TextView raceLeftDialinTextView;
    TextView raceDialinTitleTextView;
    TextView raceRightDialinTextView;
    LinearLayout raceReactionLayout;
    TextView raceLeftReactionTextView;
    TextView raceReactionTitleTextView;
    TextView raceRightReactionTextView;
    LinearLayout raceSixtyLayout;
    TextView raceLeftSixtyTextView;
    TextView raceSixtyTitleTextView;
    TextView raceRightSixtyTextView;
    LinearLayout raceThreeThirtyLayout;
    TextView raceLeftThreeThirtyTextView;
    TextView raceThreeThirtyTitleTextView;
    TextView raceRightThreeThirtyTextView;
    LinearLayout raceSixSixtyETLayout;
    TextView raceLeftSixSixtyTextView;
    TextView raceSixSixtyTitleTextView;
    TextView raceRightSixSixtyTextView;
    LinearLayout raceSixSixtyMPHLayout;
    TextView raceLeftSixSixtyMPHTextView;
    TextView raceSixSixtyMPHTitleTextView;
    TextView raceRightSixSixtyMPHTextView;
    LinearLayout raceThousandETLayout;
    TextView raceLeftThousandTextView;
    TextView raceThousandTitleTextView;
    TextView raceRightThousandTextView;
    LinearLayout raceThirteenTwentyETLayout;
    TextView raceLeftThirteenTwentyETTextView;
    TextView raceThirteenTwentyETTitleTextView;
    TextView raceRightThirteenTwentyETTextView;
    LinearLayout raceThirteenTwentyMPHLayout;
    TextView raceLeftThirteenTwentyMPHTextView;
    TextView raceThirteenTwentyMPHTitleTextView;
    TextView raceRightThirteenTwentyMPHTextView;
    LinearLayout raceFirstLayout;
    TextView raceLeftFirstTextView;
    TextView raceFirstTitleTextView;
    TextView raceRightFirstTextView;
    LinearLayout raceMOVLayout;
    TextView raceLeftMOVTextView;
    TextView raceMOVTitleTextView;
    TextView raceRightMOVTextView;
    LinearLayout raceIdxRecLayout;
    TextView raceLeftIdxRecTextView;
    TextView raceIdxRecTitleTextView;
    TextView raceRightIdxRecTextView;
    LinearLayout raceUnOvLayout;
    TextView raceLeftUnOvTextView;
    TextView raceUnOvTitleTextView;
    TextView raceRightUnOvTextView;
    LinearLayout raceRunNumberLayout;
    TextView raceLeftRunTextView;
    TextView raceRunTitleTextView;
    TextView raceRightRunTextView;
    LinearLayout raceWeatherLayout;
    TextView raceTempWeatherTextView;
    TextView raceHumidityTempTextView;
    TextView raceDensityAltitudeTextView;
    Button carNoTimeButton;

    /**
     * Applies the configured colors to every row of the slip. Each value in globalVars is passed
     * to Color.parseColor, so a malformed or null color string throws here, and only the rows
     * styled before it get their colors.
     */
    void setTimeSlipColours() {
        // background colors
        GradientDrawable buttonShape = (GradientDrawable) raceDateLayout.getBackground().mutate();
        buttonShape.setColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceDateLayout.setBackground(buttonShape);
        // A fresh drawable is made for each logo button so that the three buttons never share, and
        // overwrite, one background.
        GradientDrawable rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.mainLogoBackgroundColor));
        rbg.setCornerRadius(12);
        // Only the main logo gets a stroke, and it takes the logo text color as its border.
        rbg.setStroke(12,Color.parseColor(globalVars.mainLogoTextColor));
        mainTrackLogo.setBackground(rbg);
        rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.leftLaneBackgroundColor));
        rbg.setCornerRadius(12);
        leftLaneSponsor.setBackground(rbg);
        rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor(globalVars.rightLaneBackgroundColor));
        rbg.setCornerRadius(12);
        rightLaneSponsor.setBackground(rbg);
        raceCarLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceClassLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceDialinLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceReactionLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceSixtyLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceThreeThirtyLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        raceSixSixtyETLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
        raceSixSixtyMPHLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
        // Rows alternate top and bottom colors to give a striped slip. With length "1320" the
        // three extra rows sit in the middle, so every row after them flips its color compared
        // with the other branch. Any value other than "1320", including "660", takes the else
        // branch.
        if(globalVars.raceTrackLength.equals("1320")) {
            raceThousandETLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceThirteenTwentyETLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceThirteenTwentyMPHLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceFirstLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceMOVLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceIdxRecLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceUnOvLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceRunNumberLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            // The weather row keeps its own shaped background, so it is recolored through its
            // drawable rather than with setBackgroundColor. Using setBackgroundColor would replace
            // the shape.
            buttonShape = (GradientDrawable) raceWeatherLayout.getBackground().mutate();
            buttonShape.setColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceWeatherLayout.setBackground(buttonShape);
        } else {
            raceFirstLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceMOVLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceIdxRecLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            raceUnOvLayout.setBackgroundColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceRunNumberLayout.setBackgroundColor(Color.parseColor(globalVars.bottomTimeSlipBackgroundColor));
            buttonShape = (GradientDrawable) raceWeatherLayout.getBackground().mutate();
            buttonShape.setColor(Color.parseColor(globalVars.topTimeSlipBackgroundColor));
            raceWeatherLayout.setBackground(buttonShape);
        }
        // colors
        raceDateTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftCarTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightCarTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftClassTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceClassTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightClassTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftDialinTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceDialinTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightDialinTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftReactionTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceReactionTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightReactionTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceSixtyTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftThreeThirtyTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceThreeThirtyTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightThreeThirtyTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceLeftSixSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceSixSixtyTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceRightSixSixtyTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        raceLeftSixSixtyMPHTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceSixSixtyMPHTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        raceRightSixSixtyMPHTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        // Text colors follow the same stripe pattern as the backgrounds: bottom-colored rows get
        // the bottom text color. This keeps text readable against its row, so the two branches
        // must stay in step with the background branches above.
        if(globalVars.raceTrackLength.equals("1320")) {
            raceLeftThousandTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceThousandTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightThousandTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftThirteenTwentyETTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceThirteenTwentyETTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightThirteenTwentyETTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftThirteenTwentyMPHTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceThirteenTwentyMPHTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightThirteenTwentyMPHTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftFirstTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceFirstTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightFirstTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftMOVTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceMOVTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightMOVTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftIdxRecTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceIdxRecTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightIdxRecTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftUnOvTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceUnOvTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightUnOvTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftRunTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRunTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightRunTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceTempWeatherTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceHumidityTempTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceDensityAltitudeTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
        } else {
            raceLeftFirstTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceFirstTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightFirstTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftMOVTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceMOVTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightMOVTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftIdxRecTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceIdxRecTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightIdxRecTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceLeftUnOvTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceUnOvTitleTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceRightUnOvTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceLeftRunTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRunTitleTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceRightRunTextView.setTextColor(Color.parseColor(globalVars.bottomTimeSliptextColor));
            raceTempWeatherTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceHumidityTempTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
            raceDensityAltitudeTextView.setTextColor(Color.parseColor(globalVars.topTimeSlipTextColor));
        }
        // For "right", the class title gets weight 0 and the left class text gets weight 6. The
        // left text then fills the space the title used to take.
        if(globalVars.showRoundInfo.equals("right")){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raceClassTitleTextView.getLayoutParams();
            // setLayoutParams is called again after editing the params so that the view requests a
            // new layout with the changed weight.
            params.weight = 0;
            raceClassTitleTextView.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceLeftClassTextView.getLayoutParams();
            params.weight = 6;
            raceLeftClassTextView.setLayoutParams(params);
        }

        // Only the exact value "660" collapses the 1000 and 1320 rows, by setting their weight to
        // 0. Any other length that is not "1320" leaves those rows sized but unstyled.
        if(globalVars.raceTrackLength.equals("660")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) raceThousandETLayout.getLayoutParams();
            params.weight = 0;
            raceThousandETLayout.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceThirteenTwentyETLayout.getLayoutParams();
            params.weight = 0;
            raceThirteenTwentyETLayout.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) raceThirteenTwentyMPHLayout.getLayoutParams();
            params.weight = 0;
            raceThirteenTwentyMPHLayout.setLayoutParams(params);
        }

        // logo
        mainTrackLogo.setVisibility(View.VISIBLE);


    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        IntentResult rawResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results it does not own. Those are passed to the
        // superclass so other requests still reach their handlers.
        if (rawResult != null) {
            // A result with null contents means the scan returned no code, so only a toast is
            // shown and stored state is left untouched.
            if (rawResult.getContents() == null) {
                Toast.makeText(this, "QRCode Not Found", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Create key and cipher
                    SecretKeySpec aesKey = new SecretKeySpec(globalVars.notimeEncryptionKey.getBytes(), "AES");
                    Cipher cipher   = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    IvParameterSpec iv = new IvParameterSpec(globalVars.notimeIvKey.getBytes());
                    // The scanned contents are treated as a hex string and turned into raw bytes
                    // before decryption, so two hex characters make one ciphertext byte. Contents
                    // that are not hex end in the catch below.
                    byte[] decodedrawResult = hexStringToByteArray(rawResult.getContents());
                    // init must come before doFinal. The cipher is created fresh on every scan, so
                    // no state carries over from an earlier result.
                    cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
                    // decrypt the text
                    byte[] decrypted = cipher.doFinal(decodedrawResult);
                    String decryptedText = new String(decrypted, "UTF-8");
                    Log.e("AES", decryptedText);
                    // The three globals are set first and then the same values are written to
                    // preferences, so memory and storage hold one matching record.
                    SharedPreferences.Editor editor = getSharedPreferences("preferences",MODE_PRIVATE).edit();
                    globalVars.noTimeCar = decryptedText;
                    globalVars.noTimeCarQrCode = rawResult.getContents();
                    // Expiration is stored in whole seconds since the epoch, not milliseconds,
                    // because currentTimeMillis is divided by 1000 before EXPIRATIONTIME is added.
                    // For example, a scan at 1,700,000,000 s is stored as 1,700,345,600.
                    globalVars.notimeExpiration = System.currentTimeMillis()/1000 + EXPIRATIONTIME;
                    editor.putString("notimecar", globalVars.noTimeCar);
                    editor.putString("notimeqrcode", globalVars.noTimeCarQrCode);
                    editor.putLong("notimeexpiration", globalVars.notimeExpiration);
                    // commit writes synchronously on the UI thread, so the record is on disk
                    // before the button is updated.
                    editor.commit();
                    // The button is only recolored, relabeled and enabled after a successful
                    // decrypt and save. It shows the decrypted text itself.
                    this.carNoTimeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF0055AB")));
                    this.carNoTimeButton.setTextColor(Color.parseColor("#FFFFFFFF"));
                    this.carNoTimeButton.setText(decryptedText);
                    this.carNoTimeButton.setEnabled(true);
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
