/*
 * Gives BaseFolioDownload the folio-download rules: fetch the sections that are not installed,
 * each by starting a SectionDownload, and report pauses, progress, completion, cancel and failure
 * to the tracker and the notification helper. Each section is first mapped to the folio's own
 * Section object, so its installed flag and operation are read on the object the folio holds.
 * Tracker events are named with a "download_" prefix.
 */
package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Section;

import java.sql.SQLException;

/**
 * Downloads a folio that is not installed: every section that is not installed yet, each through
 * a {@link SectionDownload}.
 */
@DatabaseTable(tableName = "folioDownload")
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

	public FolioDownload() {
		super();
	}

	@Override
	protected void downloadSection(Section section) {
		Section own = ownSection(section);
		Operation<?> current = own.getCurrentStateChangingOperation();
		// a section whose operation is still running is already being watched
		if (current != null && current.isActive()) {
			return;
		}
		BaseSectionDownload operation = _operationFactory.createSectionDownload(own);
		watchOperation(own);
		try {
			// A DoubleStartException is logged and not rethrown.
			operation.start(_executor);
		} catch (DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
	}

	@Override
	protected boolean shouldDownloadSection(Section section) {
		return !ownSection(section).isInstalled();
	}

	/**
	 * Sections restored from the database are separate objects; the folio's own ones are changed.
	 */
	private Section ownSection(Section section) {
		// Looked up by id among the folio's sections; a section the folio lacks is used as given,
		// and either way it is tied to this folio.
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
		showProgressNotification();
	}

	protected void showProgressNotification() {
		FolioDownloadProgress progress = getProgress();
		// The total is at least 1, so there is no division by zero, and the percent is capped at
		// 100: 150 of 120 bytes gives 125, shown as 100.
		long total = Math.max(progress.getTotalBytes(), 1);
		_notificationHelper.showDownloadProgress(_getFolio().getId(), getFolioName(),
				(int) Math.min(100, progress.getBytesDownloaded() * 100 / total));
	}

	@Override
	public Dao<FolioDownload, String> getInternalDao() throws SQLException {
		return _persistenceManager.getDao(FolioDownload.class);
	}

	private void track(String event, Throwable error) {
		_trackerService.trackFolioEvent("download_" + event, getFolioName(), error);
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
		// The progress notification appears as soon as the download starts or resumes.
		track("start_resume", null);
		showProgressNotification();
	}

	@Override
	protected void trackRecoverableError(Throwable t) {
		track("recoverable_error", t);
	}

	@Override
	protected void trackComplete() {
		track("complete", null);
		// Completion shows its own notification; cancel and failure instead remove the one for
		// this folio id.
		_notificationHelper.showDownloadComplete(_getFolio().getId(), getFolioName());
	}

	@Override
	protected void trackCancel() {
		track("cancel", null);
		_notificationHelper.cancel(_getFolio().getId());
	}

	@Override
	protected void trackFailure(Throwable t) {
		track("failure", t);
		_notificationHelper.cancel(_getFolio().getId());
	}
}
