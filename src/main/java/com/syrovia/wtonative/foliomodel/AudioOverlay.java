/*
 * Holds the data for an audio overlay as FolioXmlReader reads it: the sound uri, the auto-start
 * settings and lists of play and pause images for each orientation. A list stays empty when the
 * Folio.xml gives no images for it.
 */
package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AudioOverlay extends Overlay {
    public Uri uri;
    public boolean autoStart;
    /** Milliseconds; 0 or less starts without a delay. */
    public int autoStartDelay;
    public boolean continuePlayingInBackground;
    public final List<Asset> portraitPlayAssets = new ArrayList<Asset>();
    public final List<Asset> portraitPauseAssets = new ArrayList<Asset>();
    public final List<Asset> landscapePlayAssets = new ArrayList<Asset>();
    public final List<Asset> landscapePauseAssets = new ArrayList<Asset>();

    public AudioOverlay(String id) {
        super(id);
    }
}
