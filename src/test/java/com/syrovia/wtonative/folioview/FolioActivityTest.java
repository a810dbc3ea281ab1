/*
 * Drives FolioActivity under Robolectric on a 400 by 800 dp portrait screen, opening folios
 * written to temporary folders and checking how it loads, shows, navigates, persists and leaves
 * them. The folio helper writes a top-level Folio.xml and one article file per id, each a tall
 * page with an audio overlay over its top, so touches can land on the overlay or beside it. Tests
 * open the activity with an intent naming a folio folder or a library id, then read state back
 * through the folio view model's current folio. Results that arrive later are awaited with
 * waitFor, which idles the main looper between real sleeps.
 */
package com.syrovia.wtonative.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.content.overlays.binding.OverlayActionTasks;
import com.syrovia.wtonative.foliomodel.OpenLinkAction;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.folioview.controller.NavigationController;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.folioview.view.FolioDrawerLayout;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.utils.ModificationKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port")
public class FolioActivityTest {
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Resolves an instance of the type from the application's object graph; the tests read the
     * view model, library and navigation state through it.
     */
    private static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /**
     * Writes text as UTF-8, creating parent folders first, so article files can go into subfolders
     * named by article id.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * A folio with one article a1..aN, each one tile with an audio overlay over its top 500 pixels;
     * an article named "bad" has a broken Folio.xml.
     */
    private File folio(String id, String orientations, String... articles) throws IOException {
        // newFolder fails when the name already exists, so each folio in a test needs its own id.
        File dir = _tmp.newFolder(id);
        // The orientations string goes into the attribute as given, for example 'portrait
        // landscape'.
        StringBuilder xml = new StringBuilder("<folio id='" + id + "' orientations='" + orientations + "'>");
        for (String article : articles) {
            xml.append("<article id='").append(article).append("'/>");
            // The bad article stops after the portrait tag, so its parse fails; every other
            // article gets a 400 by 1600 page with the audio overlay covering rows 0 to 500.
            write(new File(dir, article + "/Folio.xml"), article.equals("bad") ? "<article id='bad'><portrait>"
                    : "<article id='" + article + "'><portrait><tile><content uri='p.png' width='400' height='1600'/>"
                    + "<audio id='s' portraitBounds='0,0,400,500' uri='s.mp3'/></tile></portrait></article>");
        }
        write(new File(dir, "Folio.xml"), xml.append("</folio>").toString());
        return dir;
    }

