package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Section;

import java.sql.SQLException;

/**
 * Updates an installed folio to its newer server version: only the sections that changed since
 * the installed version (or that are not installed) are fetched, each through a
 * {@link SectionUpdate}.
 */
@DatabaseTable(tableName = "folioUpdate")
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

	/** The folio version that was installed when the update was made. */
	@DatabaseField(columnName = "fromVersion")
	private int _fromVersion;

	public FolioUpdate() {
		super();
	}

	/**
	 * The installed version is kept on the first call only: doWork records the new version as
	 * installed before the sections are compared, and a restored update sets its folio again.
	 */
	@Override
	public void setFolio(Folio folio) {
		super.setFolio(folio);
		if (_fromVersion == 0 && folio != null) {
			_fromVersion = folio.getInstalledVersion();
		}
	}

	@Override
	protected void downloadSection(Section section) {
		Section own = ownSection(section);
		Operation<?> current = own.getCurrentStateChangingOperation();
		if (current != null && current.isActive()) {
			return;
		}
		BaseSectionDownload operation = _operationFactory.createSectionUpdate(own);
		watchOperation(own);
		try {
			operation.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
	}

	/**
	 * A section changed when its server version is newer than the installed folio version.
	 */
	@Override
	protected boolean shouldDownloadSection(Section section) {
		Section own = ownSection(section);
		return !own.isInstalled() || own.getCurrentServerVersion() > _fromVersion;
	}

	private Section ownSection(Section section) {
		Section own = _getFolio().getSections().get(section.getId());
		if (own == null) {
			own = section;
		}
		own.associateFolio(_getFolio());
		return own;
	}

	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "%s done for %s: %s", operation, _getFolio().getId(), operation.getState());
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return _persistenceManager.getDao(FolioUpdate.class);
	}

	private void track(String event, Throwable error) {
		_trackerService.trackFolioEvent("update_" + event, getFolioName(), error);
	}

	@Override
	protected void trackPausedByAnotherDownload() {
		track("paused_by_another_download", null);
	}

	@Override
	protected void trackPaused() {
		track("paused", null);
	}

	@Override
	protected void trackStartResume() {
		track("start_resume", null);
	}

	@Override
	protected void trackRecoverableError(Throwable t) {
		track("recoverable_error", t);
	}

	@Override
	protected void trackComplete() {
		track("complete", null);
		_notificationHelper.showDownloadComplete(_getFolio().getId(), getFolioName());
	}

	@Override
	protected void trackCancel() {
		track("cancel", null);
	}

	@Override
	protected void trackFailure(Throwable t) {
		track("failure", t);
	}
}
