/*
 * Exercises the JavaScript bridge end to end. A JsApiMediator is given a WebView whose loadUrl
 * only records each URL in _urls, and the test feeds it page messages through out(). It then uses
 * waitForUrl to find the javascript: message the native side sends back. The steps run in one
 * order on one library screen: bridge setup, the initialize message, library and device updates, a
 * dialog, the sign-in dialog, and then a stub server session for sign-in and transactions. The
 * sign-in step needs the dialog that displaySignIn opened earlier, found by its tag.
 */
package com.syrovia.wtonative.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.HtmlLibraryFragment;
import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.NativeLibraryTest;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.WebViewActivity;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.model.LibraryViewModel;
import com.syrovia.wtonative.library.operation.OperationManager;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Copy-on-write, so waitForUrl can iterate a snapshot while loadUrl keeps appending without a
     * ConcurrentModificationException.
     */
    private final List<String> _urls = new CopyOnWriteArrayList<String>();

    @After
    public void closeDatabase() {
        // Releasing the OrmLite helper and clearing the DAO cache after the test keeps this test's
        // database and DAOs out of the next test in the same JVM.
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
    }

    /** The first message sent to the page that holds all the parts ("!" before a part: lacks it). */
    private String waitForUrl(String... parts) throws InterruptedException {
        // Polls at most 100 rounds of idling the main looper plus a 50 ms sleep, about five
        // seconds, before failing with every URL seen.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans in arrival order and returns the first match, so an older matching message
            // wins over a newer one; tests clear _urls when only later messages may count.
            for (String url : _urls) {
                boolean all = true;
                for (String part : parts) {
                    // For example, parts ("\"id\":\"spring\"", "!\"isViewable\":true") match a URL
                    // that contains the spring id but not isViewable true.
                    all &= part.startsWith("!") ? !url.contains(part.substring(1)) : url.contains(part);
                }
                if (all) {
                    return url;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message with " + Arrays.toString(parts) + " in " + _urls);
    }

    /**
     * Wraps one call action in a LibraryAPIActions event; path and data are inserted as given,
     * without escaping, so data must already be JSON text.
     */
    private static String action(String path, String data) {
        return "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\"" + path
                + "\",\"data\":" + data + "}]}}";
    }

    @Test
    public void bridgeEventsAndOneActionPerService() throws Exception {
        MainApplication app = MainApplication.getApplication();
        NativeLibraryTest.pointConfigurationAt("http://127.0.0.1:1/config");
        ActivityController<LibraryActivity> libraryScreen = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity activity = libraryScreen.get();
        // Nothing is really loaded: every message the mediator sends to the page lands in _urls
        // for waitForUrl.
        JsApiMediator mediator = new JsApiMediator(new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                _urls.add(url);
            }
        });

        // Names the page-side bridge object; the initialize message checked below is a call on
        // window.bridge.input.
        mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.bridge\"}}");
        // This message arrives as a JSON array of events, not a single event.
        mediator.out("[{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.1\",\"id\":\"lib\"}}]");
        String init = waitForUrl("'_initialize')");
        assertTrue(init.startsWith("javascript:window.bridge.input(["));
        // The initialize message must name each of these five services by path.
        for (String service : new String[] { "authenticationService", "deviceService", "dialogService",
                "libraryService", "transactionService" }) {
            assertTrue(service, init.contains("\"path\":\"" + service + "\""));
        }
        assertTrue(init.contains("\"isPurchasingEnabled\":false"));

        // library: a changed folio list is sent as an update
        LibraryModel library = app.getApplicationGraph().get(LibraryModel.class);
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "added";
        descriptor.isFree = true;
        // Adds a free folio, and updateDisplayableFolios then pushes the changed list, so a
        // libraryService _update carrying the new id is expected.
        library.addFolios(NativeLibraryTest.ownKey(library), Collections.singletonList(new Folio(descriptor)));
        app.getApplicationGraph().get(LibraryViewModel.class).updateDisplayableFolios();
        waitForUrl("\"id\":\"added\"", "\"path\":\"libraryService\"", "'_update')");

        // device: a network change is sent as an update
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForUrl("\"isOnline\":true", "\"path\":\"deviceService\"", "'_update')");

        // dialog: open shows the url in WebViewActivity
        mediator.out(action("dialogService", "{\"method\":\"open\",\"url\":\"http://example.test/page\"}"));
        // The dialog open call starts WebViewActivity, which the shadow records instead of
        // launching.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The web view is taken as the first child of the content view, and it must show the
        // requested URL.
        WebView webView = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://example.test/page", shadowOf(webView).getLastLoadedUrl());
        // A new intent with another url reuses the same activity, which loads that URL into the
        // same web view.
        web.newIntent(new Intent(activity, WebViewActivity.class).putExtra("url", "http://example.test/next"));
        assertEquals("http://example.test/next", shadowOf(webView).getLastLoadedUrl());
        web.pause();
        // Pausing the web screen and pausing then resuming the library screen brings the library
        // back to the front before the next call reaches it.
        libraryScreen.pause().resume();

        // authentication: displaySignIn shows the sign-in dialog while signed out
        mediator.out(action("authenticationService", "{\"method\":\"displaySignIn\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // While signed out, displaySignIn must add the sign-in dialog fragment under
        // LibraryActivity.AUTH_DIALOG_TAG.
        assertNotNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));

        // The HTML library updates the library when it opens, and again after a sign-in.
        StubServer server = StubServer.start(new File("stubs/folios"), 0);
        try {
            NativeLibraryTest.pointConfigurationAt("http://127.0.0.1:" + server.getPort() + "/config");
            // commitNow applies the fragment replace at once, so the HTML library opens and asks
            // for the library before waiting begins.
            activity.getFragmentManager().beginTransaction().replace(R.id.activity_frame, new HtmlLibraryFragment()).commitNow();
            waitForUrl("\"id\":\"summer\"", "\"path\":\"libraryService\"");
            // Cleared so that the next wait matches only messages sent after the sign-in.
            _urls.clear();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                    .findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG)).getDialog();
            ((EditText) dialog.findViewById(R.id.auth_user_name)).setText("reader");
            ((EditText) dialog.findViewById(R.id.auth_password)).setText("sample-reader");
            // Sign-in is done by filling the dialog fields and clicking its positive button;
            // afterwards the summer folio must show a purchase entitlement.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForUrl("\"id\":\"summer\"", "\"entitlementType\":\"purchase\"", "\"path\":\"libraryService\"");

            // transactions: the page downloads, views and archives a folio, and hears of each change
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Mounted storage plus registered file-system stats for both folios folders let the
            // download see storage it can write to.
            for (File dir : new File[] {activity.getExternalFilesDir(null), activity.getExternalCacheDir()}) {
                ShadowStatFs.registerStats(new File(dir, "folios"), 100000, 100000, 100000);
            }
            mediator.out(action("transactionService", "{\"method\":\"download\",\"id\":\"spring\"}"));
            // The page is told first that the folio is downloading, then that it is viewable.
            waitForUrl("\"id\":\"spring\"", "\"isDownloading\":true");
            waitForUrl("\"isViewable\":true");
            mediator.out(action("transactionService", "{\"method\":\"view\",\"id\":\"spring\"}"));
            // The view call starts FolioActivity with the folio id in ARG_FOLIO_ID.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(FolioActivity.class.getName(), view.getComponent().getClassName());
            assertEquals("spring", view.getStringExtra(FolioActivity.ARG_FOLIO_ID));
            // Cleared so the archive check below cannot match the earlier viewable message.
            _urls.clear();
            mediator.out(action("transactionService", "{\"method\":\"archive\",\"id\":\"spring\"}"));
            // Needs a spring message that no longer says isViewable true.
            waitForUrl("\"id\":\"spring\"", "!\"isViewable\":true");
            // an unknown folio is logged and changes nothing
            mediator.out(action("transactionService", "{\"method\":\"download\",\"id\":\"nowhere\"}"));
            // A download for an id the library lacks must start no operation and only log "No
            // folio nowhere".
            assertTrue(app.getApplicationGraph().get(OperationManager.class).getCurrentOperations().isEmpty());
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("No folio nowhere")));
        } finally {
            // The stub server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
