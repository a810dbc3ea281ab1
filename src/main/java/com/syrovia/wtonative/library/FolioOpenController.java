/*
 * Starts FolioActivity from the given activity with an intent that carries only the folio's id
 * under ARG_FOLIO_ID; the singleton holds no state, so one instance serves every caller.
 */
package com.syrovia.wtonative.library;

import android.app.Activity;
import android.content.Intent;

import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens a folio of the library in the reader.
 */
@Singleton
public class FolioOpenController {

    @Inject
    public FolioOpenController() {
    }

    public void openFolio(Activity activity, Folio folio) {
        Intent intent = new Intent(activity, FolioActivity.class);
        intent.putExtra(FolioActivity.ARG_FOLIO_ID, folio.getId());
        activity.startActivity(intent);
    }
}
