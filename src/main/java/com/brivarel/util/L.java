/*
 * Forwards tagged messages to Android's Log at four levels, and a null message is logged as the
 * text "null". The three switches are not read here; callers such as RMSManager check them before
 * calling.
 */
package com.brivarel.util;

import android.util.Log;

/**
 * 日志输出, 调用者先判断 DEBUG / WARN / ERROR 开关再调用.
 */
public class L {
	public static boolean DEBUG = false;
	public static boolean WARN = true;
	public static boolean ERROR = true;

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
