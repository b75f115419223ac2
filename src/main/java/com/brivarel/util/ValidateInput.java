package com.brivarel.util;

import java.util.regex.Pattern;

/**
 * 输入校验. Every format check is false for null or empty text (CWebInput checks notNull
 * separately); isValidate accepts empty text, since no character breaks the rule.
 */
public class ValidateInput {
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern TIME = Pattern.compile("([01]?\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?");
	private static final Pattern EMAIL = Pattern
			.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
	private static final Pattern POSTAL = Pattern.compile("\\d{6}");
	/** Area code of 3-4 digits starting with 0, an optional '-', then 7-8 digits. */
	private static final Pattern TELEPHONE = Pattern.compile("0\\d{2,3}-?\\d{7,8}");
	private static final Pattern URL = Pattern.compile(
			"(https?|ftp)://[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(:\\d{1,5})?([/?#]\\S*)?",
			Pattern.CASE_INSENSITIVE);

	/** @return true for null or text of blanks only */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** yyyy-MM-dd (month and day may drop the leading 0) naming a real day, 2024-02-29 yes, 2023-02-29 no. */
	public static boolean isDate(String s) {
		if (s == null) {
			return false;
		}
		java.util.regex.Matcher m = DATE.matcher(s);
		if (!m.matches()) {
			return false;
		}
		int year = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		int day = Integer.parseInt(m.group(3));
		if (month < 1 || month > 12 || day < 1) {
			return false;
		}
		int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		int max = days[month - 1];
		if (month == 2 && (year % 4 == 0 && year % 100 != 0 || year % 400 == 0)) {
			max = 29;
		}
		return day <= max;
	}

	/** HH:mm or HH:mm:ss, 00:00 to 23:59:59. */
	public static boolean isTime(String s) {
		return s != null && TIME.matcher(s).matches();
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s).matches();
	}

	/** Dotted IPv4, four parts of 0-255. */
	public static boolean isIpAddress(String s) {
		if (s == null) {
			return false;
		}
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			if (p.length() < 1 || p.length() > 3) {
				return false;
			}
			for (int i = 0; i < p.length(); i++) {
				if (p.charAt(i) < '0' || p.charAt(i) > '9') {
					return false;
				}
			}
			if (Integer.parseInt(p) > 255) {
				return false;
			}
		}
		return true;
	}

	/** 11 digits starting with 1. */
	public static boolean isMobileNum(String s) {
		return s != null && MOBILE.matcher(s).matches();
	}

	/** 6 digits. */
	public static boolean isPostalCode(String s) {
		return s != null && POSTAL.matcher(s).matches();
	}

	/** Fixed line such as 010-12345678 or 0755-1234567. */
	public static boolean isTelephoneNum(String s) {
		return s != null && TELEPHONE.matcher(s).matches();
	}

	/** An http, https or ftp URL with a host. */
	public static boolean isURL(String s) {
		return s != null && URL.matcher(s).matches();
	}

	/**
	 * Every character must belong to a class the mask enables: 1 Chinese (U+4E00 to U+9FA5), 2
	 * English letters, 4 digits, 8 symbols (printable ASCII punctuation, no space).
	 */
	public static boolean isValidate(String s, int mask) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok;
			if (c >= '\u4e00' && c <= '\u9fa5') {
				ok = (mask & 1) != 0;
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				ok = (mask & 2) != 0;
			} else if (c >= '0' && c <= '9') {
				ok = (mask & 4) != 0;
			} else if (c > ' ' && c < 0x7f) {
				ok = (mask & 8) != 0;
			} else {
				ok = false;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}
}
