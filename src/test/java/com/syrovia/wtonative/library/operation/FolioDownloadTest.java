/*
 * Tests folio download, update, archive and instant viewing against a stub server. Before each
 * test, setUp copies stubs/folios into a temporary folder and serves that copy. It also points the
 * configuration at the copy, marks the device online and the external storage mounted. Tests edit
 * the copied files to change what the server answers. They get folios by running a library update,
 * create operations through the graph's OperationFactory, and either run them with run or start
 * them on the BackgroundExecutor. The latter path watches progress and work-done signals through
 * latches and queues. Persisted rows are read back through PersistenceManager to check what
 * outlives a download.
 */
package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.setOnline;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.ViewerException;
import com.syrovia.wtonative.ViewerExceptionCode;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.instantviewing.InstantDownloadUtils;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.FolioPart;
import com.syrovia.wtonative.model.ScrollPosition;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.StubServer;

/**
 * Folio downloads, updates and archives against the stand-in server, which serves a copy of the
 * sample folios that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {
    /**
     * A fresh folder for each test, so edits to the served files never leak into another test.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    /**
     * Root of the served copy of the sample folios, which edit and copyCover change.
     */
    private File _data;
    private StubServer _server;

    @Before
    public void setUp() throws IOException {
        // the download manager built at start restores the stored downloads (none) first
        shadowOf(Looper.getMainLooper()).idle();
        _data = _tmp.newFolder("folios");
        // Try-with-resources closes the directory stream that Files.walk keeps open.
        try (Stream<Path> files = Files.walk(new File("stubs/folios").toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = _data.toPath().resolve(new File("stubs/folios").toPath().relativize(from));
                // Files.walk lists each parent before its contents, and copying a directory
                // creates an empty one, so files always have their folder in place. The walk root
                // maps to _data, which already exists and is skipped.
                if (!Files.isDirectory(to)) {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 asks for any free port, so the configuration URL reads the chosen one back from
        // getPort.
        _server = StubServer.start(_data, 0);
        settings().put(SettingsService.CONFIG_ORIGIN, "http://127.0.0.1:" + _server.getPort() + "/config");
        setOnline(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = MainApplication.getAppContext();
        // Both folios folders need registered file-system stats for a download to find storage to
        // write to.
        ShadowStatFs.registerStats(new File(context.getExternalFilesDir(null), "folios"), 100000, 100000, 100000);
        ShadowStatFs.registerStats(new File(context.getExternalCacheDir(), "folios"), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        _server.stop();
        // the helper is kept in a static field, which would carry this test's database into the next
        OpenHelperManager.releaseHelper();
    }

    /**
     * Runs a full library update against the server, then looks the folio up by id in the library
     * model. Calling it again refreshes server data such as the current server version.
     */
    private Folio libraryFolio(String id) throws Exception {
        run(graph().get(OperationFactory.class).createLibraryUpdate());
        return graph().get(LibraryModel.class).getFolios().get(id);
    }

    private FolioDownload download(Folio folio) {
        return graph().get(OperationFactory.class).createFolioDownload(folio);
    }

    /**
     * Replaces every occurrence of from, as UTF-8 text. If from is not in the file, the file stays
     * as it was and nothing fails here.
     */
    private void edit(String path, String from, String to) throws IOException {
        Path file = new File(_data, path).toPath();
        Files.write(file, new String(Files.readAllBytes(file), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    /** A copy of the cover article on the server under another id. */
    private void copyCover(String id) throws IOException {
        // mkdir must succeed, so the id must not exist yet on the server. Only the top level of
        // spring-cover is copied, and the copy's Folio.xml then names the new id instead of
        // spring-cover.
        File article = new File(_data, "spring/" + id);
        assertTrue(article.mkdir());
        for (File file : new File(_data, "spring/spring-cover").listFiles()) {
            Files.copy(file.toPath(), new File(article, file.getName()).toPath());
        }
        edit("spring/" + id + "/Folio.xml", "spring-cover", id);
    }

    private static void await(LinkedBlockingQueue<Object> done) throws InterruptedException {
        // Waits up to ten seconds; a null from poll means work-done never came.
        assertNotNull("work-done was not dispatched", done.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Collects each work-done dispatch. It must be attached before the operation starts, or an
     * early dispatch would be missed.
     */
    private static LinkedBlockingQueue<Object> doneQueue(Operation<FolioDownloadProgress> operation) {
        final LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
        operation.getWorkDoneSignal().add(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                done.add(op);
            }
        });
        return done;
    }

    /** Pauses the download (or cancels it) at the first bytes of a section. */
    private static CountDownLatch stopAtFirstBytes(final FolioDownload download, final boolean cancel) {
        final CountDownLatch stopped = new CountDownLatch(1);
        download.getProgressSignal().add(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                // The latch count makes this act only on the first dispatch that reports bytes. If
                // pause or cancel returns false, the assertion throws before countDown, and the
                // caller's latch wait then times out.
                if (stopped.getCount() > 0 && op.getProgress().getBytesDownloaded() > 0) {
                    assertTrue(cancel ? download.cancel() : download.pause());
                    stopped.countDown();
                }
            }
        });
        return stopped;
    }

    private static ViewerExceptionCode code(Operation<?> operation) {
        // Assumes the operation failed with a ViewerException: a null or other throwable fails
        // here with an exception, not an assertion.
        return ((ViewerException) operation.getThrowable()).getCode();
    }

    private static FolioDownload storedDownload(String id) throws Exception {
        // Null once the download's persisted row has been deleted.
        return graph().get(PersistenceManager.class).getDao(FolioDownload.class).queryForId(id);
    }

    @Test
    public void downloadInstallsTheFolioWithItsFiles() throws Exception {
        // Made right-bound on the server before the library update, so the installed folio must
        // come out right-bound.
        edit("spring/Folio.xml", "rightBinding=\"false\"", "rightBinding=\"true\"");
        Folio folio = libraryFolio("spring");
        FolioDownload download = run(download(folio));

        assertNull(download.getThrowable());
        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled());
        assertTrue(folio.isViewable());
        assertTrue(folio.isInstantViewable());
        for (Section section : folio.getSections().values()) {
            assertTrue(section.isInstalled());
        }
        for (String path : new String[] {"Folio.xml", "spring-cover/page.png", "spring-story/Folio.xml", "spring-story/photo.png"}) {
            // Each installed file must match the served file byte for byte.
            assertArrayEquals(path, Files.readAllBytes(new File(new File(_data, "spring"), path).toPath()),
                    Files.readAllBytes(new File(folio.getRoot(), path).toPath()));
        }
        // Right-bound, with its articles in the order of the same folder opened as a directory.
        Folio directory = OperationTestSupport.readFolio(folio.getRoot());
        assertTrue(folio.isRightBinding());
        for (int i = 0; i < 2; i++) {
            assertEquals(directory.getArticles().get(i).getId(), folio.getArticles().get(i).getId());
        }
        assertEquals(FolioDownloadProgress.State.COMPLETED, download.getProgress().getState());
        assertEquals(folio.getDownloadSize(), download.getProgress().getBytesDownloaded());
        // A completed download leaves no stored row.
        assertNull(storedDownload(download.getId()));
        // Clearing the object cache makes the query read the stored row, not the in-memory folio.
        Folio.getDao().clearObjectCache();
        assertTrue("stored installed", Folio.getDao().queryForId(folio.getLocalStorageId()).isViewable());
    }

    @Test
    public void pausedDownloadKeepsItsRowAndFinishesAfterResume() throws Exception {
        Folio folio = libraryFolio("spring");
        FolioDownload download = download(folio);
        LinkedBlockingQueue<Object> done = doneQueue(download);
        CountDownLatch paused = stopAtFirstBytes(download, false);
        download.start(graph().get(BackgroundExecutor.class));

        assertTrue(paused.await(10, TimeUnit.SECONDS));
        // Gives work already underway time to settle before the paused state is checked.
        Thread.sleep(300);
        assertEquals(OperationState.PAUSED, download.getState());
        // Pausing does not dispatch work-done, and the folio stays uninstalled with its row stored
        // as PAUSED.
        assertTrue(done.isEmpty());
        assertFalse(folio.isInstalled());
        assertEquals(OperationState.PAUSED, storedDownload(download.getId()).getState());

        // resume continues the same operation, which then dispatches work-done and installs every
        // file.
        assertTrue(download.resume());
        await(done);
        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(folio.isInstalled());
        assertTrue(new File(folio.getRoot(), "spring-story/photo.png").isFile());
    }

    @Test
    public void cancelledDownloadResetsTheFolio() throws Exception {
        Folio folio = libraryFolio("spring");
        FolioDownload download = download(folio);
        LinkedBlockingQueue<Object> done = doneQueue(download);
        CountDownLatch cancelled = stopAtFirstBytes(download, true);
        download.start(graph().get(BackgroundExecutor.class));

        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        await(done);
        // A cancel ends with work-done, CANCELLED and no throwable, and also removes the stored
        // row and the folio's installed and viewable state.
        assertEquals(OperationState.CANCELLED, download.getState());
        assertNull(download.getThrowable());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        assertNull(storedDownload(download.getId()));
    }

    @Test
    public void refusedQuotaEntitlementOrNonceFailsWithItsCode() throws Exception {
        // The served quota answer is turned to refusal, so the download fails its verification
        // before installing.
        edit("folios.properties", "quota.allowed=true", "quota.allowed=false");
        Folio spring = libraryFolio("spring");
        FolioDownload download = run(download(spring));
        assertEquals(OperationState.FAILED, download.getState());
        assertEquals(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, code(download));
        // This failure keeps the row, so the same download object can be resumed below.
        assertNotNull("a failure that is not terminal keeps its row", storedDownload(download.getId()));

        // the same download goes on when resumed, and now the nonce is refused
        edit("folios.properties", "quota.allowed=false", "quota.allowed=true");
        // The quota is allowed again, but the completion call is now refused, so the resumed
        // download fails with another code and installs nothing.
        edit("spring/folio.properties", "downloadComplete.accepted=true", "downloadComplete.accepted=false");
        LinkedBlockingQueue<Object> done = doneQueue(download);
        assertTrue(download.resume());
        await(done);
        assertEquals(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, code(download));
        assertFalse(spring.isInstalled());

        // a paid folio without a signed-in owner
        FolioDownload summer = run(download(graph().get(LibraryModel.class).getFolios().get("summer")));
        assertEquals(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, code(summer));
    }

    @Test
    public void failureWithAUserFacingMessageShowsAnAlertOnTheLibrary() throws Exception {
        edit("folios.properties", "quota.allowed=true", "quota.allowed=false");
        Folio spring = libraryFolio("spring");
        // The library screen must exist before the failure so that it can show the alert; idling
        // the main looper then lets the alert appear.
        Robolectric.buildActivity(LibraryActivity.class).setup();
        run(download(spring));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(MainApplication.getResourceString(R.string.error_download_verification_failed),
                shadowOf(alert).getMessage());
    }

    @Test
    public void storedDownloadIsRestoredAtStartAndGoesOn() throws Exception {
        Folio folio = libraryFolio("spring");
        FolioDownload stored = download(folio);
        // An ACTIVE row is stored by hand, and clearing the object cache makes the manager read a
        // new object from the database instead of the cached one.
        stored.setState(OperationState.ACTIVE);
        stored.persist();
        PersistenceManager persistenceManager = graph().get(PersistenceManager.class);
        persistenceManager.getDao(FolioDownload.class).clearObjectCache();

        // Building a manager restores stored rows, so the folio gets a new FolioDownload with the
        // same id, which then installs.
        new StackDownloadManager(MainApplication.getApplication());
        shadowOf(Looper.getMainLooper()).idle();

        Operation<?> restored = folio.getCurrentStateChangingOperation();
        assertTrue(restored instanceof FolioDownload);
        assertNotSame(stored, restored);
        assertEquals(stored.getId(), restored.getId());
        // Polls up to 100 times 100 ms for the restored download to finish.
        for (int i = 0; i < 100 && !folio.isInstalled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(folio.isInstalled());
        assertTrue(new File(folio.getRoot(), "spring-cover/page.png").isFile());
    }

    @Test
    public void restoredPausedDownloadIsCancelledAtOnce() throws Exception {
        Folio folio = libraryFolio("spring");
        FolioDownload stored = download(folio);
        // Stored as PAUSED, the restored download must still be cancellable. Cancelling clears the
        // folio's current operation and its stored row.
        stored.setState(OperationState.PAUSED);
        stored.persist();
        graph().get(PersistenceManager.class).getDao(FolioDownload.class).clearObjectCache();
        new StackDownloadManager(MainApplication.getApplication());
        shadowOf(Looper.getMainLooper()).idle();

        Operation<?> restored = folio.getCurrentStateChangingOperation();
        assertNotSame(stored, restored);
        assertTrue(restored.cancel());
        assertNull(folio.getCurrentStateChangingOperation());
        assertNull(storedDownload(stored.getId()));
    }

    @Test
    public void newDownloadSuspendsTheActiveOneUntilItEnds() throws Exception {
        // Summer is made free so the second download needs no signed-in owner.
        edit("summer/folio.properties", "isFree=false", "isFree=true");
        Folio spring = libraryFolio("spring");
        final FolioDownload first = download(spring);
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch holding = new CountDownLatch(1);
        // This handler runs on every progress dispatch of the first download. It signals holding,
        // then blocks until held is counted down or ten seconds pass, which keeps the first
        // download active while the second starts.
        first.getProgressSignal().add(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                try {
                    // the first download stays active here until the second one has started
                    holding.countDown();
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        LinkedBlockingQueue<Object> firstDone = doneQueue(first);
        first.start(graph().get(BackgroundExecutor.class));
        assertTrue(holding.await(10, TimeUnit.SECONDS));
        FolioDownload second = download(graph().get(LibraryModel.class).getFolios().get("summer"));
        // Records the first download's state at the moment the second one ends, which must be
        // SUSPENDED.
        final OperationState[] firstWhenSecondEnded = new OperationState[1];
        second.getWorkDoneSignal().add(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                firstWhenSecondEnded[0] = first.getState();
            }
        });
        LinkedBlockingQueue<Object> secondDone = doneQueue(second);
        second.start(graph().get(BackgroundExecutor.class));
        // Waits up to 100 times 50 ms for the first download to become SUSPENDED, then lets its
        // handler return.
        for (int i = 0; i < 100 && first.getState() != OperationState.SUSPENDED; i++) {
            Thread.sleep(50);
        }
        held.countDown();

        await(secondDone);
        assertEquals(OperationState.SUSPENDED, firstWhenSecondEnded[0]);
        await(firstDone);
        assertEquals(OperationState.COMPLETED, first.getState());
        assertTrue(spring.isInstalled());
        assertTrue(second.getFolio().isInstalled());
    }

    @Test
    public void updateFetchesOnlyTheChangedSectionsAndDropsTheOnesTheServerDrops() throws Exception {
        // version 1 has a third article, in a section of its own
        copyCover("spring-extra");
        String extraArticle = "<article id=\"spring-extra\" title=\"Extra\"/>";
        edit("spring/Folio.xml", "</folio>", extraArticle + "</folio>");
        Folio folio = libraryFolio("spring");
        run(download(folio));
        Article story = folio.getArticles().get(1);
        // Parsing at focus 0 loads the story's tiles, which have one overlay before the update.
        run(graph().get(OperationFactory.class).createFolioParse(folio, 0));
        assertEquals(1, story.getPortraitTiles().get(0).overlays.size());
        // in version 2 the story changes and gets a link, the third article and its section are
        // gone, a new article comes second; a local change to the cover must survive
        edit("spring/Folio.xml", extraArticle, "");
        copyCover("spring-news");
        edit("spring/Folio.xml", "<article id=\"spring-story\"", "<article id=\"spring-news\"/><article id=\"spring-story\"");
        edit("spring/spring-story/Folio.xml", "<image ", "<hyperlink id=\"l\" uri=\"navto://spring-cover\"/><image ");
        edit("spring/Folio.xml", "<folio id=\"spring\" version=\"1\"", "<folio id=\"spring\" version=\"2\"");
        edit("spring/Folio.xml", "<article id=\"spring-story\" version=\"1\"", "<article id=\"spring-story\" version=\"2\"");
        byte[] newPage = Files.readAllBytes(new File(_data, "spring/spring-story/photo.png").toPath());
        Files.write(new File(_data, "spring/spring-story/page.png").toPath(), newPage);
        byte[] localCover = {1, 2, 3};
        // The cover's version is unchanged, so this local change to its page must survive the
        // update.
        Files.write(new File(folio.getRoot(), "spring-cover/page.png").toPath(), localCover);
        folio.setScrollPosition(new ScrollPosition(1));

        // Refreshing the library makes the folio see server version 2 before the update is
        // created.
        libraryFolio("spring");
        assertEquals(2, folio.getCurrentServerVersion());
        FolioUpdate update = run(graph().get(OperationFactory.class).createFolioUpdate(folio));

        assertNull(update.getThrowable());
        assertEquals(2, folio.getInstalledVersion());
        assertArrayEquals(newPage, Files.readAllBytes(new File(folio.getRoot(), "spring-story/page.png").toPath()));
        assertArrayEquals(localCover, Files.readAllBytes(new File(folio.getRoot(), "spring-cover/page.png").toPath()));
        // The dropped article's folder and its section row must both be gone.
        assertFalse(new File(folio.getRoot(), "spring-extra").exists());
        assertTrue(Section.getDao().queryForEq(FolioPart.ID, "spring-extra").isEmpty());
        // the reader reads the updated story again
        run(graph().get(OperationFactory.class).createFolioParse(folio, 0));
        // The added hyperlink raises the overlay count from one to two.
        assertEquals(2, story.getPortraitTiles().get(0).overlays.size());

        // After an archive and a fresh download, scroll position 1, the story, is expected at
        // focus index 2, because spring-news now sits at index 1.
        run(graph().get(OperationFactory.class).createFolioArchive(folio));
        assertNull(run(download(folio)).getThrowable());
        // the new article is second, and stays so after a restart; reading goes on at the story
        assertEquals(2, folio.getScrollPosition().getFocusIndex());
        Folio.getDao().clearObjectCache();
        // The order is checked on the live folio and on the one read back from the database.
        for (Folio read : new Folio[] {folio, Folio.getDao().queryForId(folio.getLocalStorageId())}) {
            String[] order = {"spring-cover", "spring-news", "spring-story"};
            for (int i = 0; i < order.length; i++) {
                assertEquals(order[i], read.getArticles().get(i).getId());
            }
        }
    }

    @Test
    public void archiveRemovesTheContent() throws Exception {
        Folio folio = libraryFolio("spring");
        run(download(folio));
        FolioArchive archive = run(graph().get(OperationFactory.class).createFolioArchive(folio));

        assertNull(archive.getThrowable());
        assertFalse(folio.isInstalled());
        assertFalse(folio.isViewable());
        assertFalse(folio.getRoot().exists());
        // Archiving removes the installed folder but keeps the same folio object in the library
        // model.
        assertSame(folio, graph().get(LibraryModel.class).getFolios().get("spring"));
    }

    @Test
    public void instantViewingFetchesAnArticlesAssetsAndCountsTheirBytes() throws Exception {
        Folio folio = libraryFolio("spring");
        run(download(folio));
        File story = new File(folio.getRoot(), "spring-story");
        // The story's installed files are deleted, so instant viewing has to fetch them again.
        for (File file : story.listFiles()) {
            assertTrue(file.delete());
        }
        Article article = null;
        // Keeps the last article whose server id is spring-story.
        for (Article a : folio.getArticles()) {
            article = "spring-story".equals(a.getServerId()) ? a : article;
        }

        InstantDownloadUtils utils = graph().get(InstantDownloadUtils.class);
        utils.initBackgroundDownload(100);
        assertTrue(utils.backgroundDownloadArticle(folio, article));

        // The byte count starts from the value given to initBackgroundDownload, 100 here, and each
        // of the four served files adds its length. For example, files of 10, 20, 30 and 40 bytes
        // give 200.
        long expected = 100;
        for (String name : new String[] {"page.png", "page_l.png", "thumb.png", "photo.png"}) {
            File served = new File(_data, "spring/spring-story/" + name);
            expected += served.length();
            assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(story, name).toPath()));
        }
        assertEquals(expected, utils.getBytesDownloaded());
    }
}
