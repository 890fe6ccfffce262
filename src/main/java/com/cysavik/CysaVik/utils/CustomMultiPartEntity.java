/*
 * Wraps a multipart HTTP body so that writing it reports progress: writeTo passes the parent's
 * output through a counting stream, which after each write tells the listener the bytes sent so
 * far and the total given to setTotalSize.
 */
package com.cysavik.CysaVik.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cuerpo multipart que avisa al listener de los bytes enviados segun se escriben.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num, long totalSize);
	}

	private final ProgressListener listener;
	/**
	 * Reported as is, never computed; stays 0 unless setTotalSize runs before writeTo.
	 */
	private long totalSize;

	public CustomMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream));
	}

	private class CountingOutputStream extends FilterOutputStream {

		/**
		 * Starts at 0 for each writeTo call, since each call wraps a new stream.
		 */
		private long transferred = 0;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			if (listener != null) listener.transferred(transferred, totalSize);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if (listener != null) listener.transferred(transferred, totalSize);
		}
	}

}
