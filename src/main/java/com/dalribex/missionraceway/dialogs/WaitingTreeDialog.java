package com.dalribex.missionraceway.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A plain waiting dialog shown while the track service answers. hideDialog may be called from
 * any thread.
 */
public class WaitingTreeDialog {
    private final Activity activity;
    private final Dialog dialog;

    public WaitingTreeDialog(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // Back does not close it; only hideDialog does.
        dialog.setCancelable(false);
    }

    public void showDialog() {
        dialog.show();
    }

    public void hideDialog() {
        // Dismiss runs on the UI thread. The isShowing check makes repeated hides harmless.
        activity.runOnUiThread(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }
}
