/*
 * Hosts the library screen: once its fields are injected, it locks the screen to portrait and
 * places one library fragment in the activity frame. The HTML or the native version is chosen by
 * an asset check. A fragment already registered under the library tag is reused instead of being
 * rebuilt. It can also show an authentication dialog fragment, built from the injected services,
 * at most one at a time.
 */
package com.syrovia.wtonative;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.wtonative.auth.AuthProgressDialogFactory;
import com.syrovia.wtonative.auth.AuthenticationFragment;
import com.syrovia.wtonative.auth.AuthenticationHandlerFactory;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.purchasing.PurchasingActivity;
import com.syrovia.wtonative.utils.AssetUtils;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.ExternalIntentHandler;
import com.syrovia.wtonative.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * Main activity that displays the library
 */
public class LibraryActivity extends PurchasingActivity {

    /**
     * The tag lets showAuthentication find a dialog that is already showing.
     */
    public static final String AUTH_DIALOG_TAG = "authDialog";
    /**
     * The fragment manager restores fragments under this tag after the activity is recreated,
     * which is how onCreate finds and reuses them.
     */
    protected static final String LIBRARY_FRAGMENT_TAG = "libraryFragmentTag";

    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AssetUtils _assetUtils;

    public LibraryActivity() {
        // Injection runs in the constructor, so every @Inject field is filled before onCreate.
        // This depends on MainApplication having stored itself, which happens in
        // Application.onCreate, before any activity is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bitmask test is true when the launch intent carries FLAG_ACTIVITY_NEW_TASK; such a
        // launch into an existing task, not as its root, ends this instance.
        if (!isTaskRoot() && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK) {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            // Returning skips layout and fragment setup for the instance that is finishing.
            return;
        }

        _deviceUtils.setRequestedOrientation(this, SupportedOrientations.PORTRAIT_ONLY);

        super.setContentView(R.layout.activity_library);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // A fragment found here was restored by the system, so the HTML-or-native choice is made
        // only when none exists.
        Fragment fragment = getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);

        if (fragment == null) {
            boolean showHtmlLibrary = this.isHTMLLibraryEnabled();

            if (showHtmlLibrary) {
                fragment = new HtmlLibraryFragment();
            } else {
                fragment = new NativeLibraryFragment();
            }
        }

        // Using replace with the same tag keeps exactly one library fragment in the frame.
        transaction.replace(R.id.activity_frame, fragment, LIBRARY_FRAGMENT_TAG);

        transaction.commit();
    }

    public void showAuthentication() {
        // The tag check keeps repeated calls from stacking a second dialog.
        if (getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG) == null) {
            AuthenticationFragment authFragment = new AuthenticationFragment();

            authFragment.init(_libraryModel, _authenticationHandlerFactory, _authProgressDialogFactory, _networkUtils, _settingsService, _externalIntentHandler);

            authFragment.show(getFragmentManager(), LibraryActivity.AUTH_DIALOG_TAG);

            // Running pending transactions right away registers the dialog under its tag now, so a
            // quick second call sees it and returns.
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Native alerts are turned off exactly when the HTML library is in use.
     */
    public boolean shouldDisableNativeAlert() {
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled() {
        // The asset check runs on every call; the result is not cached here.
        return _assetUtils.evaluateLibraryAvailability();
    }
}