    /**
     * Opens by folder: the extra carries the folder's absolute path.
     */
    private static Intent dirIntent(File dir) {
        return new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_DIR, dir.getAbsolutePath());
    }

    private static ActivityController<FolioActivity> open(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out before the test touches them.
        return Robolectric.buildActivity(FolioActivity.class, intent).setup();
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms of real time, about five
     * seconds in all, so work on other threads can finish and post back; the final check asserts,
     * so a timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static android.view.View content(FolioActivity activity) {
        // The activity's root view, the first child of the platform content frame.
        return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Folio current() {
        return get(FolioViewModel.class).getCurrentFolio();
    }

    /**
     * A tap when fromX equals toX, otherwise a swipe with one move at the midpoint; events are 100
     * ms apart, and the 400 ms idle at the end runs what the gesture posted. For example touch(a,
     * 350, 50, 700) goes down at x 350, moves through 200 and lifts at 50.
     */
    private static void touch(FolioActivity activity, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void opensByIdFromTheLibraryAndByDirectory() throws Exception {
        File dir = folio("lib", "portrait landscape", "a1");
        Folio folio;
        FileInputStream in = new FileInputStream(new File(dir, "Folio.xml"));
        try {
            folio = get(FolioXmlReader.class).readTopLevelFolioXml(in, Uri.fromFile(dir));
        } finally {
            in.close();
        }
        // setViewable needs the folio's own modification key, which is read from the private field
        // by reflection.
        Field key = ContentImpl.class.getDeclaredField("modificationKey");
        key.setAccessible(true);
        folio.setViewable((ModificationKey) key.get(folio), true);
        get(LibraryModel.class).getFolios().put("lib", folio);

        // Opening by id looks the folio up in the library model, so that very instance becomes
        // current.
        FolioActivity byId = open(new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_ID, "lib")).get();
        assertFalse(byId.isFinishing());
        assertSame(folio, current());
        assertTrue(content(byId) instanceof FolioDrawerLayout);

        // Opening by folder parses a new folio, so only its id can be compared.
        FolioActivity byDir = open(dirIntent(folio("dir", "portrait", "a1"))).get();
        assertFalse(byDir.isFinishing());
        assertEquals("dir", current().getId());

        // An unknown id finishes the activity during create, so no later lifecycle steps are run.
        assertTrue(Robolectric.buildActivity(FolioActivity.class, new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_ID, "unknown")).create().get().isFinishing());
    }

    @Test
    public void aTapTogglesTheHudWhichHidesOnItsTimerAndASwipeTurnsTheArticle() throws Exception {
        FolioActivity activity = open(dirIntent(folio("hud", "portrait", "a1", "a2"))).get();
        // The swipe below turns to article 1, so its file has to be loaded first.
        waitFor(() -> current().getArticles().get(1).isArticleManifestLoaded());
        // A further 400 ms lets anything posted after loading settle before the HUD is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.getActionBar().isShowing());

        // y 250 falls inside the audio overlay's band at the top of the page, so the overlay takes
        // the tap; y 700 lies below it on the bare page and toggles the HUD.
        touch(activity, 200, 200, 250);
        assertFalse("the audio overlay takes the tap", activity.getActionBar().isShowing());
        touch(activity, 200, 200, 700);
        assertTrue(activity.getActionBar().isShowing());
        // Six seconds of clock is longer than the HUD's hide timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(activity.getActionBar().isShowing());

        // A leftward swipe from 350 to 50 turns forward from article 0 to article 1.
        touch(activity, 350, 50, 700);
        assertEquals(1, current().getScrollPosition().getFocusIndex());
        assertFalse("a swipe is no tap", activity.getActionBar().isShowing());
    }

    @Test
    public void tocButtonAndMenuKeyToggleTheDrawerWhoseItemsGoToTheirArticle() throws Exception {
        FolioActivity activity = open(dirIntent(folio("toc", "portrait", "a1", "a2", "a3"))).get();
        FolioDrawerLayout drawer = (FolioDrawerLayout) content(activity);

        // The toc button opens the drawer; the menu key then toggles it closed and open again.
        shadowOf(activity).clickMenuItem(R.id.toc_button);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        // The drawer's second child is the table-of-contents list; position 2 is the third
        // article, a3.
        android.widget.ListView toc = (android.widget.ListView) drawer.getChildAt(1);
        toc.performItemClick(null, 2, 2);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(2, current().getScrollPosition().getFocusIndex());
    }

    @Test
    public void aNavtoLinkSavesThePositionAndBackReturnsToItThenHides() throws Exception {
        FolioActivity activity = open(dirIntent(folio("nav", "portrait", "a1", "a2", "a3"))).get();
        RoboMenu menu = new RoboMenu(activity);
        // Menu items are built into a RoboMenu by hand so their visibility can be read.
        activity.onCreateOptionsMenu(menu);
        MenuItem back = menu.findItem(R.id.back_button);
        assertFalse(back.isVisible());
        // This activity's menu has no about item.
        assertNull(menu.findItem(R.id.menu_about));

        // A navto link names an article id, and a3 is index 2; following it saves position 0 and
        // shows the back item.
        new OverlayActionTasks.OpenLinkActionTask(activity, new OpenLinkAction(Uri.parse("navto://a3"), false)).run();
        assertEquals(2, current().getScrollPosition().getFocusIndex());
        assertTrue(back.isVisible());
        // navigateTo returns false for an id that no article has.
        assertFalse("an unknown article is no link", get(NavigationController.class).navigateTo(Uri.parse("navto://none")));

        shadowOf(activity).clickMenuItem(R.id.back_button);
        // Back returns to the saved index 0 and hides itself again.
        assertEquals(0, current().getScrollPosition().getFocusIndex());
        assertFalse(back.isVisible());
    }

    @Test
    public void homeGoesToTheLibrary() throws Exception {
        FolioActivity activity = open(dirIntent(folio("home", "portrait", "a1"))).get();
        // Home starts the library activity and finishes this one.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aParseErrorShowsTheToastAndFinishes() throws Exception {
        // One article's file is broken, and the failure only comes after the activity is up, so
        // the test waits for it to finish.
        FolioActivity activity = open(dirIntent(folio("err", "portrait", "a1", "bad"))).get();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.toast_invalid_articles_error), ShadowToast.getTextOfLatestToast());

        // A malformed top-level Folio.xml finishes it in onCreate, which skips onStart and onResume.
        File bad = _tmp.newFolder("bad");
        write(new File(bad, "Folio.xml"), "<folio id='f1'><article id='a1'>");
        assertTrue(Robolectric.buildActivity(FolioActivity.class, dirIntent(bad)).create().get().isFinishing());
    }

    @Test
    public void onPausePersistsTheFolioWithItsReadingPosition() throws Exception {
        ActivityController<FolioActivity> controller = open(dirIntent(folio("persist", "portrait", "a1", "a2")));
        Folio folio = current();
        FolioDrawerLayout drawer = (FolioDrawerLayout) content(controller.get());
        ((android.widget.ListView) drawer.getChildAt(1)).performItemClick(null, 1, 1);
        // Pausing triggers the save; the row is polled because the write may land after pause
        // returns.
        controller.pause();
        waitFor(() -> {
            // The saved row is looked up by the folio's local storage id and must carry focus
            // index 1, set by the toc click.
            Folio row = Folio.getDao().queryForId(folio.getLocalStorageId());
            return row != null && row.getScrollPosition().getFocusIndex() == 1;
        });
    }

    @Test
    public void aNewIntentForAnotherFolioRecreatesTheActivity() throws Exception {
        ActivityController<FolioActivity> controller = open(dirIntent(folio("first", "portrait", "a1")));
        FolioActivity first = controller.get();
        // newFolder('first') created this same path, so the intent names the folio that is already
        // open.
        controller.newIntent(dirIntent(new File(_tmp.getRoot(), "first")));
        assertSame("the same folio is ignored", first, controller.get());

        File second = folio("second", "portrait", "a1");
        // A different folder makes the activity recreate itself, and idling lets the recreation
        // run.
        controller.newIntent(dirIntent(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
        // Robolectric recreates with the controller's first intent; a device uses the one set here.
        assertEquals(second.getAbsolutePath(), first.getIntent().getStringExtra(FolioActivity.ARG_FOLIO_DIR));
    }

    @Test
    public void aPortraitOnlyFolioRequestsPortraitAndWaitsForTheRotation() throws Exception {
        FolioActivity activity = open(dirIntent(folio("port", "portrait", "a1"))).get();
        // A portrait-only folio sets the requested orientation to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Qualifiers set now apply to activities built afterwards, so the next one opens in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        FolioActivity rotating = open(dirIntent(folio("port2", "portrait", "a1"))).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rotating.getRequestedOrientation());
        // The drawer layout is not in place yet, because the activity waits for the turn to
        // portrait before building its views.
        assertFalse(content(rotating) instanceof FolioDrawerLayout);
    }
}
