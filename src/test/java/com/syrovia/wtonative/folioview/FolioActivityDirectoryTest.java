package com.syrovia.wtonative.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FolioActivityDirectoryTest {
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private ActivityController<FolioActivity> open(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra(FolioActivity.ARG_FOLIO_DIR, dir.getAbsolutePath());
        return Robolectric.buildActivity(FolioActivity.class, intent);
    }

    @Test
    public void opensAFolioFromItsDirectory() throws Exception {
        File dir = _tmp.newFolder("folio");
        write(new File(dir, "Folio.xml"), "<folio id='f1' orientations='portrait landscape'><article id='a1'/></folio>");
        write(new File(dir, "a1/Folio.xml"), "<article id='a1'><portrait><tile><content uri='p.png' width='8' height='8'/>"
                + "<image id='i'><portraitAsset uri='p.png'/></image></tile></portrait></article>");

        FolioActivity activity = open(dir).setup().get();

        assertFalse(activity.isFinishing());
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio();
        assertEquals("f1", folio.getId());
        assertTrue(folio.isViewable());
        // The lazy parse reads the article's own Folio.xml.
        Article article = folio.getArticles().get(0);
        for (int i = 0; i < 500 && !article.isArticleManifestLoaded(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, article.getPortraitTiles().get(0).overlays.size());
    }

    @Test
    public void aMalformedFolioXmlFinishesTheActivity() throws Exception {
        File dir = _tmp.newFolder("bad");
        write(new File(dir, "Folio.xml"), "<folio id='f1'><article id='a1'>");

        // Like Android, a finish() in onCreate skips onStart and onResume.
        assertTrue(open(dir).create().get().isFinishing());
    }
}
