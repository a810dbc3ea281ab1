package com.syrovia.wtonative.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;
import com.adobe.reader.PdfLibrary;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Owns the one PdfLibrary of the application, created on first use. Documents are shared by path
 * and counted by the library: each newPdfDocument is matched by a releasePdfDocument.
 * A document draws one page at a time, so page requests are queued per document and each
 * bitmap goes to the sink that asked for it, on the PDF worker thread.
 */
@Singleton
public class PdfManager {
    private final Context _context;
    private PdfLibrary _library;
    private final Map<PdfDocument, DocumentQueue> _queues = new HashMap<PdfDocument, DocumentQueue>();

    @Inject
    public PdfManager(Context context) {
        _context = context;
    }

    private synchronized PdfLibrary getLibrary() {
        if (_library == null) {
            _library = new PdfLibrary(_context);
        }
        return _library;
    }

    /**
     * Null when the PDF library could not be initialised.
     */
    public PdfDocument newPdfDocument(String filePath) {
        return getLibrary().newPdfDocument(filePath);
    }

    /**
     * Drops the sink's queued requests for this document and releases one reference to it.
     */
    public void releasePdfDocument(PdfDocument pdf, IPdfDocumentAdviseSink sink) {
        if (pdf == null) {
            return;
        }
        cancelPageBitmap(pdf, sink);
        getLibrary().releasePdfDocument(pdf);
        synchronized (this) {
            DocumentQueue queue = _queues.get(pdf);
            if (queue != null && queue.current == null && queue.pending.isEmpty()) {
                _queues.remove(pdf);
                pdf.detachSink(queue);
            }
        }
    }

    /**
     * Queues the request; the sink receives its bitmap (and owns it) once the pages requested
     * before it on this document are done.
     */
    public void getPageBitmap(PdfDocument pdf, PdfPageBitmapRequest request, IPdfDocumentAdviseSink sink) {
        DocumentQueue queue;
        synchronized (this) {
            queue = _queues.get(pdf);
            if (queue == null) {
                queue = new DocumentQueue(pdf);
                _queues.put(pdf, queue);
                pdf.attachSink(queue);
            }
            queue.pending.add(new Pending(request, sink));
        }
        queue.startNext();
    }

    /**
     * Drops the sink's requests for this document, cancelling the one being drawn.
     */
    public void cancelPageBitmap(PdfDocument pdf, IPdfDocumentAdviseSink sink) {
        DocumentQueue queue;
        boolean cancelCurrent = false;
        synchronized (this) {
            queue = _queues.get(pdf);
            if (queue == null) {
                return;
            }
            Iterator<Pending> it = queue.pending.iterator();
            while (it.hasNext()) {
                if (it.next().sink == sink) {
                    it.remove();
                }
            }
            if (queue.current != null && queue.current.sink == sink) {
                queue.current = null;
                cancelCurrent = true;
            }
        }
        if (cancelCurrent) {
            pdf.cancelGetPageBitmap();
        }
        queue.startNext();
    }

    /**
     * Closes every document still held and empties the caches. Called when the folio view
     * finishes.
     */
    public void releaseResources() {
        synchronized (this) {
            for (Map.Entry<PdfDocument, DocumentQueue> entry : _queues.entrySet()) {
                entry.getKey().detachSink(entry.getValue());
            }
            _queues.clear();
            if (_library == null) {
                return;
            }
        }
        DpsLog.d(DpsLogCategory.PDF, "PdfManager.releaseResources");
        _library.releaseResources();
    }

    private static class Pending {
        final PdfPageBitmapRequest request;
        final IPdfDocumentAdviseSink sink;

        Pending(PdfPageBitmapRequest request, IPdfDocumentAdviseSink sink) {
            this.request = request;
            this.sink = sink;
        }
    }

    private class DocumentQueue implements IPdfDocumentAdviseSink {
        final PdfDocument pdf;
        final ArrayDeque<Pending> pending = new ArrayDeque<Pending>();
        Pending current;

        DocumentQueue(PdfDocument pdf) {
            this.pdf = pdf;
        }

        void startNext() {
            Pending next;
            synchronized (PdfManager.this) {
                if (current != null || pending.isEmpty()) {
                    return;
                }
                next = current = pending.poll();
            }
            pdf.getPageBitmap(next.request);
        }

        @Override
        public void onPageBitmapReady(int pageIndex, int pixelWidth, Bitmap bitmap, Rect visibleRect) {
            Pending done;
            synchronized (PdfManager.this) {
                done = current;
                current = null;
            }
            if (done != null) {
                done.sink.onPageBitmapReady(pageIndex, pixelWidth, bitmap, visibleRect);
            }
            startNext();
        }
    }
}
