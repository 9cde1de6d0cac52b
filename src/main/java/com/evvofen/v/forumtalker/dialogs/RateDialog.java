/*
 * Shows a yes/no prompt asking to rate the app and records in the default shared preferences that
 * it was answered, opening the store listing for this package on yes. The fragment is itself the
 * click listener for both buttons.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.evvofen.v.forumtalker.R;

/**
 * Asks to rate the app. Either answer is stored under IS_VOTED, so the dialog is not shown again.
 */
public class RateDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.rate_app)
                .setPositiveButton(R.string.yes, this)
                .setNegativeButton(R.string.no, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Written before the button check so that either answer sets IS_VOTED; apply() stores it
        // without blocking the click.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("IS_VOTED", true).apply();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
        }
    }
}
