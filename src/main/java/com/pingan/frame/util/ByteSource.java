/*
 * Gives one read(offset, length) call over either an in-memory byte array or a read-only
 * RandomAccessFile, and each call returns a new array holding the requested slice. The total
 * length is worked out lazily and cached. After close, read returns null; close releases the file
 * handle once and can delete the file. File reads lock the instance so that each seek and its
 * reads stay together when threads share the file pointer.
 */
package com.pingan.frame.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 源数据输入，字节数组或文件中的数据
 */
public class ByteSource implements Closeable {

	private byte[] bytes;

	private File file;

	/**
	 * Set only for file-backed sources; read checks it before bytes.
	 */
	private RandomAccessFile randomAccess;

	/**
	 * Once close sets this, read returns null without touching either backing.
	 */
	private boolean closed;

	private boolean deleteOnClose = false;

	private long offset = -1;

	private long length = -1; //如果小于0，表示未知

	public ByteSource(byte[] data) {
		bytes = data;
	}

	public static ByteSource open(File file, boolean deleteOnClose) throws FileNotFoundException {
		return new ByteSource(file, deleteOnClose);
	}

	public static ByteSource open(byte[] data) {
		return new ByteSource(data);
	}

	public ByteSource(File file) throws FileNotFoundException {
		this(file, false);
	}

	public ByteSource(File file, boolean deleteOnClose) throws FileNotFoundException {
		this.file = file;
		this.deleteOnClose = deleteOnClose;
		// The file is opened at construction, so a missing or unreadable file fails here with
		// FileNotFoundException.
		randomAccess = new RandomAccessFile(file, "r");
	}

	/**
	 * Returns -1 if neither source is present or the file length can't be read. A failure isn't
	 * cached, so a later call tries again.
	 */
	public long getLength() {
		if (length >= 0) {
			return length;
		}
		if (bytes != null) {
			length = bytes.length;
			return length;
		}
		if (randomAccess != null) {
			try {
				length = randomAccess.length();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			return length;
		}
		return -1;
	}

	public byte[] read(long offset, int length) throws IOException {
		if (closed) {
			return null;
		}
		if (randomAccess != null) {
			return readFromFile(offset, length);
		} else if (bytes != null) {
			// The array branch always returns exactly length bytes; a slice past the end makes
			// arraycopy throw IndexOutOfBoundsException, and offset is cast to int.
			byte[] tem = new byte[length];
			int offset2 = (int) offset;
			System.arraycopy(bytes, offset2, tem, 0, length);
			return tem;
		}
		return null;
	}

	/**
	 * Loops because RandomAccessFile.read may return fewer bytes than asked, and stops at end of
	 * file. Example: a 100-byte file read at 90 for 20 gets 10 bytes, then -1, and the buffer is
	 * trimmed to 10. An offset past the end yields an empty array.
	 */
	protected byte[] readFromFile(long offset, int length) throws IOException {
		if (randomAccess == null) {
			return null;
		}
		byte[] buffer = new byte[length];
		synchronized (this) {
			int offset2 = 0;
			randomAccess.seek(offset);
			do {
				int read = randomAccess.read(buffer, offset2, length - offset2);
				if (read <= 0) {
					break;
				}
				offset2 += read;
				if (length <= offset2) {
					break;
				}
			} while (true);
			if (offset2 != buffer.length) {
				buffer = Arrays.copyOfRange(buffer, 0, offset2);
			}
		}
		return buffer;
	}

	/**
	 * Idempotent under the instance lock; the file is deleted only for sources opened with
	 * deleteOnClose.
	 */
	public void close() {
		synchronized (this) {
			if (!closed) {
				closed = true;
				if (randomAccess != null) {
					try {
						randomAccess.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (file != null && deleteOnClose) {
					file.delete();
				}
			}

		}
	}

}
