/*
 * Takes a user name and password in an AlertDialog and signs in through a handler from
 * AuthenticationHandlerFactory. It shows a progress dialog while the sign-in runs and an inline
 * error for empty fields, no network, a refusal or a failure. Dependencies come from init, or from
 * the application graph in onCreate when the framework re-creates the fragment without init. The
 * sign-in button's listener is installed when the dialog is shown, in place of the default one
 * that would close it. Each handler callback first dismisses the progress dialog and acts only if
 * the fragment is still added.
 */
package com.syrovia.wtonative.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.utils.ExternalIntentHandler;
import com.syrovia.wtonative.utils.NetworkUtils;

import dagger.ObjectGraph;

/**
 * The sign-in dialog: user name and password, with links to create an account and to recover a
 * password where the settings name their pages. The dialog stays open until the sign-in succeeds.
 */
public class AuthenticationFragment extends DialogFragment {

    /**
     * Set by init, which the creator calls before the fragment is shown, or filled from the graph
     * in onCreate.
     */
    private LibraryModel _libraryModel;
    private AuthenticationHandlerFactory _authenticationHandlerFactory;
    private AuthProgressDialogFactory _authProgressDialogFactory;
    private NetworkUtils _networkUtils;
    private SettingsService _settingsService;
    private ExternalIntentHandler _externalIntentHandler;

    private EditText _userName;
    private EditText _password;
    private TextView _error;
    /**
     * Set only while a sign-in runs; hideProgress dismisses it and clears it.
     */
    private ProgressDialog _progressDialog;

    /**
     * The framework needs this empty public constructor to re-create the fragment, which then gets
     * its dependencies in onCreate.
     */
    public AuthenticationFragment() {
    }

    public void init(LibraryModel libraryModel, AuthenticationHandlerFactory authenticationHandlerFactory,
            AuthProgressDialogFactory authProgressDialogFactory, NetworkUtils networkUtils,
            SettingsService settingsService, ExternalIntentHandler externalIntentHandler) {
        _libraryModel = libraryModel;
        _authenticationHandlerFactory = authenticationHandlerFactory;
        _authProgressDialogFactory = authProgressDialogFactory;
        _networkUtils = networkUtils;
        _settingsService = settingsService;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Testing one field is enough because init sets all six together.
        if (_settingsService == null) {
            // Re-created by the framework (after a rotation, say) without init.
            ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
            init(graph.get(LibraryModel.class), graph.get(AuthenticationHandlerFactory.class),
                    graph.get(AuthProgressDialogFactory.class), graph.get(NetworkUtils.class),
                    graph.get(SettingsService.class), graph.get(ExternalIntentHandler.class));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root, because the AlertDialog supplies the view's container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.auth_dialog, null);
        _userName = (EditText) view.findViewById(R.id.auth_user_name);
        _password = (EditText) view.findViewById(R.id.auth_password);
        _error = (TextView) view.findViewById(R.id.auth_error);
        setUpLink((TextView) view.findViewById(R.id.auth_create_account), SettingsService.CREATE_ACCOUNT_URL);
        // A link whose setting is empty is hidden.
        setUpLink((TextView) view.findViewById(R.id.auth_forgot_password), SettingsService.FORGOT_PASSWORD_URL);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.auth_title)
                .setView(view)
                .setPositiveButton(R.string.auth_sign_in, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Set on show, so that a refused sign-in leaves the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown. This listener
                // replaces the default click handling, which would have closed the dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        signIn();
                    }
                });
            }
        });
        return dialog;
    }

    private void setUpLink(TextView link, String settingKey) {
        final String url = _settingsService.getString(settingKey);
        // A missing or empty setting hides the link rather than leaving one that opens nothing.
        if (TextUtils.isEmpty(url)) {
            link.setVisibility(View.GONE);
            return;
        }
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is read at click time, so a re-created activity is used.
                _externalIntentHandler.openUrl(getActivity(), url);
            }
        });
    }

    private void signIn() {
        // The user name is trimmed and the password is kept as typed, so spaces count in a
        // password but not around a name.
        String userName = _userName.getText().toString().trim();
        String password = _password.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            showError(R.string.auth_error_empty);
            return;
        }
        // Checked before the progress dialog is made, so an offline attempt shows only the inline
        // error.
        if (!_networkUtils.isOnline()) {
            showError(R.string.auth_error_offline);
            return;
        }
        // Clears the error from any earlier attempt.
        _error.setVisibility(View.GONE);
        _progressDialog = _authProgressDialogFactory.createProgressDialog(getActivity());
        _progressDialog.show();
        // The callbacks can arrive after the dialog has been closed or the activity has gone;
        // hideProgress decides whether the dialog may still be touched.
        _authenticationHandlerFactory.createAuthenticationHandler().signIn(userName, password,
                new AuthenticationHandler.Listener() {
                    @Override
                    public void onSignedIn() {
                        // On success the dialog closes; on a refusal or an error it stays open
                        // with a message so the user can try again.
                        if (hideProgress()) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onRefused() {
                        if (hideProgress()) {
                            showError(R.string.auth_error_refused);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (hideProgress()) {
                            showError(R.string.auth_error_failed);
                        }
                    }
                });
    }

    /**
     * @return false when the dialog has gone in the meantime
     */
    private boolean hideProgress() {
        // The progress dialog is dismissed even when the fragment is gone, so it does not outlive
        // the sign-in; the null check makes a repeated call do nothing.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
        // isAdded is false once the fragment has left its activity, and then dismiss and showError
        // must not run.
        return isAdded();
    }

    private void showError(int messageId) {
        // The message stays until the next attempt that passes the empty-field and network checks
        // hides it.
        _error.setText(messageId);
        _error.setVisibility(View.VISIBLE);
    }
}
