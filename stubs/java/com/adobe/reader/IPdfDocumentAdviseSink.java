// Part of the stand-in for the native PDF engine (libAdobeReader.so), which this project does not have.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Receives the page bitmaps of a PdfDocument, on the PDF worker thread.
 */
public interface IPdfDocumentAdviseSink {
	void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect);
}
