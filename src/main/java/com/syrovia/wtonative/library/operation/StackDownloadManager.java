package com.syrovia.wtonative.library.operation;

import android.os.Handler;
import android.os.Looper;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedList;
import java.util.Set;

/**
 * Lets one folio download run at a time. The downloads form a stack: a download that starts (or
 * resumes) goes on top and suspends the one below it; when the top one ends, the download below it
 * that this manager suspended is resumed.
 * <p>
 * The manager is created while the application starts. Once the start is over, it restores the
 * downloads that an earlier run left in the database.
 */
public class StackDownloadManager implements DownloadManager {

	private final MainApplication _app;
	private final LinkedList<BaseFolioDownload<?>> _stack = new LinkedList<BaseFolioDownload<?>>();
	/** Downloads this manager suspended, so only those are resumed by it. */
	private final Set<BaseFolioDownload<?>> _suspended = new HashSet<BaseFolioDownload<?>>();

	public StackDownloadManager(MainApplication app) {
		_app = app;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				restoreDownloads();
			}
		});
	}

	/**
	 * Restores each stored download and attaches it to its folio. A cancelled one is reset and
	 * removed by its postConstruct; one that was running goes on; a paused or failed one waits for
	 * a resume.
	 */
	void restoreDownloads() {
		ObjectGraph graph = _app.getApplicationGraph();
		PersistenceManager persistenceManager = graph.get(PersistenceManager.class);
		List<BaseFolioDownload<?>> downloads = new ArrayList<BaseFolioDownload<?>>();
		try {
			downloads.addAll(persistenceManager.getDao(FolioDownload.class).queryForAll());
			downloads.addAll(persistenceManager.getDao(FolioUpdate.class).queryForAll());
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read the stored downloads");
			return;
		}
		for (BaseFolioDownload<?> download : downloads) {
			graph.inject(download);
			download.postConstruct();
			if (download.getState() == OperationState.CANCELLED || download.getFolio() == null) {
				continue;
			}
			DpsLog.d(DpsLogCategory.DOWNLOAD, "Restored %s of %s", download, download.getFolio().getId());
			if (download.getState() == OperationState.ACTIVE) {
				try {
					download.start(graph.get(BackgroundExecutor.class));
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e);
				}
			}
		}
	}

	/**
	 * Puts the download on top of the stack, suspending the active download that was there.
	 */
	@Override
	public void monitor(BaseFolioDownload<?> download) {
		synchronized (this) {
			BaseFolioDownload<?> top = _stack.peek();
			if (top == download) {
				return;
			}
			_stack.remove(download);
			_suspended.remove(download);
			_stack.push(download);
			download.getWorkDoneSignal().add(_doneHandler);
			if (top != null && top.isActive() && top.suspend()) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "%s suspends %s", download, top);
				_suspended.add(top);
				top.trackPausedByAnotherDownload();
			}
		}
	}

	/**
	 * An archived folio's download, if any, leaves the stack.
	 */
	@Override
	public void informOfArchive(Folio folio) {
		for (BaseFolioDownload<?> download : snapshot()) {
			if (folio.equals(download.getFolio())) {
				remove(download);
			}
		}
	}

	private synchronized BaseFolioDownload<?>[] snapshot() {
		return _stack.toArray(new BaseFolioDownload<?>[_stack.size()]);
	}

	/**
	 * Takes the download off the stack. If it was on top, the next download that this manager
	 * suspended is resumed.
	 */
	private void remove(BaseFolioDownload<?> download) {
		BaseFolioDownload<?> next = null;
		synchronized (this) {
			boolean wasTop = _stack.peek() == download;
			_stack.remove(download);
			_suspended.remove(download);
			if (wasTop) {
				for (BaseFolioDownload<?> candidate : _stack) {
					if (_suspended.remove(candidate)) {
						next = candidate;
						break;
					}
				}
			}
		}
		download.getWorkDoneSignal().remove(_doneHandler);
		if (next != null) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "%s resumes after %s", next, download);
			next.resume();
		}
	}

	private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler =
			new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			remove((BaseFolioDownload<?>) download);
		}
	};
}
