/*
 * Application subclass that exposes static access to the application context, the application
 * itself and the activity most recently recorded as current. In onCreate it builds a Dagger object
 * graph from the modules that getModules returns and injects static fields. It then runs the
 * viewer upgrade, all before any activity starts. Activities such as LibraryActivity inject
 * themselves from that graph through getApplication.
 */
package com.syrovia.wtonative;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.persistence.UpgradeHelper;
import com.syrovia.wtonative.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {
    public static final Version VIEWER_VERSION = new Version(30, 3, 0);

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    /**
     * Set in onCreate; until then getAppContext, and therefore getResourceString, have no context.
     */
    private static Context _context;
    /**
     * Holds whatever activity was last passed to setCurrentActivity until it is replaced.
     */
    private static Activity _currentActivity;
    private static MainApplication _application;
    private ObjectGraph _graph;

    public MainApplication() {
        super();
    }

    @Override
    public void onCreate() {
        // Both static references are set before init, so code run during graph creation and the
        // upgrade can already use getAppContext and getApplication.
        _context = getApplicationContext();
        _application = this;
        this.init();
        super.onCreate();
    }

    protected void init() {
        // getModules is the overridable hook for the module list; the graph is built once here and
        // kept for the application's lifetime.
        _graph = ObjectGraph.create(getModules().toArray());

        // Dagger fills the static fields of classes that the modules list for static injection.
        _graph.injectStatics();

        // Run the viewer upgrade operations on startup.
        UpgradeHelper upgradeHelper = getApplicationGraph().get(UpgradeHelper.class);
        // The upgrade runs synchronously on the main thread during startup, so it finishes before
        // the first activity is created.
        upgradeHelper.upgradeViewer();
    }

    protected List<Object> getModules() {
        return Arrays.<Object>asList(
                new ApplicationModule(this)
        );
    }

    protected void setStrictMode() {
        // With a null manufacturer no policy is set at all; in the other cases violations are only
        // logged.
        if (Build.MANUFACTURER != null) {
            if (Build.MANUFACTURER.equals("Amazon")) {
                // Amazon devices only detect network access on the thread.
                StrictMode.setThreadPolicy(
                        new StrictMode.ThreadPolicy.Builder()
                                .detectNetwork()
                                .penaltyLog()
                                .build());
            } else {
                StrictMode.setThreadPolicy(
                        new StrictMode.ThreadPolicy.Builder()
                                .detectAll()
                                .penaltyLog().build());
            }

            // The VM policy applies after either thread policy.
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog().build());
        }
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);

        _currentActivity = activity;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    public static String getResourceString(int resId) {
        // Valid only after onCreate has set the context.
        return getAppContext().getResources().getString(resId);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }
}
