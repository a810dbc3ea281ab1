package com.syrovia.wtonative.library.preview;

/**
 * The urgency of a preview load. A larger value is more urgent: first by reason, then, within
 * one reason, the earlier generated priority is the more urgent.
 */
public final class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /**
     * Why a preview is loaded, least urgent first.
     */
    public enum LoadReason {
        DISK_PRE_CACHE,
        MEMORY_PRE_CACHE,
        DISPLAY
    }

    /**
     * Hands out priorities for one reason, each one less urgent than the one before, so a
     * prefetcher's requests run in the order it makes them.
     */
    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;
        private int _next = 0;

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public synchronized PreviewLoadPriority next() {
            return new PreviewLoadPriority(_reason, _next++);
        }
    }

    public final LoadReason reason;
    public final int order;

    public PreviewLoadPriority(LoadReason reason, int order) {
        this.reason = reason;
        this.order = order;
    }

    @Override
    public int compareTo(PreviewLoadPriority other) {
        if (reason != other.reason) {
            return reason.compareTo(other.reason);
        }
        return order < other.order ? 1 : (order > other.order ? -1 : 0);
    }

    @Override
    public String toString() {
        return reason + "#" + order;
    }
}
