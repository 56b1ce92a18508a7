/*
 * Builds a zip from a file or a directory tree: zipFiles opens the output and picks the top-level
 * items, and addToZip recurses into directories, adding each folder's path to the entry names.
 */
package com.cyvolio.cloud.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * 文件或目录压 成zip
	 * 
	 * @param source 源文件或在目录
	 * @param target 目标zip文件
	 * @throws IOException
	 */
	public static void zipFiles(File source, File target) throws IOException {
		ZipOutputStream zipOut = null;
		try {
			// Errors while adding a single file are printed and not thrown, so the caller may get
			// a partial zip without knowing.
			zipOut = new ZipOutputStream(new FileOutputStream(target));
			if (source.isFile()) {// 是文件
				addToZip(zipOut, source, "");
			} else {// 是目录
				// The directory's own name is left out, so a folder logs holding a.txt and
				// sub/b.txt gives the entries a.txt and sub/b.txt.
				File files[] = source.listFiles();
				for (int i = 0; i < files.length; i++) {
					addToZip(zipOut, files[i], "");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (zipOut != null) {
					// Closing the stream also writes the zip's central directory, so the archive
					// is complete only after this call.
					zipOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void addToZip(ZipOutputStream zipOut, File file,
			String parentPath) throws IOException {
		// Directories get no entry of their own, so an empty folder leaves nothing in the archive.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				addToZip(zipOut, files[i], parentPath + file.getName() + "/");
			}
		} else {
			byte[] buff = new byte[4096];
			int len;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				zipOut.putNextEntry(new ZipEntry(parentPath + file.getName()));
				while ((len = fis.read(buff)) != -1) {
					zipOut.write(buff, 0, len);
				}
				zipOut.closeEntry();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
