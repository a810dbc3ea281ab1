// Stand-in for the page view of the native PDF engine (libAdobeReader.so), which this project does
// not have. It draws pages on the PDF worker thread with PDFBox (org.apache.pdfbox, plain Java),
// and delivers a plain white page of the requested size when that cannot draw the file.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.pdf.PdfPageBitmapRequest;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView {
	private final PdfDocument _pdf;
	// Bumped by cancel and close; a posted request that sees another value delivers nothing.
	private final AtomicInteger _generation = new AtomicInteger();

	public PageView(PdfDocument pdf) {
		_pdf = pdf;
	}

	/**
	 * Opens the document on the worker thread, reports it opened, then draws the request.
	 */
	public void openDocument(final PdfPageBitmapRequest request) {
		final int generation = _generation.get();
		_pdf.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				if (!new File(_pdf.getFilePath()).canRead()) {
					DpsLog.w(DpsLogCategory.PDF, "PageView: cannot read %s", _pdf.getFilePath());
				}
				_pdf.onOpened();
				render(request, generation);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request) {
		final int generation = _generation.get();
		_pdf.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				render(request, generation);
			}
		});
	}

	public void cancelGetPageBitmap() {
		_generation.incrementAndGet();
	}

	public void closeDocument() {
		_generation.incrementAndGet();
	}

	void closeDocumentInternal() {
		_generation.incrementAndGet();
	}

	private void render(PdfPageBitmapRequest request, int generation) {
		if (generation != _generation.get()) {
			return;
		}
		Bitmap bitmap = drawPage(request);
		if (generation != _generation.get()) {
			BitmapPool pool = ARApp.getBitmapPool();
			if (pool != null) {
				pool.put(bitmap);
			}
			return;
		}
		_pdf.onPageBitmapReady(request.pageIndex, request.pixelWidth, bitmap, request.visibleRect);
	}

	private Bitmap drawPage(PdfPageBitmapRequest request) {
		try (PDDocument document = Loader.loadPDF(new File(_pdf.getFilePath()))) {
			PDRectangle page = document.getPage(request.pageIndex).getCropBox();
			float scale = request.pixelWidth / page.getWidth();
			Rect rect = request.visibleRect != null ? request.visibleRect
					: new Rect(0, 0, request.pixelWidth, Math.round(page.getHeight() * scale));
			Bitmap bitmap = newPage(rect);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setBackground(java.awt.Color.WHITE); // PDFBox clears the page with the background colour
			graphics.clearRect(0, 0, width, height);
			graphics.translate(-rect.left, -rect.top);
			new PDFRenderer(document).renderPageToGraphics(request.pageIndex, graphics, scale);
			graphics.dispose();
			bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
			return bitmap;
		} catch (Throwable t) {
			DpsLog.w(DpsLogCategory.PDF, "PageView: page %d of %s is not drawn (%s); a blank page is delivered",
					request.pageIndex, _pdf.getFilePath(), t);
			return newPage(request.visibleRect != null ? request.visibleRect
					: new Rect(0, 0, request.pixelWidth, request.pixelWidth * 4 / 3));
		}
	}

	private static Bitmap newPage(Rect rect) {
		int width = Math.max(1, rect.width());
		int height = Math.max(1, rect.height());
		BitmapPool pool = ARApp.getBitmapPool();
		Bitmap bitmap = pool != null ? pool.get(width, height, Bitmap.Config.ARGB_8888)
				: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		return bitmap;
	}
}
