/*
 * Inflates a whole gzip byte array in memory, copying 4096-byte chunks into a growing buffer until
 * the end of the stream.
 */
package com.brivarel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压.
 */
public class GZip {
	public static byte[] unZip(byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("no data");
		}
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			// Closing in finally frees the inflater even when a corrupt stream throws partway
			// through.
			in.close();
		}
	}
}
