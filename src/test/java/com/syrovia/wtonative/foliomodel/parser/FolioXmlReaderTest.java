/*
 * Checks that the folio reader turns a top-level folio document and an article document into the
 * model, and that malformed input raises FolioReaderException while its stream still gets closed.
 * The stream helper wraps the markup in a byte stream whose close() only records a marker in a
 * list, so a test can see that the reader closed what it was given. The first test reads the folio
 * from such a stream, writes the article's Folio.xml into the article's folder, and loads it
 * through ArticleParse the way the folio parse loads it.
 */
package com.syrovia.wtonative.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.foliomodel.*;
import com.syrovia.wtonative.library.operation.ArticleParse;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The page is page 2 of a pdf with a thumbnail, followed by ten overlays; relative uris such
     * as i.png and web/index.html are expected to resolve under the article folder, while the http
     * and navto uris stay as written.
     */
    private static final String ARTICLE = "<article id='b'><portrait><tile>"
            + "<content type='pdf' uri='page.pdf' page='2' width='768' height='1024'/><browseThumbnail uri='t.png'/>"
            + "<image id='i' portraitBounds='10,20,30,40'><portraitAsset uri='i.png'/></image>"
            + "<imagePan id='p'><portraitAsset uri='p.png'/></imagePan>"
            + "<imageSequence id='q' fps='5'><portraitAssets><asset uri='1.png'/><asset uri='2.png'/></portraitAssets></imageSequence>"
            + "<hyperlink id='h' uri='http://example.invalid/' requestNavigationConfirmation='true' upStateAssetUri='up.png'/>"
            + "<button id='u'><portraitNormalAsset uri='n.png'/><bindings><onEvent type='click'><openLink uri='navto://a'/></onEvent></bindings></button>"
            + "<multiState id='m'><state id='s2'><portraitChildren><image id='c'/></portraitChildren></state><state id='s1'/></multiState>"
            + "<scrollableFrame id='f'><landscapeChildren><webview id='w2' uri='w.html'/></landscapeChildren></scrollableFrame>"
            + "<video id='v' uri='v.mp4' autoStart='true'/>"
            + "<audio id='a' uri='a.mp3' autoStartDelay='500' continuePlayingInBackground='true'><portraitPlayAssets><asset uri='play.png'/></portraitPlayAssets></audio>"
            + "<webview id='w' uri='web/index.html'/>"
            + "</tile></portrait></article>";

    /**
     * A reader taken from the application graph and used by every test method of an instance.
     */
    private final FolioXmlReader _reader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);

    /**
     * Writes the markup as UTF-8 to Folio.xml in dir, creating dir first, and returns that file.
     */
    private File write(File dir, String xml) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "Folio.xml");
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    /**
     * close() records a marker instead of closing, and a byte stream needs no closing, so the
     * marker is its only effect.
     */
    private static InputStream stream(String xml, final List<String> closed) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.add("closed");
            }
        };
    }

    @Test
    public void folioAndArticleAreReadIntoTheModel() throws Throwable {
        File root = _tmp.newFolder("folio");
        File articleRoot = new File(root, "b");
        // Only article b gets a Folio.xml, under root/b, because only b's tiles are read.
        write(articleRoot, ARTICLE);
        List<String> closed = new ArrayList<String>();

        // The closed list belongs to this top-level stream alone.
        Folio folio = _reader.readTopLevelFolioXml(stream(
                "<folio id='f1' version='3' orientations='portrait' rightBinding='true'>"
                + "<article id='a' title='First'/><article id='b'/></folio>", closed), Uri.fromFile(root));
        assertEquals("f1", folio.getId());
        // orientations='portrait' maps to portrait only.
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, folio.getSupportedOrientations());
        assertTrue(folio.isRightBinding());
        // Reading order a, b; a right-bound folio is displayed b, a.
        Article article = folio.getArticles().get(0);
        assertEquals("b", article.getId());
        // The article root is the folder named by the article id under the folio root.
        assertEquals(articleRoot, article.getRoot());

        // The article's Folio.xml is read the way the folio parse reads it.
        ArticleParse parse = new ArticleParse(article, folio.isRightBinding());
        // inject fills the parse's dependencies from the graph before doWork reads the article
        // file.
        MainApplication.getApplication().getApplicationGraph().inject(parse);
        parse.doWork();
        assertTrue(article.isArticleManifestLoaded());
        Tile tile = article.getPortraitTiles().get(0);
        PdfAsset content = (PdfAsset) tile.content;
        // page='2' is stored unchanged as pageIndex 2, with no shift between one-based and
        // zero-based counting.
        assertEquals(2, content.pageIndex);
        assertEquals(new Dimension(768, 1024), content.size);
        assertEquals(Uri.fromFile(new File(articleRoot, "page.pdf")), content.uri);
        // browseThumbnail becomes the article's table-of-contents thumbnail and resolves under the
        // article root like the page.
        assertEquals(Uri.fromFile(new File(articleRoot, "t.png")), article.getTocThumbnail());

        // The content element is no overlay, so the list holds the ten overlays in document order;
        // assertSame on the classes rejects subclasses.
        Class<?>[] types = {ImageOverlay.class, ImagePanOverlay.class, ImageSequenceOverlay.class, HyperlinkOverlay.class,
                ButtonOverlay.class, MultiStateOverlay.class, ScrollableFrameOverlay.class, VideoOverlay.class,
                AudioOverlay.class, WebviewOverlay.class};
        assertEquals(types.length, tile.overlays.size());
        for (int i = 0; i < types.length; i++) {
            assertSame(types[i], tile.overlays.get(i).getClass());
        }
        ImageOverlay image = (ImageOverlay) tile.overlays.get(0);
        // Bounds read as x, y, width, height: left 10, top 20, right 10 + 30 = 40, bottom 20 + 40
        // = 60.
        assertEquals(new Rect(10, 20, 40, 60), image.portraitBounds);
        assertEquals(2, ((ImageSequenceOverlay) tile.overlays.get(2)).portraitAssets.size());
        HyperlinkOverlay link = (HyperlinkOverlay) tile.overlays.get(3);
        // The absolute http uri is kept as written, while upStateAssetUri below resolves under the
        // article root.
        assertEquals(Uri.parse("http://example.invalid/"), link.uri);
        assertTrue(link.requestNavigationConfirmation);
        assertEquals(Uri.fromFile(new File(articleRoot, "up.png")), link.upStateAssetUri);
        OnEventOverlayBinding binding = ((ButtonOverlay) tile.overlays.get(4)).bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, binding.type);
        // The navto uri of the openLink action is kept as written, not resolved against the
        // article folder.
        assertEquals(Uri.parse("navto://a"), binding.action.uri);
        MultiStateOverlay multi = (MultiStateOverlay) tile.overlays.get(5);
        // States keep document order, s2 before s1, and are not sorted by id.
        assertEquals("[s2, s1]", multi.states.keySet().toString());
        assertEquals("c", multi.states.get("s2").portraitChildren.get(0).id);
        // Children declared only for landscape are read into landscapeChildren.
        assertTrue(((ScrollableFrameOverlay) tile.overlays.get(6)).landscapeChildren.get(0) instanceof WebviewOverlay);
        AudioOverlay audio = (AudioOverlay) tile.overlays.get(8);
        assertEquals(500, audio.autoStartDelay);
        assertTrue(audio.continuePlayingInBackground);
        assertEquals(1, audio.portraitPlayAssets.size());
        assertEquals(Uri.fromFile(new File(articleRoot, "web/index.html")), ((WebviewOverlay) tile.overlays.get(9)).uri);
        // The reader closed the top-level stream it was given.
        assertFalse(closed.isEmpty());
    }

    @Test
    public void malformedFilesRaiseFolioReaderExceptionAndAreClosed() {
        // Each entry must fail: unclosed markup, a folio root where an article is read, an image
        // with no id, bounds with three numbers instead of four, and a content type of svg.
        String[] bad = {
                "<article><portrait><tile>",                                   // not well-formed
                "<folio id='x'/>",                                             // wrong root element
                "<article><portrait><tile><image/></tile></portrait></article>", // overlay without id
                "<article><portrait><tile><image id='i' portraitBounds='1,2,3'/></tile></portrait></article>",
                "<article><portrait><tile><content uri='a' type='svg'/></tile></portrait></article>",
        };
        for (String xml : bad) {
            // A new marker list for each input, so every input is checked for its own close.
            List<String> closed = new ArrayList<String>();
            try {
                _reader.readArticleFolioXml(stream(xml, closed), new File("/x"), false);
                fail("read " + xml);
            } catch (FolioReaderException expected) {
                // The stream is closed on the error path as well.
                assertFalse(xml, closed.isEmpty());
            }
        }
        try {
            // A folio element with no id fails the top-level read.
            _reader.readTopLevelFolioXml(stream("<folio><article id='a'/></folio>", new ArrayList<String>()), Uri.parse("file:///x"));
            fail("folio without id");
        } catch (FolioReaderException expected) {
        }
    }
}
