/*
 * Tests ArticleParse and FolioParse on folios written to temporary folders by writeFolio and read
 * back with readFolio. A helper records the order in which article parses start. It does this by
 * listening to the OperationManager's current-operations add signal while a FolioParse runs, and
 * it only returns that order once the parse has no throwable. Another test opens FolioActivity on
 * a folio whose second article cannot be read, then polls until the activity finishes.
 */
package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.readFolio;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.writeFolio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.signal.Signal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** ArticleParse, and FolioParse, which runs one per article. */
@RunWith(RobolectricTestRunner.class)
public class FolioParseTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void articleParseReadsTheArticleFolioXmlOrFailsWithoutIt() throws Exception {
        // The second article is named missing; its parse must fail with FileNotFoundException
        // because the article has no manifest on disk.
        Folio folio = readFolio(writeFolio(_tmp.newFolder("f"), false, "cover", "missing"));
        Article cover = folio.getArticles().get(0);
        Article missing = folio.getArticles().get(1);

        ArticleParse parse = run(graph().get(OperationFactory.class).createArticleParse(cover, false));
        assertNull(parse.getThrowable());
        assertTrue(cover.isArticleManifestLoaded());
        assertEquals(1, cover.getPortraitTiles().size());
        // A finished parse leaves the article without a current state-changing operation.
        assertNull(cover.getCurrentStateChangingOperation());

        parse = run(graph().get(OperationFactory.class).createArticleParse(missing, false));
        assertEquals(OperationState.FAILED, parse.getState());
        assertTrue(parse.getThrowable() instanceof FileNotFoundException);
        assertFalse(missing.isArticleManifestLoaded());
    }

    /** Parses the folio and returns the articles in the order their parses started. */
    private List<String> parse(Folio folio, int focus) throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // Only additions whose first operation is an ArticleParse are recorded, by the id of the
        // article that owns it.
        Signal.Handler<List<Operation<?>>> started = added -> {
            if (added.get(0) instanceof ArticleParse) {
                order.add(((Article) added.get(0).getOwner()).getId());
            }
        };
        // The handler is attached just for this one FolioParse and removed afterwards, so parses
        // from later calls do not add to this list.
        graph().get(OperationManager.class).getCurrentOperations().getAddSignal().add(started);
        FolioParse parse = run(graph().get(OperationFactory.class).createFolioParse(folio, focus));
        graph().get(OperationManager.class).getCurrentOperations().getAddSignal().remove(started);
        assertNull(parse.getThrowable());
        return order;
    }

    @Test
    public void parsesTheFocusedArticleFirstThenOutwardInReadingOrder() throws Exception {
        // With focus 2 the parse starts at a2, then a3, then a1, then a0.
        List<String> expected = Arrays.asList("a2", "a3", "a1", "a0");
        assertEquals(expected, parse(readFolio(writeFolio(_tmp.newFolder("left"), false, "a0", "a1", "a2", "a3")), 2));

        // A right-bound folio lists its articles reversed: a2 is at index 1, a3 before it.
        Folio folio = readFolio(writeFolio(_tmp.newFolder("right"), true, "a0", "a1", "a2", "a3"));
        assertEquals("a2", folio.getArticles().get(1).getId());
        assertEquals(expected, parse(folio, 1));
        // Parsed articles are not parsed again.
        assertEquals(Collections.emptyList(), parse(folio, 1));
    }

    @Test
    public void aFailedArticleParseFinishesTheFolioActivity() throws Exception {
        File root = writeFolio(_tmp.newFolder("broken"), false, "a0", "missing");
        // FolioActivity is opened on the folder itself through ARG_FOLIO_DIR, not through a
        // library folio.
        Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_DIR, Uri.fromFile(root));

        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        // Up to 250 rounds of 20 ms plus a main-looper idle, about five seconds, for the failed
        // article parse to finish the activity.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        // The activity must also show the invalid-articles toast.
        assertEquals(activity.getString(R.string.toast_invalid_articles_error), ShadowToast.getTextOfLatestToast());
    }
}
