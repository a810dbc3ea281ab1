/*
 * Exercises the PDF manager taken from the application graph. Documents are shared per path and
 * reference counted. Page bitmaps are requested with PdfPageBitmapRequest and delivered, on the
 * PDF worker thread, to the sink given with each request. releaseResources closes any documents
 * still held. Because deliveries come from another thread, the tests collect them in blocking
 * queues and poll with a timeout. The last test writes a one-page PDF with PDFBox, reads an
 * article description pointing at it, and checks that the view built for its content shows the
 * page scaled to the content's size.
 */
package com.syrovia.wtonative.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.AssetView;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.model.vo.ArticleDescriptor;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PdfManagerTest {
    /**
     * Holds the generated PDF, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder _tmp = new TemporaryFolder();
    private final PdfManager _manager = MainApplication.getApplication().getApplicationGraph().get(PdfManager.class);

    @Test
    public void documentsAreSharedByPathUntilTheLastReleases() {
        // Opening the same path twice returns the same object, and each call takes a reference.
        PdfDocument pdf = _manager.newPdfDocument("/sdcard/a.pdf");
        assertSame(pdf, _manager.newPdfDocument("/sdcard/a.pdf"));

        // After two opens, one release leaves one reference, so the next open still returns the
        // same object and the count is back to two.
        _manager.releasePdfDocument(pdf, null);
        assertSame(pdf, _manager.newPdfDocument("/sdcard/a.pdf"));
        // These two releases drop the count from two to zero, so the document is discarded and the
        // next open builds a new one.
        _manager.releasePdfDocument(pdf, null);
        _manager.releasePdfDocument(pdf, null);
        assertNotSame(pdf, _manager.newPdfDocument("/sdcard/a.pdf"));
    }

    @Test
    public void pageRequestsReachTheirOwnSinksAtTheRequestedSize() throws InterruptedException {
        // Capacity four leaves room for the two expected deliveries; add throws if the queue is
        // full.
        final BlockingQueue<Object[]> delivered = new ArrayBlockingQueue<Object[]>(4);
        IPdfDocumentAdviseSink first = new IPdfDocumentAdviseSink() {
            @Override
            public void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect) {
                delivered.add(new Object[] {"first", pageIndex, bitmap});
            }
        };
        IPdfDocumentAdviseSink second = new IPdfDocumentAdviseSink() {
            @Override
            public void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect) {
                delivered.add(new Object[] {"second", pageIndex, bitmap});
            }
        };
        // The file need not exist. An unreadable file still opens, and a blank white page of the
        // requested size is delivered.
        PdfDocument pdf = _manager.newPdfDocument("/sdcard/missing.pdf");
        // Two requests at once: the second waits for the first instead of failing.
        _manager.getPageBitmap(pdf, new PdfPageBitmapRequest(1, 200, new Rect(0, 0, 200, 300)), first);
        _manager.getPageBitmap(pdf, new PdfPageBitmapRequest(2, 50, new Rect(10, 10, 40, 20)), second);

        // poll returns null after ten seconds, so a lost delivery fails at the index access below.
        Object[] one = delivered.poll(10, TimeUnit.SECONDS);
        Object[] two = delivered.poll(10, TimeUnit.SECONDS);
        assertEquals("first", one[0]);
        assertEquals(1, one[1]);
        // The bitmap takes the visible rect's size, 200 by 300.
        assertEquals(200, ((Bitmap) one[2]).getWidth());
        assertEquals(300, ((Bitmap) one[2]).getHeight());
        assertEquals("second", two[0]);
        assertEquals(2, two[1]);
        // Rect (10,10)-(40,20) gives 40 - 10 = 30 wide and 20 - 10 = 10 high; pixelWidth 50 only
        // sets the page scale.
        assertEquals(30, ((Bitmap) two[2]).getWidth());
        assertEquals(10, ((Bitmap) two[2]).getHeight());
        // Opening runs on the worker before the first page is drawn, and it marks the document
        // opened.
        assertTrue(pdf.isOpened());
    }

    @Test
    public void releaseResourcesClosesWhatIsLeft() throws InterruptedException {
        final BlockingQueue<Bitmap> delivered = new ArrayBlockingQueue<Bitmap>(1);
        PdfDocument pdf = _manager.newPdfDocument("/sdcard/left.pdf");
        // With no visible rect and an unreadable file, the page is pixelWidth wide, 10, and 10 * 4
        // / 3 = 13 high.
        _manager.getPageBitmap(pdf, new PdfPageBitmapRequest(0, 10, null), new IPdfDocumentAdviseSink() {
            @Override
            public void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect) {
                delivered.add(bitmap);
            }
        });
        assertEquals(10, delivered.poll(10, TimeUnit.SECONDS).getWidth());

        // Closes documents still held even though nothing released this one, so the next open of
        // the path builds a new document.
        _manager.releaseResources();
        assertFalse(pdf.isOpened());
        assertNotSame(pdf, _manager.newPdfDocument("/sdcard/left.pdf"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfPageOfAnArticleIsShownInItsView() throws Exception {
        File dir = _tmp.getRoot();
        try (PDDocument document = new PDDocument()) {
            // A 30 by 40 point page whose lower half, y 0 to 20 in PDF coordinates measured up
            // from the bottom, is filled with blue at 0.5.
            PDPage page = new PDPage(new PDRectangle(30, 40));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(0, 0, 0.5f);
                content.addRect(0, 0, 30, 20);
                content.fill();
            }
            document.save(new File(dir, "page.pdf"));
        }
        // The content asks for 60 by 80 pixels, twice the page size, and its uri is resolved
        // against dir.
        String xml = "<article id='a'><portrait><tile><content type='pdf' uri='page.pdf' width='60' height='80'/></tile></portrait></article>";
        ArticleDescriptor article = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class)
                .readArticleFolioXml(new ByteArrayInputStream(xml.getBytes("UTF-8")), dir, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetView view = (AssetView) MainApplication.getApplication().getApplicationGraph().get(ContentFactory.class)
                .contentForAsset(activity, null, article.portraitTiles.get(0).content);

        activity.setContentView(view);
        // Alternately idles the main looper and sleeps, up to 500 times at about 10 ms each, so
        // the worker can draw and the result can reach the view.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertEquals(80, shown.getHeight());
        // At scale 2 the fill covers pixel rows 40 to 80, because PDF y runs up from the bottom.
        // Row 20 falls in the white top half and row 60 in the blue bottom half, where 0.5 blue
        // becomes 128.
        assertEquals(Color.WHITE, shown.getPixel(30, 20));
        assertEquals(Color.rgb(0, 0, 128), shown.getPixel(30, 60));
    }
}
