/*
 * Drives LibraryActivity against the running app's object graph to check the folio grid, its cover
 * actions, and signing in and out. setUp adds three folios to the LibraryModel: an older free one,
 * a newer free one that is viewable and installed, and one that is not free. The grid is expected
 * to list two of them. Because updates finish off the main thread, the tests poll by sleeping 50
 * ms and idling the main looper, up to 100 passes. The sign-in test starts a StubServer and points
 * the configuration at it. tearDown stops that server and drops ORMLite's helper and DAO cache.
 */
package com.syrovia.wtonative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.NativeLibraryFragment.FolioAction;
import com.syrovia.wtonative.auth.AuthenticationFragment;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.FolioDownload;
import com.syrovia.wtonative.library.operation.LibraryUpdate;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationManager;
import com.syrovia.wtonative.library.operation.SignOut;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.ModificationKey;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    /**
     * Taken once per test instance from the running application, so setUp, the activity and the
     * assertions all query the same graph.
     */
    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();
    private StubServer _server;
    private Folio _older;
    private Folio _newer;

    /**
     * Reads the private modificationKey of ContentImpl by reflection; the library and the folios
     * each hand it to their own mutating calls.
     */
    public static ModificationKey ownKey(ContentImpl content) throws Exception {
        Field field = ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        return (ModificationKey) field.get(content);
    }

    /**
     * Each folio is at server version 1. The date strings give the grid's newest-first order:
     * newer, then unbuyable, then older.
     */
    private static Folio folio(String id, String date, boolean free) throws Exception {
        FolioDescriptor d = new FolioDescriptor();
        d.id = id;
        d.magazineTitle = "Title " + id;
        d.isFree = free;
        d.currentServerVersion = 1;
        d.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        return new Folio(d);
    }

    @Before
    public void setUp() throws Exception {
        // No library update reaches a server unless a test starts one.
        pointConfigurationAt("http://127.0.0.1:1/config");
        LibraryModel library = _graph.get(LibraryModel.class);
        _older = folio("older", "2026-01-01", true);
        _newer = folio("newer", "2026-03-01", true);
        // newer differs from older only in being viewable and installed at its server version 1.
        // The test expects newer's cover to offer VIEW and ARCHIVE, and older's only DOWNLOAD.
        _newer.setViewable(ownKey(_newer), true);
        _newer.setInstalledVersion(ownKey(_newer), 1);
        library.addFolios(ownKey(library), Arrays.asList(_older, _newer, folio("unbuyable", "2026-02-01", false)));
    }

    /** Points the app's configuration service (and so every endpoint) at the url. */
    @SuppressWarnings("unchecked")
    public static void pointConfigurationAt(String url) throws Exception {
        // The private map is changed in place, so the url holds for later reads until the next
        // call replaces it. Every setUp resets it.
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        ((Map<String, Object>) field.get(MainApplication.getApplication().getApplicationGraph()
                .get(SettingsService.class))).put(SettingsService.CONFIG_ORIGIN, url);
    }

    @After
    public void tearDown() {
        if (_server != null) {
            _server.stop();
        }
        // Releasing the helper and clearing the DAO cache keeps the next test from reusing this
        // test's database objects.
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
    }

    /**
     * Waits about 5 seconds at most (100 × 50 ms) for the adapter to hold exactly count items.
     * Idling lets posted adapter updates run. It then asserts the count, so a timeout fails here.
     */
    private static GridView shownGrid(LibraryActivity activity, int count) throws InterruptedException {
        GridView grid = (GridView) activity.findViewById(R.id.library_grid);
        for (int i = 0; i < 100 && grid.getAdapter().getCount() != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, grid.getAdapter().getCount());
        return grid;
    }

    /**
     * Each action button's tag is its FolioAction. Reading them in child order gives both which
     * actions a cover offers and their order.
     */
    private static List<FolioAction> actionsOf(View cover) {
        ViewGroup actions = (ViewGroup) cover.findViewById(R.id.cover_actions);
        List<FolioAction> result = new ArrayList<FolioAction>();
        for (int i = 0; i < actions.getChildCount(); i++) {
            result.add((FolioAction) actions.getChildAt(i).getTag());
        }
        return result;
    }

    private static void click(View cover, FolioAction action) {
        // findViewWithTag matches the FolioAction by equals. For a cover without that action it
        // returns null and the click throws.
        cover.findViewById(R.id.cover_actions).findViewWithTag(action).performClick();
    }

    /** The folio's state on its cover once the library's operation has ended. */
    private String stateOf(GridView grid, String id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The inner loop runs only while the library has no current state-changing operation,
            // so a state is read between operations. getView with no convertView builds a fresh
            // cover with the current state. The method returns null after about 5 seconds if the
            // folio is never found.
            for (int p = 0; _graph.get(LibraryModel.class).getCurrentStateChangingOperation() == null && p < grid.getAdapter().getCount(); p++) {
                if (((Folio) grid.getAdapter().getItem(p)).getId().equals(id)) {
                    return ((TextView) grid.getAdapter().getView(p, null, grid).findViewById(R.id.cover_state)).getText().toString();
                }
            }
        }
        return null;
    }

    @Test
    public void listsTheViewModelsFoliosWithTheirActionsAndRunsThem() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        GridView grid = shownGrid(activity, 2);
        // Covers are built straight from the adapter, not taken from the grid's on-screen
        // children.
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);

        // Newest first; the folio that is neither free nor for sale is not listed.
        assertEquals("Title newer", ((TextView) first.findViewById(R.id.cover_title)).getText().toString());
        // first is the newer folio, which is viewable and installed.
        assertEquals(Arrays.asList(FolioAction.VIEW, FolioAction.ARCHIVE), actionsOf(first));
        assertEquals(Arrays.asList(FolioAction.DOWNLOAD), actionsOf(second));

        click(first, FolioAction.VIEW);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("newer", started.getStringExtra(FolioActivity.ARG_FOLIO_ID));

        final List<Object> operations = new ArrayList<Object>();
        // For each addition to the current operations, records the first added operation and then
        // its owner. Index 0 is the operation and index 1 is the folio it runs for.
        _graph.get(OperationManager.class).getCurrentOperations().getAddSignal().add(new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> added) {
                operations.add(added.get(0));
                operations.add(added.get(0).getOwner());
            }
        });
        // No idling follows the click, so the test expects the add signal to be dispatched during
        // performClick.
        click(second, FolioAction.DOWNLOAD);
        assertTrue(operations.get(0) instanceof FolioDownload);
        assertSame(_older, operations.get(1));
    }

    @Test
    public void signInRefusesAnEmptyFieldAndAcceptsGoodCredentials() throws Exception {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The server is started with port 0, and its port is read back with getPort to build the
        // configuration url.
        _server = StubServer.start(new File("stubs/folios"), 0);
        pointConfigurationAt("http://127.0.0.1:" + _server.getPort() + "/config");
        EntitlementService provider = _graph.get(EntitlementService.class);
        activity.showAuthentication();
        // Idling runs the fragment transaction, so findFragmentByTag can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AuthenticationFragment fragment = (AuthenticationFragment) activity.getFragmentManager()
                .findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.auth_user_name)).setText("reader");

        // Only the user name is filled, so the positive button shows auth_error_empty. The same
        // dialog stays the latest one shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView error = (TextView) dialog.findViewById(R.id.auth_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.auth_error_empty), error.getText().toString());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The create-account link opens its setting's url outside the viewer.
        dialog.findViewById(R.id.auth_create_account).performClick();
        assertEquals(_graph.get(SettingsService.class).getString(SettingsService.CREATE_ACCOUNT_URL),
                shadowOf(activity).getNextStartedActivity().getDataString());

        ((EditText) dialog.findViewById(R.id.auth_password)).setText("sample-reader");
        // With both fields filled, the click signs in against the server. The loop waits about 5
        // seconds at most for the dialog fragment to be removed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(provider.isAuthenticated());
        assertNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));
        assertFalse(dialog.isShowing());
        // The owned folio shows no price; signed out, it shows its price again.
        GridView grid = (GridView) activity.findViewById(R.id.library_grid);
        // stateOf waits for operations to end, so the sign-in's follow-up work settles before the
        // state is read.
        assertEquals(activity.getString(R.string.folio_state_available), stateOf(grid, "summer"));

        // Signing out updates the library once the sign-out has ended.
        final List<Object> operations = new ArrayList<Object>();
        // Records only the first operation of each dispatch. The loop below waits until two have
        // been added.
        _graph.get(OperationManager.class).getCurrentOperations().getAddSignal().add(new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> added) {
                operations.add(added.get(0));
            }
        });
        // While signed in, clicking library_sign_in is expected to start a SignOut, followed by a
        // LibraryUpdate.
        activity.findViewById(R.id.library_sign_in).performClick();
        for (int i = 0; i < 100 && operations.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(provider.isAuthenticated());
        assertTrue(operations.get(0) instanceof SignOut);
        assertTrue(operations.get(1) instanceof LibraryUpdate);
        assertEquals("$1.99", stateOf(grid, "summer"));
    }
}
