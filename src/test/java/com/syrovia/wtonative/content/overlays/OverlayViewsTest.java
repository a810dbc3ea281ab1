/*
 * Parses a sample article that holds one overlay of each kind, builds it into views through the
 * content factory inside a Robolectric activity, and checks that each overlay becomes its view
 * class and behaves as it should. The setup writes a 200 by 50 raster into a temporary article
 * folder and reads the article markup against that folder, so relative asset uris resolve there.
 * showTile builds a new page from the parsed tile on every call, so a test can change the parsed
 * model first and then rebuild. Contents come back with the page at index 0 and the overlays after
 * it in markup order, so content index i is overlay index i - 1.
 */
package com.syrovia.wtonative.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.AssetView;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.ContentGroup;
import com.syrovia.wtonative.content.CrossfadeView;
import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.overlays.web.WebOverlayView;
import com.syrovia.wtonative.foliomodel.Tile;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewsTest {
    /**
     * A fresh folder for each test holds the folio root and the article's raster, and the rule
     * deletes it afterwards.
     */
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The overlays are listed in the order their views are expected after the page; in
     * _tile.overlays the image is index 0, the pdf image 1, the hyperlink 2, the button 3 and the
     * multi-state 4, the indexes the later tests cast by.
     */
    private static final String ARTICLE = "<article id='a1'><portrait><tile>"
            + "<content uri='wide.png' width='400' height='600'/>"
            + "<image id='img' portraitBounds='0,0,100,50'><portraitAsset uri='wide.png'/></image>"
            + "<image id='pdf' portraitBounds='0,0,100,50'><portraitAsset type='pdf' uri='p.pdf'/><portraitPdfThumbnail uri='wide.png'/></image>"
            + "<hyperlink id='link' portraitBounds='0,60,100,20' uri='http://example.org/x' upStateAssetUri='wide.png' downStateAssetUri='wide.png'/>"
            + "<button id='btn' portraitBounds='0,90,100,20'/>"
            + "<multiState id='ms' portraitBounds='0,120,100,50' initialState='s2' slideDelay='100' loop='true'>"
            + "<state id='s1'><portraitChildren><image id='i1'><portraitAsset uri='wide.png'/></image></portraitChildren></state>"
            + "<state id='s2'><portraitChildren><image id='i2'><portraitAsset uri='wide.png'/></image></portraitChildren></state></multiState>"
            + "<scrollableFrame id='sf' portraitBounds='0,180,100,50'><portraitChildren>"
            + "<image id='long' portraitBounds='0,0,100,400'><portraitAsset uri='wide.png'/></image></portraitChildren></scrollableFrame>"
            + "<imageSequence id='seq' portraitBounds='0,240,50,50' fps='50'><portraitAssets><asset uri='wide.png'/><asset uri='wide.png'/></portraitAssets></imageSequence>"
            + "<imagePan id='pan' portraitBounds='0,300,50,50'><portraitAsset uri='wide.png'/></imagePan>"
            + "<video id='vid' portraitBounds='0,360,100,50' uri='movie.mp4'/>"
            + "<audio id='aud' portraitBounds='0,420,20,20' uri='sound.mp3'/>"
            + "<webview id='web' portraitBounds='0,450,100,100' uri='web/index.html'/>"
            + "</tile></portrait></article>";

    /**
     * The article folder under the temporary folio root; relative uris of the parsed tile, such as
     * the web page, resolve against it.
     */
    private File _articleDir;
    /**
     * The article taken from the parsed top-level folio, handed to the content factory together
     * with the tile.
     */
    private Article _article;
    /**
     * The first portrait tile of ARTICLE; tests change its overlays in place before calling
     * showTile.
     */
    private Tile _tile;
    /**
     * A plain activity that hosts the built page as its content view.
     */
    private Activity _activity;

    /**
     * Resolves an instance of the given type from the application's object graph.
     */
    private static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    @Before
    public void parseSampleArticle() throws Exception {
        // The article lives in the a1 subfolder of the folio root, the folder the top-level parse
        // gives article a1.
        File root = _tmp.newFolder("folio");
        _articleDir = new File(root, "a1");
        _articleDir.mkdirs();
        // A PNG four times wider than tall, which lets the pan overlay pan sideways and the scroll
        // child outgrow its frame.
        ImageIO.write(new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB), "png", new File(_articleDir, "wide.png"));
        FolioXmlReader reader = get(FolioXmlReader.class);
        // The top-level parse only supplies the Article object; its tiles are read separately from
        // ARTICLE below.
        Folio folio = reader.readTopLevelFolioXml(new ByteArrayInputStream("<folio id='f'><article id='a1'/></folio>".getBytes("UTF-8")), Uri.fromFile(root));
        _article = folio.getArticles().get(0);
        _tile = reader.readArticleFolioXml(new ByteArrayInputStream(ARTICLE.getBytes("UTF-8")), _articleDir, false).portraitTiles.get(0);
        // setup() runs create, start and resume, so the activity can take a content view.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<IContent> showTile() {
        ContentFactory factory = get(ContentFactory.class);
        // Each call makes a new overlay data store, so no overlay state carries over from an
        // earlier build.
        ContentGroup page = factory.contentForTile(_activity, _article, _tile, factory.createOverlayDataStore(), Orientation.PORTRAIT);
        _activity.setContentView(page);
        // The page's lifecycle is driven by hand, and idling the main looper afterwards runs the
        // work the page posted before its contents are returned.
        page.getLifecycleDelegate().onInView();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getContents();
    }

    // In NATIVE graphics, the start's mode, the rasters are decoded from their files for real.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachOverlayTypeOfAParsedArticleIsBuiltIntoItsView() {
        // Twelve entries: the page, then the eleven overlays, where the pdf image becomes a
        // CrossfadeView and both the hyperlink and the plain button become ButtonOverlayView.
        List<IContent> contents = showTile();
        Class<?>[] expected = { AssetView.class, AssetView.class, CrossfadeView.class, ButtonOverlayView.class, ButtonOverlayView.class,
                MultiStateOverlayView.class, ScrollableFrameOverlayView.class, ImageSequenceOverlayView.class, ImagePanOverlayView.class,
                VideoOverlayView.class, AudioOverlayView.class, WebOverlayView.class };
        assertEquals(expected.length, contents.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], contents.get(i).getClass());
        }
        // The page and the image overlay show their raster.
        assertNotNull(((AssetView) contents.get(1)).getDrawable());
        // The hyperlink shows its up and down art; the button without art shows a word.
        assertTrue(((ButtonOverlayView) contents.get(3)).getBackground() instanceof StateListDrawable);
        assertTrue(((ButtonOverlayView) contents.get(4)).getText().length() > 0);
        // The multi-state overlay starts in its initial state and moves on, round to the first.
        MultiStateOverlayView multiState = (MultiStateOverlayView) contents.get(5);
        // initialState s2 is used instead of the first state in the markup, and with loop true the
        // step past the last state, s2, wraps to s1.
        assertEquals("s2", multiState.getCurrentStateId());
        multiState.showNextState();
        assertEquals("s1", multiState.getCurrentStateId());
        // The scrollable frame holds its child, taller than the frame, so it scrolls.
        ScrollableFrameOverlayView frame = (ScrollableFrameOverlayView) contents.get(6);
        // The child keeps its 400-unit bound height against the frame's 50, so it lays out taller
        // than the frame.
        assertTrue(frame.getChildAt(0).getHeight() > frame.getHeight());
        // The image sequence moves through its frames.
        ImageSequenceOverlayView sequence = (ImageSequenceOverlayView) contents.get(7);
        sequence.play();
        // At 50 fps a frame lasts 20 ms, so 30 ms of clock covers exactly one advance, from frame
        // 0 to frame 1; a second advance would need 40 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
        assertEquals(1, sequence.getFrame());
        // The pan image is wider than its bounds, so it pans left, but not past its edge.
        ImagePanOverlayView pan = (ImagePanOverlayView) contents.get(8);
        // A shift far past the limit shows the pan is clamped and not applied in full.
        pan.panBy(-10000, 0);
        assertTrue(pan.getPanX() < 0);
        // The raster is scaled to the view height, so its width is 200 * height / 50, and the
        // leftmost pan is the view width minus that width; for a 50 by 50 view that is 50 - 200 =
        // -150, with a tolerance of one.
        assertEquals(pan.getWidth() - 200f * pan.getHeight() / 50, pan.getPanX(), 1f);
        // A tap plays the video, which shows the platform's controls.
        VideoOverlayView video = (VideoOverlayView) contents.get(9);
        video.performClick();
        // performClick goes through the view's click handling, so the tap wiring is checked and
        // not only a direct play call.
        assertTrue(video.isPlaying());
        // The web overlay loads its page.
        assertEquals(Uri.fromFile(new File(_articleDir, "web/index.html")).toString(),
                shadowOf((WebOverlayView) contents.get(11)).getLastLoadedUrl());
    }

    /**
     * autoStart is switched on in the parsed model before showTile builds the page from it, and
     * focus then starts the slideshow from the initial state s2.
     */
    @Test
    public void multiStateSlideshowAutoStartsAndStopsOnUnfocus() throws Exception {
        ((com.syrovia.wtonative.foliomodel.MultiStateOverlay) _tile.overlays.get(4)).autoStart = true;
        MultiStateOverlayView multiState = (MultiStateOverlayView) showTile().get(5);
        multiState.getLifecycleDelegate().onFocus();
        // Polls for at most 200 rounds, each moving the main clock on by 100 ms, the slideDelay,
        // until the state leaves s2; a slideshow that never moves ends the loop and fails the
        // assertion below instead of hanging.
        for (int i = 0; i < 200 && "s2".equals(multiState.getCurrentStateId()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals("s1", multiState.getCurrentStateId());
        multiState.getLifecycleDelegate().onUnfocus();
        // 500 ms is five slide delays, and with loop true a running slideshow would have moved on,
        // so an unchanged s1 shows that onUnfocus stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals("s1", multiState.getCurrentStateId());
    }

    @Test
    public void hyperlinkClickOpensItsLinkAfterConfirmationWhenAsked() {
        ButtonOverlayView link = (ButtonOverlayView) showTile().get(3);
        link.performClick();
        // getNextStartedActivity takes the intent off the queue, so the null check below sees only
        // what the second click starts.
        Intent opened = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.org/x"), opened.getData());

        ((com.syrovia.wtonative.foliomodel.HyperlinkOverlay) _tile.overlays.get(2)).requestNavigationConfirmation = true;
        // The confirmation flag was set on the model just above, so the link view on this new page
        // is built with confirmation on.
        link = (ButtonOverlayView) showTile().get(3);
        link.performClick();
        // With confirmation on, the tap opens a dialog and starts nothing yet.
        assertNull(shadowOf(_activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work queued by the button click run before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("http://example.org/x"), shadowOf(_activity).getNextStartedActivity().getData());
    }
}
