package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.model.Folio;

import javax.inject.Inject;

/**
 * Archives an installed folio: its content is removed from the device and it is no longer
 * installed or viewable, while it stays in the library. The {@link DownloadManager} is told.
 */
@DatabaseTable(tableName = "folioArchive")
public class FolioArchive extends Operation<Void> {

	@Inject static DownloadManager _downloadManager;

	@DatabaseField(columnName = BaseFolioDownload.FOLIO, foreign = true)
	private Folio _folio;

	public FolioArchive() {
		super(true);
	}

	public FolioArchive(Folio folio) {
		super(true);
		_folio = folio;
		setOwner(folio);
	}

	public Folio getFolio() {
		return _folio;
	}

	@Override
	protected void doWork() throws Throwable {
		// reset removes the folio's files and marks it and its parts as not installed
		_folio.reset(_key);
		_folio.persist();
		_downloadManager.informOfArchive(_folio);
	}
}
