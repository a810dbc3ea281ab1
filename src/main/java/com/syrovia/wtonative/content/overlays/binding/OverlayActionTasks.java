package com.syrovia.wtonative.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.OpenLinkAction;
import com.syrovia.wtonative.folioview.controller.NavigationController;

import javax.inject.Inject;

/**
 * The tasks that carry out binding actions.
 */
public class OverlayActionTasks {

    /**
     * Opens the link of an OpenLinkAction. A navto link goes to its article; any other link opens
     * outside the viewer, after the reader confirms it when the action asks for that.
     */
    public static class OpenLinkActionTask implements Runnable {

        @Inject NavigationController _navigationController;

        private final Context _context;
        private final OpenLinkAction _action;

        public OpenLinkActionTask(Context context, OpenLinkAction action) {
            _context = context;
            _action = action;
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        public void run() {
            if (_action.uri == null) {
                return;
            }
            if (NavigationController.NAVTO_SCHEME.equalsIgnoreCase(_action.uri.getScheme())) {
                _navigationController.navigateTo(_action.uri);
            } else if (_action.requestNavigationConfirmation) {
                new AlertDialog.Builder(_context)
                        .setMessage(_context.getString(R.string.overlay_open_link_confirm, _action.uri.toString()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openOutside();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                openOutside();
            }
        }

        private void openOutside() {
            Intent intent = new Intent(Intent.ACTION_VIEW, _action.uri);
            if (!(_context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                _context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.OVERLAYS, e, "No activity opens %s", _action.uri);
            }
        }
    }
}
