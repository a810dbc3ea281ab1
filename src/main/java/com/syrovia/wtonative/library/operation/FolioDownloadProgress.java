package com.syrovia.wtonative.library.operation;

/**
 * The progress of a whole folio download: the byte counters of {@link DownloadProgress}, the
 * bytes requested so far and the step the download is at. A null argument to cloneForUpdate keeps
 * this object's value.
 */
public class FolioDownloadProgress extends DownloadProgress {

	/**
	 * The steps of a folio download, in the order they happen.
	 */
	public enum State {
		QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
	}

	private long _totalRequestedBytes = 0;
	private State _state = State.QUOTA_PENDING;

	public FolioDownloadProgress(long totalBytes) {
		super(totalBytes);
	}

	public long getTotalRequestedBytes() {
		return _totalRequestedBytes;
	}

	public State getState() {
		return _state;
	}

	/**
	 * Returns a new progress with the given values; each null argument keeps this object's value.
	 */
	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded,
			Long bytesExtracted, Long bytesValidated, State state) {
		FolioDownloadProgress newProgress = new FolioDownloadProgress(totalBytes != null ? totalBytes : getTotalBytes());
		override(newProgress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
		newProgress._totalRequestedBytes = totalRequestedBytes != null ? totalRequestedBytes : _totalRequestedBytes;
		newProgress._state = state != null ? state : _state;
		return newProgress;
	}

	@Override
	public String toString() {
		return _state + " " + getBytesDownloaded() + "/" + getTotalBytes();
	}
}
