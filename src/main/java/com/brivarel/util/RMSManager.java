package com.brivarel.util;

import android.content.Context;

import com.brivarel.platform.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Numbered records (3 saved input values, 7 user settings), each kept as the file
 * Settings.getRmsNamePrefix() + index in the app's files folder. set holds a record in memory,
 * save writes it to its file.
 */
public class RMSManager {
	private static final Hashtable<Integer, byte[]> sRecords = new Hashtable<Integer, byte[]>();
	/** Records set but not saved since; a re-init keeps them rather than the older file. */
	private static final HashSet<Integer> sUnsaved = new HashSet<Integer>();
	private static java.io.File sDir;

	/**
	 * Loads every record file of the files folder. Records set in this process but not saved yet
	 * stay as they are, unless the files folder is another one than at the last init.
	 */
	public static synchronized void init() throws IOException {
		Context context = ImageUtil.getContext();
		if (context == null) {
			throw new IOException("no context for the record store");
		}
		java.io.File dir = context.getFilesDir();
		if (sDir != null && !sDir.equals(dir)) {
			sUnsaved.clear();
		}
		sDir = dir;
		for (Integer index : sRecords.keySet().toArray(new Integer[0])) {
			if (!sUnsaved.contains(index)) {
				sRecords.remove(index);
			}
		}
		String prefix = Settings.getRmsNamePrefix();
		java.io.File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (java.io.File f : files) {
			String name = f.getName();
			if (!f.isFile() || !name.startsWith(prefix)) {
				continue;
			}
			int index;
			try {
				index = Integer.parseInt(name.substring(prefix.length()));
			} catch (NumberFormatException e) {
				continue;
			}
			if (!sUnsaved.contains(index)) {
				sRecords.put(index, File.readFile(new FileInputStream(f)));
			}
		}
	}

	/** @return the record, or null when there is none */
	public static synchronized byte[] get(int index) {
		return sRecords.get(index);
	}

	/** Holds the record in memory; save writes it. A null data removes the record. */
	public static synchronized void set(int index, byte[] data) {
		if (data == null) {
			sRecords.remove(index);
		} else {
			sRecords.put(index, data);
		}
		sUnsaved.add(index);
	}

	/**
	 * Writes the record to its file (an absent record deletes the file). Before init the folder is
	 * taken from the context; without one nothing is written.
	 */
	public static synchronized void save(int index) {
		java.io.File dir = sDir;
		if (dir == null) {
			Context context = ImageUtil.getContext();
			if (context == null) {
				return;
			}
			dir = context.getFilesDir();
		}
		java.io.File f = new java.io.File(dir, Settings.getRmsNamePrefix() + index);
		byte[] data = sRecords.get(index);
		if (data == null) {
			f.delete();
			sUnsaved.remove(index);
			return;
		}
		FileOutputStream os = null;
		try {
			dir.mkdirs();
			os = new FileOutputStream(f);
			os.write(data);
			sUnsaved.remove(index);
		} catch (IOException e) {
			if (L.ERROR) {
				L.e("RMSManager", "cannot save record " + index, e);
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
