/*
 * Receives archived folios and folio downloads to monitor.
 */
package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.model.Folio;

public interface DownloadManager {
	void informOfArchive(Folio folio);

	void monitor(BaseFolioDownload<?> download);
}
