package com.adobe.reader;

import android.content.Context;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PdfLibrary {
	private static boolean _initialized = false;
	private static Context _appContext = null;
	private static ARViewer _arViewer = null;
	private static PdfDocument _currentPdf = null;
	private static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    /* ************************************************************************************************/

    public PdfLibrary(Context context) {

        if (null == context) {
            throw new NullPointerException("context was null");
        }
        String libDir = context.getApplicationInfo().dataDir + "/lib";
        _initialized = JNIInitializer.ensureInit(libDir + "/libAdobeReader.so");

        if (_initialized) {
            _appContext = context;
            ARApp.init(_appContext);
            _pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
            _arViewer = new ARViewer(_appContext, this);
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
        }

        return;
    }

	/* ************************************************************************************************/

	public synchronized void close() {
		// Release the viewer, the PdfDocument map and the app state.
		if (_initialized) {
			if (_arViewer != null) {
				_arViewer.close();
				_arViewer = null;
			}
			
			if (_pdfDocMap != null) {
				_pdfDocMap.clear();
				_pdfDocMap = null;
			}

			ARApp.close();
			_appContext = null;
			_initialized = false;
		}

		return;
	}

	public synchronized PdfDocument newPdfDocument(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		if (!_initialized) {
			return null;
		}

		ARApp.getBitmapPool().onNewPDFDocument();

		// Using a map to store PdfDocument.
		PdfDocument refPdf = _pdfDocMap.get(filePath);

		if (refPdf == null) {
			refPdf = new PdfDocument(this, filePath);
			_pdfDocMap.put(filePath, refPdf);
		}

		refPdf.AddRef();

		return refPdf;
	}

	public synchronized void releasePdfDocument(PdfDocument pdf) {
		if (!_initialized) {
			return;
		}

		if (pdf != null) {

			int refCount = pdf.Release();

			if (refCount == 0) {
				// No one holds this pdf, opened state should be disabled.
				DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdf.getFilePath());

				pdf.close();
				_pdfDocMap.remove(pdf.getFilePath());
			}
		}

		return;
	}

	public synchronized void onGetPageBitmap(PdfDocument pdf) {
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdf.getFilePath());

		pdf.AddRef(); // Taken first, so a pdf that is already current is not closed by the release below.
		releasePdfDocument(_currentPdf); // Release the current pdf object if any.

		_currentPdf = pdf; // The pdf must be assigned to _currentPdf (even it's the same pdf as current), to signify some page is viewing or will be viewing this pdf.

		return;
	}

	public void postToWorkerThread(Runnable runnable) {
		if (_arViewer != null) {
			_arViewer.postToWorkerThread(runnable);
		}

		return;
	}

	public synchronized void releaseResources() {
		if (!_initialized) {
			// Library initialization failed, so no need to perform the process.
			return;
		}

		// Release the current pdf.
		releasePdfDocument(_currentPdf);
		_currentPdf = null;

		if (!_pdfDocMap.isEmpty()) {
			DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());

			for (Map.Entry<String, PdfDocument> entry : _pdfDocMap.entrySet()) {
				entry.getValue().close();
			}

			_pdfDocMap.clear();
		}

		trimCache(null);
		ARApp.getBitmapPool().releaseResource();
	}

	public synchronized void trimCache(ARDocViewManager manager) {
		if (_arViewer != null) {
			_arViewer.trimCache(manager);
		}

		return;
	}

	public void setDPI(final double newDPI) {
		if (_arViewer != null) {
			_arViewer.setDPI(newDPI);
		}

		return;
	}

	public double getDPI() {
		if (_arViewer != null) {
			return _arViewer.getDPI();
		}

		return 0.0;
	}

	public PdfDocument getCurrentPdf() {
		return _currentPdf;
	}
}
