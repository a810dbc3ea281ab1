// Stand-in for the viewer of the native PDF engine (libAdobeReader.so), which this project does not
// have. It owns the single PDF worker thread on which pages are opened and drawn.
package com.adobe.reader;

import android.content.Context;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {
	private final PdfLibrary _library;
	private final ExecutorService _worker;
	private volatile double _dpi;

	public ARViewer(Context appContext, PdfLibrary library) {
		_library = library;
		_dpi = appContext.getResources().getDisplayMetrics().densityDpi;
		_worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "PdfWorker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void postToWorkerThread(final Runnable runnable) {
		if (_worker.isShutdown()) {
			return;
		}
		_worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					DpsLog.e(DpsLogCategory.PDF, t, "PDF worker task failed");
				}
			}
		});
	}

	/**
	 * The native engine drops its cached page tiles here. The stand-in draws every request from
	 * the file and caches nothing.
	 */
	public void trimCache(ARDocViewManager manager) {
		DpsLog.d(DpsLogCategory.PDF, "ARViewer.trimCache");
	}

	public void setDPI(double dpi) {
		_dpi = dpi;
	}

	public double getDPI() {
		return _dpi;
	}

	public void close() {
		_worker.shutdownNow();
	}
}
