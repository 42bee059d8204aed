/*
 * Wraps the stream that the multipart body is written to and reports a running byte count to an
 * optional listener. The count covers the whole body, including part headers and boundaries, not
 * only file bytes. Names are sent as UTF-8 in browser-compatible mode.
 */
package cn.lorsatix.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 可报告已发送字节数的MultipartEntity
 */
@SuppressWarnings("deprecation")
public class FileUploadMultipartEntity extends MultipartEntity {

	private ProgressListener listener;

	/**
	 * Receives the total number of bytes written so far, not the size of the last chunk, on the
	 * thread doing the write.
	 */
	public interface ProgressListener {
		void transferred(long num);
	}

	public FileUploadMultipartEntity() {
		// 文件名按UTF-8发送, 中文文件名不致变成"?"
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
	}

	public void setPropressListener(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counter is made for each writeTo call, so a body that is written twice starts
		// again from 0.
		super.writeTo(new CountingOutputStream(outstream));
	}

	private class CountingOutputStream extends FilterOutputStream {
		private long transferred = 0;

		CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Bytes are counted only after the underlying write returns, so a failed write is not
			// reported. Overriding this method also forwards whole blocks, which
			// FilterOutputStream would otherwise write one byte at a time.
			out.write(b, off, len);
			transferred += len;
			if (listener != null) {
				listener.transferred(transferred);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if (listener != null) {
				listener.transferred(transferred);
			}
		}
	}
}
