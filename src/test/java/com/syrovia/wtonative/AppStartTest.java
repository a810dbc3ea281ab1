/*
 * Starts the real MainApplication through Robolectric's manifest handling and checks what startup
 * leaves behind: the static application reference, the injection graph, static injection and the
 * upgrade record. The second test moves two DpsActivity subclasses through resume and pause in
 * overlapping order. It watches both MainApplication's current activity and
 * ActivityLifecycleService's pause signal.
 */
package com.syrovia.wtonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.collection.SignalingArrayList;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.DpsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * DpsActivity is abstract, so the tests need an empty concrete subclass. It is static so that
     * Robolectric can build it without an outer instance.
     */
    public static class PlainActivity extends DpsActivity {
    }

    @Test
    public void appStartsThroughItsManifest() {
        // The cast succeeds only because the manifest names MainApplication as the application
        // class; anything else would throw ClassCastException here.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        assertSame(app, MainApplication.getApplication());
        assertNotNull(app.getApplicationGraph().get(SettingsService.class));
        // Static injection: the list's add signal comes from the injected SignalFactory.
        assertNotNull(new SignalingArrayList<String>().getAddSignal());
        // UpgradeHelper.upgradeViewer() records the version it brought the database to.
        assertEquals(MainApplication.VIEWER_VERSION.toString(),
                app.getSharedPreferences("upgrade", Context.MODE_PRIVATE).getString("viewerVersion", null));
    }

    @Test
    public void currentActivityFollowsResumeAndPause() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        final List<Activity> paused = new ArrayList<Activity>();
        // Registered before any activity is built, so both pauses are captured.
        app.getApplicationGraph().get(ActivityLifecycleService.class).getActivityPausedSignal().add(new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity activity) {
                paused.add(activity);
            }
        });
        // setup() runs create, start, postCreate, resume and visible, so the first activity is
        // current after it.
        ActivityController<PlainActivity> first = Robolectric.buildActivity(PlainActivity.class).setup();
        assertSame(first.get(), MainApplication.getCurrentActivity());

        // The next activity resumes before the first one pauses; the first must not clear it.
        ActivityController<PlainActivity> second = Robolectric.buildActivity(PlainActivity.class).create().start().resume();
        // The first activity's onPause finds the second one current and leaves it, but still
        // reports its own pause.
        first.pause();
        assertSame(second.get(), MainApplication.getCurrentActivity());

        // The second activity is current when it pauses, so it clears the reference to null.
        second.pause();
        assertNull(MainApplication.getCurrentActivity());
        // Both pauses were dispatched even though only one cleared the current activity. Index 1
        // is the second activity because the first paused earlier.
        assertEquals(2, paused.size());
        assertSame(second.get(), paused.get(1));
    }
}
