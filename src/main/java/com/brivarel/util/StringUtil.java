package com.brivarel.util;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 字符串工具: URL 解析, 文本折行.
 */
public class StringUtil {

	/**
	 * Resolves url against the page URL base as a browser does: a URL with a scheme stays as is,
	 * "//host/x" takes the base's scheme, "/x" its scheme and host, "?q" replaces the base's
	 * query, "#f" its fragment, and any other path is taken relative to the base's folder, with
	 * "." and ".." segments removed.
	 *
	 * @return the absolute URL; null for a null url; url itself when base is null or has no scheme
	 */
	public static String handleRelURL(String base, String url) {
		if (url == null) {
			return null;
		}
		if (base == null || hasScheme(url)) {
			return url;
		}
		if (!hasScheme(base)) {
			return url;
		}
		int colon = base.indexOf(':');
		String scheme = base.substring(0, colon);
		String rest = base.substring(colon + 1);

		// The base split into authority, path and query (the fragment is dropped).
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			rest = rest.substring(0, hash);
		}
		String authority = null;
		if (rest.startsWith("//")) {
			int end = indexOfAny(rest, "/?", 2);
			authority = rest.substring(2, end);
			rest = rest.substring(end);
		}
		String query = "";
		int q = rest.indexOf('?');
		if (q >= 0) {
			query = rest.substring(q);
			rest = rest.substring(0, q);
		}
		String path = rest;
		String prefix = scheme + ":" + (authority != null ? "//" + authority : "");

		if (url.startsWith("//")) {
			return scheme + ":" + url;
		}
		if (url.length() == 0) {
			return prefix + path + query;
		}
		if (url.startsWith("#")) {
			return prefix + path + query + url;
		}
		if (url.startsWith("?")) {
			return prefix + path + url;
		}

		// The reference's path, then its query/fragment kept as written.
		int end = indexOfAny(url, "?#", 0);
		String refPath = url.substring(0, end);
		String suffix = url.substring(end);
		if (!refPath.startsWith("/")) {
			int slash = path.lastIndexOf('/');
			String folder = slash >= 0 ? path.substring(0, slash + 1) : "/";
			refPath = folder + refPath;
		}
		return prefix + removeDots(refPath) + suffix;
	}

	/** RFC 3986 scheme: an ASCII letter, then letters, digits, '+', '-' or '.', then ':'. */
	private static boolean hasScheme(String s) {
		int colon = s.indexOf(':');
		if (colon <= 0) {
			return false;
		}
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
			if (!letter && (i == 0 || !((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'))) {
				return false;
			}
		}
		return true;
	}

	private static int indexOfAny(String s, String chars, int from) {
		for (int i = from; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return s.length();
	}

	/** "/a/b/../c/./d" gives "/a/c/d"; ".." never climbs above the root. */
	private static String removeDots(String path) {
		String[] segs = path.split("/", -1);
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 1; i < segs.length; i++) {
			String s = segs[i];
			boolean last = i == segs.length - 1;
			if (s.equals(".")) {
				if (last) {
					out.add("");
				}
			} else if (s.equals("..")) {
				if (!out.isEmpty()) {
					out.remove(out.size() - 1);
				}
				if (last) {
					out.add("");
				}
			} else {
				out.add(s);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : out) {
			sb.append('/').append(s);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/**
	 * Wraps text into lines no wider than the width, character by character (Chinese text has no
	 * spaces); '\n' also ends a line. The first line may have its own width. A character wider
	 * than the line still gets a line of its own.
	 *
	 * @return the lines; the whole text as one line when width <= 0; none for null text
	 */
	public static Vector<String> format(String text, Font font, int firstLineWidth, int width) {
		Vector<String> lines = new Vector<String>();
		if (text == null) {
			return lines;
		}
		if (width <= 0) {
			lines.addElement(text);
			return lines;
		}
		StringBuilder line = new StringBuilder();
		int limit = firstLineWidth;
		int i = 0;
		while (i < text.length()) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (cp == '\r') {
				continue;
			}
			if (cp == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				limit = width;
				continue;
			}
			int len = line.length();
			line.appendCodePoint(cp);
			if (len > 0 && font.stringWidth(line.toString()) > limit) {
				lines.addElement(line.substring(0, len));
				line.delete(0, len);
				limit = width;
			}
		}
		if (line.length() > 0 || lines.isEmpty()) {
			lines.addElement(line.toString());
		}
		return lines;
	}
}
