package com.syrovia.wtonative.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Looks at what the app ships in its assets.
 */
@Singleton
public class AssetUtils {
    /**
     * The entry page of an HTML library shipped in the assets.
     */
    public static final String LIBRARY_ENTRY_PAGE = "library/index.html";
    public static final String LIBRARY_ENTRY_URL = "file:///android_asset/" + LIBRARY_ENTRY_PAGE;

    private final Context _context;

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    /**
     * @return true when the assets hold an HTML library, that is its entry page.
     */
    public boolean evaluateLibraryAvailability() {
        try {
            InputStream in = _context.getAssets().open(LIBRARY_ENTRY_PAGE);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
