package com.cysavik.CysaVik.base.entity;

/**
 * Progress of a file transfer, sent to a Handler: bytes done, total bytes and the file it is for.
 */
public class TransferFileStatus {

	private long count;
	private long totalSize;
	private String reference;

	/**
	 * No setters: a new status is built for every progress report.
	 */
	public TransferFileStatus(long count, long totalSize, String reference) {
		this.count = count;
		this.totalSize = totalSize;
		this.reference = reference;
	}

	public long getCount() {
		return count;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getReference() {
		return reference;
	}

}
