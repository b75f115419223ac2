package com.brivarel.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 文件操作. The file handle handed out by openFile is a java.io.File (typed Object for the callers).
 */
public class File {

	/**
	 * Deletes the folder and everything below it. A missing folder is not an error; a file that
	 * cannot be removed is.
	 */
	public static void deleteDir(String path) throws IOException {
		delete(new java.io.File(path));
	}

	private static void delete(java.io.File f) throws IOException {
		if (!f.exists()) {
			return;
		}
		java.io.File[] children = f.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				delete(child);
			}
		}
		if (!f.delete()) {
			throw new IOException("cannot delete " + f.getPath());
		}
	}

	public static void deleteFile(String path) {
		java.io.File f = new java.io.File(path);
		if (f.isFile()) {
			f.delete();
		}
	}

	/** Opens a file of the app's assets folder. */
	public static InputStream getAssetsFile(String name) throws IOException {
		Context context = ImageUtil.getContext();
		if (context == null) {
			throw new IOException("no context to open asset " + name);
		}
		return context.getAssets().open(name);
	}

	/**
	 * Reads the stream as UTF-8 text, one trimmed entry per line (empty lines kept, so entries stay
	 * at their positions). A leading byte order mark is dropped.
	 */
	public static Vector<String> getProperties(InputStream is) throws IOException {
		Vector<String> lines = new Vector<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		boolean first = true;
		while ((line = reader.readLine()) != null) {
			if (first && line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1);
			}
			first = false;
			lines.addElement(line.trim());
		}
		return lines;
	}

	/** @return a java.io.File for the path */
	public static Object openFile(String path) {
		return new java.io.File(path);
	}

	/** @return the file's content stream, or null when the file does not exist */
	public static InputStream openInputStream(Object file) throws IOException {
		java.io.File f = (java.io.File) file;
		if (f == null || !f.isFile()) {
			return null;
		}
		return new FileInputStream(f);
	}

	/** Creates the missing parent folders. @return null when the file cannot be opened */
	public static OutputStream openOutputStream(Object file) {
		java.io.File f = (java.io.File) file;
		if (f == null) {
			return null;
		}
		java.io.File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			return new FileOutputStream(f);
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads the stream to its end and closes it. @return null for a null stream */
	public static byte[] readFile(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		} finally {
			is.close();
		}
	}

	/** Writes and flushes; the caller closes the stream. A null stream writes nothing. */
	public static void writeFile(OutputStream os, byte[] data) {
		if (os == null || data == null) {
			return;
		}
		try {
			os.write(data);
			os.flush();
		} catch (IOException e) {
			if (L.ERROR) {
				L.e("File", "write failed", e);
			}
		}
	}
}
