/*
 * Checks Version ordering: a missing part compares as zero, and parts compare as numbers from the
 * first onward. This also holds against the app's MINIMUM_PARSEABLE_FORMAT_VERSION and
 * VIEWER_VERSION constants.
 */
package com.syrovia.wtonative.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovia.wtonative.MainApplication;

import org.junit.Test;

public class VersionTest {

    @Test
    public void missingPartCountsAsZero() {
        assertEquals(0, Version.fromString("1.7").compareTo(new Version(1, 7, 0)));
        assertTrue(new Version(1, 7).compareTo(Version.fromString("1.7.1")) < 0);
        assertTrue(Version.fromString("1.8").compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) > 0);
    }

    @Test
    public void partsCompareAsNumbersInOrder() {
        // 1.10 is above 1.9 because 10 > 9 as numbers, though "10" sorts before "9" as text.
        assertTrue(Version.fromString("1.10").compareTo(new Version(1, 9)) > 0);
        assertTrue(Version.fromString("30.1.0").compareTo(MainApplication.VIEWER_VERSION) < 0);
        assertTrue(new Version(2, 0).compareTo(new Version(1, 99, 99)) > 0);
    }
}
