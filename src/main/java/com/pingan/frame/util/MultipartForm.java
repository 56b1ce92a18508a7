/*
 * Builds a multipart body in two parallel lists: heads holds each part's header bytes, and sources
 * holds the file behind that part or null for a text field, so index i in both describes one part.
 * getContentLength must count exactly what writeTo writes: every head, each file's bytes plus its
 * closing CRLF, and the final boundary.
 */
package com.pingan.frame.util;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.HttpThread;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data 请求体：文本字段与文件，写出时向请求回调上传进度
 */
public class MultipartForm {

	private static final int BUFFER_SIZE = 8 * 1024;

	private final BaseHttpRequest request;

	private final String boundary = "----" + FileUtils.generateUniqueName();

	// 每一部分的头部(文本字段含其值)，及文件部分的数据源(文本字段为null)
	private final List<byte[]> heads = new ArrayList<byte[]>();

	private final List<ByteSource> sources = new ArrayList<ByteSource>();

	public MultipartForm(BaseHttpRequest request) {
		this.request = request;
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void addField(String name, String value) throws Exception {
		heads.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
		sources.add(null);
	}

	public void addFile(String name, String mimeType, String fileName, ByteSource source) throws Exception {
		heads.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
		sources.add(source);
	}

	public long getContentLength() {
		// Example: one text field and one file of 20000 bytes give both heads plus 20000 plus 2
		// plus the tail.
		long length = getTail().length;
		for (int i = 0; i < heads.size(); i++) {
			length += heads.get(i).length;
			if (sources.get(i) != null) {
				length += sources.get(i).getLength() + 2;
			}
		}
		return length;
	}

	public void writeTo(OutputStream out) throws Exception {
		long total = getContentLength();
		long written = 0;
		for (int i = 0; i < heads.size(); i++) {
			out.write(heads.get(i));
			written += heads.get(i).length;
			ByteSource source = sources.get(i);
			if (source != null) {
				long length = source.getLength();
				// Files go out in 8 KB chunks with a progress report after each: 20000 bytes are
				// written as 8192, 8192 and 3616, so dispatchProgress runs three times. The count
				// reported includes the heads already written but not the CRLF or tail that
				// follow.
				for (long offset = 0; offset < length; offset += BUFFER_SIZE) {
					byte[] data = source.read(offset, (int) Math.min(BUFFER_SIZE, length - offset));
					out.write(data);
					written += data.length;
					HttpThread.dispatchProgress(request, written, total);
				}
				out.write("\r\n".getBytes());
				written += 2;
				source.close();
			}
		}
		out.write(getTail());
		out.flush();
	}

	private byte[] getTail() {
		return ("--" + boundary + "--\r\n").getBytes();
	}
}
