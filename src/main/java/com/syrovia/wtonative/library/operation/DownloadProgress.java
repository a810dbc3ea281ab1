/*
 * Holds the byte counts for a download: total, downloaded, validated and extracted. Only the class
 * itself, its subclasses and its package can change the counts. Callers produce new snapshots
 * through cloneForUpdate, where each null argument keeps the current value. The value-based equals
 * and hashCode let two snapshots be compared.
 */
package com.syrovia.wtonative.library.operation;

public class DownloadProgress {
	private long _totalBytes;
	private long _bytesDownloaded;
	private long _bytesValidated;
	private long _bytesExtracted;
	
	/**
	 * The three progress counters start at zero; only the total is taken from the argument.
	 */
	public DownloadProgress(long totalBytes) {
		_totalBytes = 0;
		_bytesDownloaded = 0;
		_bytesValidated = 0;
		_bytesExtracted = 0;
		
		_totalBytes = totalBytes;
	}
	
	protected void setTotalBytes(long totalBytes) {
		_totalBytes = totalBytes;
	}
	
	protected void setBytesDownloaded(long bytesDownloaded) {
		_bytesDownloaded = bytesDownloaded;
	}
	
	protected void setBytesValidated(long bytesValidated) {
		_bytesValidated = bytesValidated;
	}
	
	protected void setBytesExtracted(long bytesExtracted) {
		_bytesExtracted = bytesExtracted;
	}

	public long getTotalBytes() {
		return _totalBytes;
	}

	public long getBytesDownloaded() {
		return _bytesDownloaded;
	}

	public long getBytesValidated() {
		return _bytesValidated;
	}

	public long getBytesExtracted() {
		return _bytesExtracted;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XOR-ing its high and low 32 bits, the same mix that
		// Long.hashCode uses.
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means a subclass instance never equals a plain DownloadProgress,
		// even when all four counts match.
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}
	
	/**
	 * Example: on a snapshot with total 100 and downloaded 40, cloneForUpdate(null, 60L, null,
	 * null) returns total 100 and downloaded 60, with validated and extracted copied. Note that
	 * extracted comes before validated in the argument order.
	 */
	public DownloadProgress cloneForUpdate(Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
		DownloadProgress newProgress = new DownloadProgress((totalBytes != null ? totalBytes : _totalBytes));
		
		override(newProgress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
		
		return newProgress;
	}
	
	/**
	 * Protected so subclasses can copy these four fields into their own clones; the target's
	 * fields are written directly, bypassing the setters.
	 */
	protected void override(DownloadProgress target, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
		target._totalBytes = (totalBytes != null ? totalBytes : _totalBytes);
		target._bytesDownloaded = (bytesDownloaded != null ? bytesDownloaded : _bytesDownloaded);
		target._bytesValidated = (bytesValidated != null ? bytesValidated : _bytesValidated);
		target._bytesExtracted = (bytesExtracted != null ? bytesExtracted : _bytesExtracted);
	}
}
