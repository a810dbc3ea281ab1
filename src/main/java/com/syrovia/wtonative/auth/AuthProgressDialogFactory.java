/*
 * Builds the progress dialog for a sign-in: it shows the sign-in message, has no progress scale
 * and cannot be cancelled. The caller shows it and dismisses it when the sign-in ends.
 */
package com.syrovia.wtonative.auth;

import android.app.ProgressDialog;
import android.content.Context;

import com.syrovia.wtonative.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the dialog shown while a sign-in runs.
 */
@Singleton
public class AuthProgressDialogFactory {

    @Inject
    public AuthProgressDialogFactory() {
    }

    public ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.auth_progress));
        dialog.setIndeterminate(true);
        // Not cancelable, so Back cannot hide it while the sign-in is still running.
        dialog.setCancelable(false);
        return dialog;
    }
}
