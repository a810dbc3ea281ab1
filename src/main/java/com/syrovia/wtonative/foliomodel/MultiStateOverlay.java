package com.syrovia.wtonative.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An overlay that shows one of its states at a time. The states are kept by id in the order of
 * the Folio.xml.
 */
public class MultiStateOverlay extends Overlay {
    public final Map<String, State> states = new LinkedHashMap<String, State>();
    /** Id of the state shown first; null means the first state. */
    public String initialState;
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;
    /** Milliseconds between states when the states play as a slideshow. */
    public int slideDelay = 1000;
    public boolean loop;

    public MultiStateOverlay(String id) {
        super(id);
    }

    public static class State {
        public final String id;
        public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
        public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

        public State(String id) {
            this.id = id;
        }
    }
}
