/*
 * Represents one PDF file for the rendering library: a reference count, a PageView that does the
 * rendering, and a list of listeners for finished bitmaps. A getPageBitmap call first makes this
 * the library's current document. It then either opens the document through the PageView, if it is
 * not yet open, or asks for a page. Only one request may be outstanding at a time, and
 * _renderPending tracks it. The request ends when onPageBitmapReady hands the bitmap to every
 * attached sink, or when it is cancelled or the document is closed.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syrovia.wtonative.pdf.PdfPageBitmapRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfDocument {
	private final PdfLibrary _pdfLibrary;
	private final String _filePath;
	private final PageView _pageView;
	/**
	 * Counts holders; PdfLibrary adds one per newPdfDocument and per getPageBitmap, and closes and
	 * unmaps the document when a release brings it to zero.
	 */
	private int _refCount = 0;

	/**
	 * Guarded by this object's monitor; it never holds null or the same sink twice.
	 */
	private List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
	private AtomicBoolean _renderPending = new AtomicBoolean(false); // This can be modified on both main and worker thread.
	/**
	 * Set only by onOpened and cleared by close or closeInternal; getPageBitmap reads it without
	 * the lock, which is why it is volatile.
	 */
	private volatile boolean _opened = false;

	public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
		_pageView = new PageView(this);
	}

	public synchronized void AddRef() {
		++_refCount;

		return;
	}

	public synchronized int Release() {
		// A release with no matching AddRef throws instead of letting the count go negative.
		if (_refCount <= 0) {
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}

		--_refCount;

		return _refCount;
	}

	public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && !_sinkList.contains(sink)) {
			_sinkList.add(sink);
		}
	}

	public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
		if (sink != null && _sinkList.contains(sink)) {
			_sinkList.remove(sink);
		}
	}

	public boolean open() {
		return true;
	}

	public synchronized boolean isOpened() {
		return _opened;
	}

	/**
	 * Flags are reset under the lock, but the PageView is closed after the lock is released.
	 */
	public void close() {

		synchronized (this) {
			_renderPending.set(false);
			_opened = false;
		}

		_pageView.closeDocument();
		return;
	}

	public void postToWorkerThread(Runnable runnable) {
		if (_pdfLibrary == null) {
			throw new IllegalStateException("_pdfLibrary is null");
		}

		_pdfLibrary.postToWorkerThread(runnable);

		return;
	}

	/**
	 * Same reset as close, but the PageView is closed through closeDocumentInternal instead of
	 * closeDocument.
	 */
	void closeInternal() {

		synchronized (this) {
			_renderPending.set(false);
			_opened = false;
		}

		_pageView.closeDocumentInternal();

		return;
	}

	public String getFilePath() {
		return _filePath;
	}

	public void getPageBitmap(PdfPageBitmapRequest request) {
		// The compare-and-set makes a second call throw until the first is finished by
		// onPageBitmapReady, cancelGetPageBitmap, close or closeInternal.
		if (!_renderPending.compareAndSet(false, true)) {
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		// The library takes a reference on this document and releases the one it held on the
		// previous current document.
		_pdfLibrary.onGetPageBitmap(this);
		// After a close, the next request goes through openDocument again; the request is passed
		// along, so opening and the first render happen together.
		if (!_opened) {
			_pageView.openDocument(request);
		} else {
			_pageView.getPageBitmap(request);
		}

		return;
	}

	public void cancelGetPageBitmap() {
		// getAndSet forwards the cancel to the PageView only when a request was actually pending,
		// and clears the flag in the same step.
		if (_renderPending.getAndSet(false)) {
			_pageView.cancelGetPageBitmap();
		}

		return;
	}

	public synchronized void trimCache(ARDocViewManager manager) {
		if (_pdfLibrary != null) {
			_pdfLibrary.trimCache(manager);
		}

		return;
	}

	public synchronized void onOpened() {
		_opened = true;
		return;
	}

	public PageView getPageView() {
		return _pageView;
	}

	public void onPageBitmapReady(int pageIndex, final int pixelWidth, final Bitmap bitmap, final Rect visibleRect) {
		// Cleared before any sink runs, so a sink may start the next getPageBitmap without hitting
		// the pending check.
		_renderPending.set(false);

		List<IPdfDocumentAdviseSink> sinkList;

		synchronized (this) {
			sinkList = new ArrayList<IPdfDocumentAdviseSink>(_sinkList); // Copy the sink list so it can be iterated outside the lock.
		}

		// Sinks are called on the thread that delivered the bitmap, outside the lock.
		for (IPdfDocumentAdviseSink sink : sinkList) {
			sink.onPageBitmapReady(pageIndex, pixelWidth, bitmap, visibleRect);
		}

		return;
	}
}
