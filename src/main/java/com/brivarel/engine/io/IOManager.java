package com.brivarel.engine.io;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.base.TaskWorker;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.platform.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * The IO thread: fetches a task's URL (its data) over HTTP with its method (its type; a POST sends
 * the URL's query as its body), the shop's headers and user agent. It reports to the task's owner
 * as tasker 1: operation 27 with the new URL after a redirect, then 22 when done, the data an
 * InputStream of the body and the type the content type, or the task failed. Only a page's own
 * request (a task without an element) is told of redirects.
 * An image download (a task whose owner is an IconCacheObject) goes through a disk cache under
 * Settings.getCacheRootDir(), one file per URL, the oldest dropped beyond Settings.getMaxCacheSize().
 */
public class IOManager extends TaskWorker {
	private static IOManager instance;
	private volatile HttpURLConnection mConnection;

	private IOManager() {
		super("IOManager");
	}

	public static synchronized IOManager getInstance() {
		if (instance == null)
			instance = new IOManager();
		return instance;
	}

	protected void onCancel(Task task) {
		HttpURLConnection connection = mConnection;
		if (connection != null)
			connection.disconnect();
	}

	protected void process(Task task) {
		File cached = task.getOwner() instanceof IconCacheObject ? cacheFile((String) task.getData()) : null;
		try {
			byte[] body = cached != null && cached.isFile() ? readCached(cached) : null;
			if (body == null) {
				body = fetch(task);
				if (task.isCanceled())
					return;
				if (cached != null)
					store(cached, body);
			}
			task.setData(new ByteArrayInputStream(body));
			task.complete();
		} catch (IOException e) {
			if (task.isCanceled())
				return;
			task.fail(-1, e.getMessage() == null ? e.toString() : e.getMessage());
		}
		task.callback(1, 22);
	}

	private byte[] fetch(Task task) throws IOException {
		String url = (String) task.getData();
		String method = task.getType() == null ? "GET" : task.getType().toUpperCase();
		for (int redirects = 0;; redirects++) {
			String target = url;
			String form = null;
			int query = url.indexOf('?');
			if ("POST".equals(method) && query >= 0) {
				target = url.substring(0, query);
				form = url.substring(query + 1);
			}
			HttpURLConnection c = openConnection(target);
			mConnection = c;
			try {
				c.setInstanceFollowRedirects(false);
				c.setRequestMethod(method);
				if (form != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = c.getOutputStream();
					out.write(form.getBytes("UTF-8"));
					out.close();
				}
				int code = c.getResponseCode();
				String location = c.getHeaderField("Location");
				if (code >= 300 && code < 400 && location != null) {
					if (redirects >= Settings.getMaxNetworkRedirects())
						throw new IOException("too many redirects");
					url = new URL(new URL(target), location).toString();
					if (code != 307 && code != 308)
						method = "GET";
					if (task.getElement() == null) {
						// only a page's own request learns its new address
						task.setData(url);
						task.setType(method);
						task.setParameter(Integer.valueOf(27));
						task.callback(1, 27);
					}
					continue;
				}
				if (code >= 400)
					throw new IOException("HTTP " + code);
				String type = c.getContentType();
				if (type != null && type.indexOf(';') >= 0)
					type = type.substring(0, type.indexOf(';')).trim();
				task.setType(type);
				return com.brivarel.util.File.readFile(c.getInputStream());
			} finally {
				c.disconnect();
				mConnection = null;
			}
		}
	}

	/** A connection to the URL with the shop's headers and user agent. */
	public static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);
		Settings settings = Settings.getInstance();
		if (settings != null && settings.getHeaders() != null) {
			for (Map.Entry<String, String> h : settings.getHeaders().entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
		}
		if (Settings.getUserAgent() != null && Settings.getUserAgent().length() > 0)
			c.setRequestProperty("User-Agent", Settings.getUserAgent());
		return c;
	}

	/** The cache file of an image URL: the URL's MD5 in hex, in the cache folder. */
	private static File cacheFile(String url) {
		if (url == null || Settings.getInstance() == null)
			return null;
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
				name.append(String.format("%02x", b & 0xff));
			return new File(Settings.getCacheRootDir(), name.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/** A cached picture, marked as just used; null when it cannot be read. */
	private static byte[] readCached(File file) {
		try {
			byte[] body = com.brivarel.util.File.readFile(new FileInputStream(file));
			file.setLastModified(System.currentTimeMillis());
			return body;
		} catch (IOException e) {
			return null;
		}
	}

	/** Keeps a download, then drops the least recently used others while the cache is too big. */
	private static synchronized void store(File file, byte[] body) {
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs())
			return;
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(body);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			return;
		}
		File[] files = dir.listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > Settings.getMaxCacheSize(); i++) {
			long length = files[i].length();
			if (!files[i].equals(file) && files[i].delete())
				total -= length;
		}
		// a picture bigger than the whole cache is not kept
		if (total > Settings.getMaxCacheSize())
			file.delete();
	}

	/** Empties the disk cache of downloaded images; true when it is empty. */
	public boolean clearCache() {
		synchronized (IOManager.class) {
			if (Settings.getInstance() == null)
				return true;
			try {
				com.brivarel.util.File.deleteDir(Settings.getCacheRootDir());
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
