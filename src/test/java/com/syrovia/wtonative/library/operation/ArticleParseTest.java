package com.syrovia.wtonative.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ArticleParseTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final Executor NOW = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private ArticleParse parse(Article article) throws Exception {
        ArticleParse parse = MainApplication.getApplication().getApplicationGraph()
                .get(OperationFactory.class).createArticleParse(article, false);
        parse.start(NOW);
        return parse;
    }

    @Test
    public void readsTheArticleFolioXmlIntoTheArticle() throws Exception {
        Folio folio = OperationTestSupport.readFolio(OperationTestSupport.writeFolio(_tmp.newFolder("f"), false, "cover"));
        Article article = folio.getArticles().get(0);
        assertFalse(article.isArticleManifestLoaded());

        ArticleParse parse = parse(article);

        assertNull(parse.getThrowable());
        assertEquals(OperationState.COMPLETED, parse.getState());
        assertTrue(article.isArticleManifestLoaded());
        assertEquals(1, article.getPortraitTiles().size());
        assertNull(article.getCurrentStateChangingOperation());
    }

    @Test
    public void aMissingManifestFailsTheParse() throws Exception {
        Folio folio = OperationTestSupport.readFolio(OperationTestSupport.writeFolio(_tmp.newFolder("f"), false, "missing"));
        Article article = folio.getArticles().get(0);

        ArticleParse parse = parse(article);

        assertEquals(OperationState.FAILED, parse.getState());
        assertTrue(parse.getThrowable() instanceof FileNotFoundException);
        assertFalse(article.isArticleManifestLoaded());
    }
}
