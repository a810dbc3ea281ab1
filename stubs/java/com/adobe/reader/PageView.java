// Stand-in for the page view of the native PDF engine (libAdobeReader.so), which this project does
// not have. It draws pages on the PDF worker thread with the platform's android.graphics.pdf
// renderer, and delivers a plain white page of the requested size when that cannot draw the file.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.pdf.PdfPageBitmapRequest;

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
		ParcelFileDescriptor fd = null;
		PdfRenderer renderer = null;
		PdfRenderer.Page page = null;
		try {
			fd = ParcelFileDescriptor.open(new File(_pdf.getFilePath()), ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(fd);
			page = renderer.openPage(request.pageIndex);
			float scale = request.pixelWidth / (float) page.getWidth();
			Rect rect = request.visibleRect != null ? request.visibleRect
					: new Rect(0, 0, request.pixelWidth, Math.round(page.getHeight() * scale));
			Bitmap bitmap = newPage(rect);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(-rect.left, -rect.top);
			page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			return bitmap;
		} catch (Throwable t) {
			DpsLog.w(DpsLogCategory.PDF, "PageView: page %d of %s is not drawn (%s); a blank page is delivered",
					request.pageIndex, _pdf.getFilePath(), t);
			return newPage(request.visibleRect != null ? request.visibleRect
					: new Rect(0, 0, request.pixelWidth, request.pixelWidth * 4 / 3));
		} finally {
			try {
				if (page != null) page.close();
				if (renderer != null) renderer.close();
				if (fd != null) fd.close();
			} catch (Throwable ignored) {
			}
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
