package com.syrovia.wtonative.library.operation;

import static org.junit.Assert.assertEquals;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class FolioParseTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();

    /** Parses the folio and returns the articles in the order their parses started. */
    private List<String> parse(Folio folio, int focus) throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        Signal.Handler<List<Operation<?>>> started = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> added) {
                for (Operation<?> op : added) {
                    if (op instanceof ArticleParse) {
                        order.add(((Article) op.getOwner()).getId());
                    }
                }
            }
        };
        _graph.get(OperationManager.class).getCurrentOperations().getAddSignal().add(started);
        FolioParse parse = OperationTestSupport.run(_graph.get(OperationFactory.class).createFolioParse(folio, focus));
        _graph.get(OperationManager.class).getCurrentOperations().getAddSignal().remove(started);
        assertNull(parse.getThrowable());
        return order;
    }

    @Test
    public void parsesTheFocusedArticleFirstThenOutwardInReadingOrder() throws Exception {
        List<String> expected = Arrays.asList("a2", "a3", "a1", "a0");
        File left = OperationTestSupport.writeFolio(_tmp.newFolder("left"), false, "a0", "a1", "a2", "a3");
        assertEquals(expected, parse(OperationTestSupport.readFolio(left), 2));

        // A right-bound folio lists its articles reversed, so a2 is at index 1 and a3 before it.
        File right = OperationTestSupport.writeFolio(_tmp.newFolder("right"), true, "a0", "a1", "a2", "a3");
        Folio folio = OperationTestSupport.readFolio(right);
        assertEquals("a2", folio.getArticles().get(1).getId());
        assertEquals(expected, parse(folio, 1));

        // Articles already parsed are not parsed again.
        assertEquals(Collections.emptyList(), parse(folio, 1));
    }

    @Test
    public void aFailedArticleParseFinishesTheFolioActivity() throws Exception {
        File root = OperationTestSupport.writeFolio(_tmp.newFolder("broken"), false, "a0", "missing");
        Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class)
                .putExtra(FolioActivity.ARG_FOLIO_DIR, Uri.fromFile(root));

        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_invalid_articles_error), ShadowToast.getTextOfLatestToast());
    }
}
