/*
 * Holds the shop client's process-wide configuration in one Settings object plus static fields
 * that are read through getters. init(Context) builds storage paths under external storage and
 * reads the device IMEI and phone number. It then loads the saved font index, cache index and
 * client ID, builds the HTTP header table, and clears the cache when the installed versionName
 * differs from the stored one. Last, it composes the user agent. Getters such as
 * getProgramRootDir, getCacheRootDir and getErrorPage dereference the instance, so init must run
 * first. initShopInfo fills the shop fields from an asset. The user agent and the MPartner header
 * show those values only if initShopInfo ran before init.
 */
package com.brivarel.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.brivarel.keystore.HandleKey;
import com.brivarel.shop8228.entry.R;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.File;
import com.brivarel.util.GZip;
import com.brivarel.util.RMSManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Settings {
	// **********数据通信模块使用
	/**
	 * 并发最大数量
	 */
	private static int maxIOConnections = 4;
	/**
	 * 网络重定向次数
	 */
	private static int maxNetworkRedirects = 7;

	/**
	 * 网络重试次数
	 */
	private static int maxNetworkRetries = 3;
	/**
	 * 网络重试等待时间
	 */
	private static int networkRetryDelay = 300;

	private Settings() {
	}

	/**
	 * Returns null until init has created the instance.
	 */
	public static Settings getInstance() {
		return instance;
	}

	/**
	 * 初始化系统参数
	 * 
	 * @param context
	 *            应用 Context
	 * @return bool 是否初始化成功
	 */
	public static boolean init(Context context) {
		// Only the first call builds paths, device info, stored settings and the user agent; later
		// calls just rebuild the headers from the current static values.
		if (instance == null) {// 若是第一次进行初始化
			instance = new Settings();
			if (instance == null) {
				return false;
			}
			instance.mContext = context;
			// 初始化存放数据的文件夹
			instance.mExternalRoot = Environment.getExternalStorageDirectory()
					.getPath() + "/Yuetao8228/";
			instance.versionFile = instance.mExternalRoot + "version.dat";
			downloadDIR = instance.mExternalRoot + "download/";
			userSettingsFile = instance.mExternalRoot + "settings.dat";
			domain = "shopmaker.example";

			// 获得系统信息
			instance.getDeviceInfo();

			// 加载用户配置信息
			instance.loadUserSettings();
			// Runs after getDeviceInfo and loadUserSettings because the headers carry the IMEI,
			// the clientID and font sizes derived from the loaded fontIndex.
			instance.generateHeaders();
			// Sets shopVersion from the package's versionName, which the user agent built next
			// reads through getShopInfo.
			instance.checkVersion();
			// With versionName 1.1.0 and the default shop fields this starts "Brivarel V1.1.0 BrivaRel
			// 1 ANDROID Mozilla/4.0 ...".
			mUserAgent = "Brivarel V" + Settings.getShopInfo()
					+ " Mozilla/4.0 (compatible; MSIE 6.0; Profile/MIDP-2.0 "
					+ "Configuration/CLDC-1.0)";
			return true;
		} else {
			// Repeat calls keep the stored context, paths and clientID; screen size or font
			// changes made through setters reach the headers only here or through generateHeaders.
			instance.generateHeaders();
			return true;
		}
	}

	/**
	 * Persists the font index, cache index and clientID through saveUserSettings.
	 */
	public static void exit() {
		saveUserSettings();
	}

	/**
	 * Compares version.dat with the installed versionName and, on mismatch, wipes the cache
	 * directory and rewrites the file. If the package lookup throws, shopVersion keeps its default
	 * and nothing else happens.
	 */
	private void checkVersion() {
		InputStream is = null;
		OutputStream os = null;
		try {
			shopVersion = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
			Object file = File.openFile(versionFile);
			is = File.openInputStream(file);
			byte[] data = File.readFile(is);
			String value = null;
			if (data != null) {
				value = new String(data);
			}

			// A stored value of null, meaning nothing was read, never equals the version, so the
			// cache is cleared and version.dat is written.
			if (shopVersion != null && shopVersion.equals(value)) {
				return;
			}
			/*删除原有文件*/
			File.deleteDir(Settings.getCacheRootDir());
			os = File.openOutputStream(file);
			if (os != null) {
				File.writeFile(os, shopVersion.getBytes());
				os.close();
			}
			// Cleared so the finally block does not close the stream a second time.
			os = null;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (IOException ex) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 得到最大线程并发数量
	 * 
	 * @return int 线程并发数量
	 */
	public static int getMaxIOConnections() {
		return maxIOConnections;
	}

	/**
	 * 得到最大网络重定向次数
	 * 
	 * @return int 最大网络重定向次数
	 */
	public static int getMaxNetworkRedirects() {
		// Zero or negative values fall back to 7 redirects.
		return maxNetworkRedirects <= 0 ? 7 : maxNetworkRedirects;
	}

	/**
	 * 得到网络重试次数
	 * 
	 * @return int 网络重试次数
	 */
	public static int getMaxNetworkRetries() {
		// Only negative values fall back to 3, so zero retries is a valid setting.
		return maxNetworkRetries < 0 ? 3 : maxNetworkRetries;
	}

	/**
	 * 得到 RMS前缀 此为key起名之用
	 * 
	 * @return String前缀
	 */
	public static String getRmsNamePrefix() {
		return rmsNamePrefix;
	}

	/**
	 * 得到最大图标缓存量
	 * 
	 * @return int 最大图标缓存量
	 */
	public static int getMaxIconCacheSize() {
		return maxIconCacheSize;
	}

	/**
	 * 得到最大icon缓存连接数量
	 * 
	 * @return 最大图标缓存连接数量
	 */
	public static int getMaxIconCacheUnitCount() {
		return maxIconCacheUnitCount;
	}

	/**
	 * 得到图标下载时间
	 * 
	 * @return long 图标下载时间
	 */
	public static long getMaxIconDownloadTime() {
		return maxIconDownloadTime;
	}

	/**
	 * 得到本地缓存文件名称
	 * 
	 * @return string 本地缓存文件URl
	 */
	public static String getCacheFile() {
		return mCacheFile;
	}

	/**
	 * 得到本地缓存过期时间
	 * 
	 * @return long 缓存过期时间
	 */
	public static long getLocalExpired() {
		return mLocalExpired;
	}

	/**
	 * 得到单元格网页缓存大小
	 * 
	 * @return int 单元格网页缓存大小
	 */
	public static int getMaxCacheUnitSize() {
		return maxCacheUnitSize;
	}

	/**
	 * getDefaultSetting does not read this unit size, and maxCacheSize derives from it only once
	 * at class load.
	 */
	public static void setMaxCacheUnitSize(int maxCacheUnitSize) {
		Settings.maxCacheUnitSize = maxCacheUnitSize;
	}

	/**
	 * 得到网页缓存大小
	 * 
	 * @return int 网页缓存大小
	 */
	public static int getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * loadUserSettings overwrites this during init through getDefaultSetting.
	 */
	public static void setMaxCacheSize(int maxCacheSize) {
		Settings.maxCacheSize = maxCacheSize;
	}

	/**
	 * 得到网页最大缓存量
	 * 
	 * @return int 网页最大缓存量
	 */
	public static int getMaxCacheItemSize() {
		return maxCacheItemSize;
	}

	/**
	 * 文件下载路径
	 * 
	 * @return String 文件下载路径
	 */
	public static String getFileUrl() {
		return downloadDIR;
	}

	/**
	 * 得到软件根目录
	 * 
	 * @return String 根目录
	 */
	public static String getProgramRootDir() {
		// Requires init; the root path ends with a slash.
		return instance.mExternalRoot;
	}

	/**
	 * 得到cache目录
	 * 
	 * @return String cache目录
	 */
	public static String getCacheRootDir() {
		return instance.mExternalRoot + "cache/";
	}

	/**
	 * 得到缓存最小间隔
	 * 
	 * @return int 缓存最小间隔
	 */
	public static int getTimeGap() {
		return timegap;
	}

	/**
	 * 得到手机屏幕的宽度
	 * 
	 * @return int 手机屏幕的宽度
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * 设置手机屏幕的宽度
	 * 
	 * @return 无
	 */
	public static void setScreenWidth(int width) {
		screenWidth = width;
	}

	/**
	 * 得到手机屏幕的高度
	 * 
	 * @return int 手机屏幕的高度
	 */
	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * 设置手机屏幕的高度
	 * 
	 * @return 无
	 */
	public static void setScreenHeight(int height) {
		screenHeight = height;
	}

	/**
	 * 得到中文字体大小
	 * 
	 * @return int 中文字体大小
	 */
	public String getFontsize_TC() {
		return fontsize_TC;
	}

	/**
	 * 得到英文字体大小
	 * 
	 * @return 英文字体大小
	 */
	public String getFontsize_EN() {
		return fontsize_EN;
	}

	public static void setCustomerFontSize(int size) {
		customerFontSize = size;
	}

	/**
	 * Shifts the base sizes by one step according to customerFontSize. For example, with 25 the
	 * value 18 becomes 25. With 15 the value 25 becomes 18. Any other customerFontSize, or a size
	 * not listed, returns fontSize unchanged.
	 */
	public static int mapFontSize(int fontSize) {
		switch (customerFontSize) {
		case 15:
			switch (fontSize) {
			case 18:
				return 15;
			case 25:
				return 18;
			case 40:
				return 25;
			}
			break;
		case 25:
			switch (fontSize) {
			case 15:
				return 18;
			case 18:
				return 25;
			case 25:
				return 40;
			}
			break;
		default:
			break;
		}
		return fontSize;
	}

	/**
	 * 在使用数据通信加密时使用
	 * 
	 * @return
	 */
	public static String getKey() {
		return shopKey;
	}

	/**
	 * 初始化店铺信息
	 */
	public static void initShopInfo() {
		// Reads the oobe_info.txt asset as an ordered list and assigns entries 0 to 7 by position.
		// Entries after the eighth are ignored, and missing entries leave the defaults. Exceptions
		// are swallowed.
		InputStream dis = null;
		try {
			Vector<String> vct = null;
			dis = File.getAssetsFile("oobe_info.txt");
			if (dis != null) {
				vct = File.getProperties(dis);
			}
			if (vct != null) {
				int size = vct.size();
				for (int i = 0; i < size; ++i) {
					switch (i) {
					case 0:
						shopTitle = vct.elementAt(0);
						break;
					case 1:
						shopAdd = vct.elementAt(1);
						break;
					case 2:
						shopFamily = vct.elementAt(2);
						break;
					case 3:
						shopId = vct.elementAt(3);
						break;
					case 4:
						shopMPartner = vct.elementAt(4);
						break;
					case 5:
						shopKey = vct.elementAt(5);
						break;
					case 6:
						notificationurl = vct.elementAt(6);
						break;
					case 7:
						notificationtime = vct.elementAt(7);
						break;
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 得到店铺信息
	 * 
	 * @return
	 */
	public static String getShopInfo() {
		// With the defaults this yields "1.1.0 BrivaRel 1 ANDROID".
		return shopVersion + " " + shopFamily + " " + shopId + " " + DeviceType;
	}

	/**
	 * 对于发送的ajax请求是否需要加密
	 * 
	 * @return boolean
	 */
	public boolean isEncrypted() {
		return isEncrypted;
	}

	/**
	 * 数据连接延时时间
	 */
	public static int getNetworkRetryDelay() {
		return retryDelay;
	}

	public static int getMaxBackStackSize() {
		return 6;
	}

	/**
	 * Reads the raw resource fully in 4096-byte chunks, decodes it as UTF-8 text, decrypts it with
	 * the page key, gunzips it and decodes the result as UTF-8. Any exception returns null.
	 */
	public static String getErrorPage() {
		String result = null;

		try {
			InputStream in = instance.mContext.getResources().openRawResource(
					R.raw.z999_home_z_errorpagedat);
			byte[] data = new byte[4096];
			// 从资源文件中度数据到数据流里
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(data)) != -1) {
				baos.write(data, 0, len);
			}
			byte[] src = baos.toByteArray();
			// 关闭流
			in.close();
			baos.close();
			String strs = new String(src, "utf-8");
			byte[] par = CryptUtil.decryptString(strs, HandleKey.getPageKey());
			par = GZip.unZip(par);
			result = new String(par, "utf-8");
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Same pipeline as getErrorPage applied to the error widget resource; returns null on any
	 * exception.
	 */
	public static String getErrorWidget() {
		String result = null;
		try {
			InputStream in = instance.mContext.getResources().openRawResource(
					R.raw.zz_zhome_z_errorwidget);
			byte[] data = new byte[4096];
			// 从资源文件中度数据到数据流里
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(data)) != -1) {
				baos.write(data, 0, len);
			}
			byte[] src = baos.toByteArray();
			// 关闭流
			in.close();
			baos.close();
			String strs = new String(src, "utf-8");
			byte[] par = CryptUtil.decryptString(strs, HandleKey.getPageKey());
			par = GZip.unZip(par);
			result = new String(par, "utf-8");
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Writes fontIndex and cacheIndex as one byte each (the low 8 bits), then clientID with
	 * writeUTF. This is the same layout loadUserSettings reads. Returns false only if building the
	 * bytes throws.
	 */
	public synchronized static boolean saveUserSettings() {
		OutputStream os = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = null;
		if (baos != null) {
			dos = new DataOutputStream(baos);
			if (dos != null) {
				try {
					dos.write(fontIndex);
					dos.write(cacheIndex);
					dos.writeUTF(clientID);
				} catch (Exception ex) {
					return false;
				}
			}
			byte[] data = baos.toByteArray();
			try {
				if (baos != null) {
					baos.close();
					baos = null;
				}
			} catch (Exception ex) {
			}
			// Index：7
			RMSManager.set(7, data);
			RMSManager.save(7);

			Object file = File.openFile(userSettingsFile);
			os = File.openOutputStream(file);
			File.writeFile(os, data);
			try {
				os.close();
			} catch (Exception ex) {
			}
		}
		try {
			if (dos != null) {
				dos.close();
			}
			if (baos != null) {
				baos.close();
			}
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * 加载用户配置信息
	 */
	private void loadUserSettings() {
		// Prefers RMS slot 7 and falls back to settings.dat. A missing index byte reads as -1,
		// which getDefaultSetting treats as the default case. A truncated record throws
		// EOFException at readUTF and gets a new clientID.
		byte[] data = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		data = RMSManager.get(7);
		try {
			if (data == null) {
				Object file = File.openFile(userSettingsFile);
				InputStream is = File.openInputStream(file);
				data = File.readFile(is);
			}
			if (data != null) {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				if (dis != null) {
					fontIndex = dis.read();
					cacheIndex = dis.read();
					clientID = dis.readUTF();
					if (clientID == null || "".equals(clientID)) {
						clientID = generateClientID();
					}
				}
			}
		} catch (EOFException e) {
			clientID = generateClientID();
		} catch (Exception e) {
		} finally {
			try {
				if (bais != null) {
					bais.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (Exception ex) {
			}
			// Runs even after a failure, so clientID is never left empty and cache and font values
			// are always derived. With nothing stored, fontIndex 0 gives font size 15 and
			// cacheIndex 3 gives 10 MB.
			if (clientID == null || "".equals(clientID)) {
				clientID = generateClientID();
			}
			getDefaultSetting();
		}
	}

	/**
	 * fontIndex 1 maps to 18 and 2 to 25; anything else maps to 15. cacheIndex 0 to 3 maps to 1,
	 * 2, 4 and 10 MB, and anything else to 20 MB. For example, cacheIndex 3 gives 10 × 1048576 =
	 * 10485760 bytes.
	 */
	private void getDefaultSetting() {
		switch (fontIndex) {
		case 1:
			customerFontSize = 18;
			break;
		case 2:
			customerFontSize = 25;
			break;
		default:
			customerFontSize = 15;
			break;
		}
        int minsize = 1024 * 1024;
		switch (cacheIndex) {
		case 0:
            maxCacheSize = 1 * minsize;
			break;
		case 1:
            maxCacheSize = 2 * minsize;
			break;
		case 2:
            maxCacheSize = 4 * minsize;
			break;
		case 3:
            maxCacheSize = 10 * minsize;
			break;
        default:
            maxCacheSize = 20 * minsize;
			break;
		}
	}

	/**
	 * 用于在程序中往ajax请求添加Http头
	 */
	public Hashtable<String,String> getHeaders() {
		return httpHeaders;
	}

	/**
	 * Builds the ID from the current millis, then the time elapsed since mTimeStamp left-padded
	 * with zeros to six digits, then the IMEI. For example, 1234 ms elapsed pads to "001234". With
	 * mTimeStamp still 0, the gap is the full epoch time and gets no padding.
	 */
	private String generateClientID() {
		long current = System.currentTimeMillis();
		String gap = String.valueOf((current - mTimeStamp));
		int len = 6 - gap.length();
		String tmp = "";
		for (int i = 0; i < len; i++) {
			tmp += "0";
		}
		tmp += gap;
		current = System.currentTimeMillis();
		return current + tmp + imei;
	}

	/*
	 * 把ＩＭＥＩ码加密后用于Http请求头，加密失败时返回原值
	 */
	private String getImei(String imeibk) {
		// Null becomes the literal "NULL" before encryption; if encryptString returns null, the
		// plain value is sent.
		if (imeibk == null) {
			imeibk = "NULL";
		}
		String newImei = CryptUtil.encryptString(imeibk, HandleKey.getPageKey());
		if (newImei != null) {
			return newImei;
		} else {
			return imeibk;
		}
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	/**
	 * Replaces the table on every call, so a table fetched earlier through getHeaders keeps its
	 * old values.
	 */
	public void generateHeaders() {
		instance.httpHeaders = new Hashtable<String,String>();
		instance.httpHeaders.put("scrwidth", String.valueOf(screenWidth));
		instance.httpHeaders.put("scrheight", String.valueOf(screenHeight));
		// The order is large, medium, small. For example, customerFontSize 15 gives "18,15,15" and
		// 25 gives "40,25,18".
		String fontsize = String.valueOf(mapFontSize(25)) + ","
				+ String.valueOf(mapFontSize(18)) + ","
				+ String.valueOf(mapFontSize(15));
		instance.httpHeaders.put("cfontSize", fontsize);
		instance.httpHeaders.put("efontSize", fontsize);
		instance.httpHeaders.put("clientid", clientID);

		instance.httpHeaders.put("imei", imei == null ? "NULL" : imei);

		instance.httpHeaders.put("imeibk", getImei(imei));

		// The MPartner header is sent only when the asset supplied a real value, not the "NULL" or
		// "ShopMPartner" placeholders.
		if (shopMPartner != null && !shopMPartner.equals("NULL")
				&& !shopMPartner.equals("ShopMPartner")) {
			instance.httpHeaders.put("MPartner", shopMPartner);
		}
	}

	/**
	 * 获取手机的IMEI码和电话号码
	 */
	private void getDeviceInfo() {
		// Reached during init, where getInstance returns this same object.
		if (this.mContext != null) {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			String phoneNum = tm.getLine1Number();
			Settings setting = Settings.getInstance();
			setting.setImei(imei);
			setting.setPhonenum(phoneNum);
		}
	}

	/**
	 * 得到时戳
	 * 
	 * @return 返回时戳
	 */
	public static long getTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * 设置时戳
	 * 
	 * @param timeStamp
	 *            时戳
	 */
	public static void setTimeStamp(long timeStamp) {
		mTimeStamp = timeStamp;
	}

	/**
	 * 得到Domain
	 * 
	 * @return 返回域名
	 */
	public static String getDomain() {
		return domain;
	}

	/**
	 * 返回私有变量mUserAgent
	 * 
	 * @return mUserAgent
	 */
	public static String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * A value that still contains the text "notificationurl" counts as unset, so the built-in push
	 * address is returned.
	 */
	public static String getNotificationUrl() {
		if (notificationurl != null
				&& notificationurl.indexOf("notificationurl") == -1) {
			return notificationurl;
		}
		return "http://mwp.shopmaker.example/Client-Push-index";
	}

	/**
	 * The configured interval is in seconds and is returned in milliseconds. For example, "600"
	 * gives 600000; a missing or unparsable value gives 3600000.
	 */
	public static int getNotificationTime() {
		int time = 3600;
		if (notificationtime != null
				&& notificationtime.indexOf("notificationtime") == -1) {
			try {
				time = Integer.parseInt(notificationtime);
			} catch (Exception ex) {
			}
		}
		return time * 1000;
	}

	/**
	 * 判断网络是否可用（移动网络或WIFI）
	 * 
	 * @return 网络连接状态:true网络可用
	 */
	public boolean checkNetworkInfo() {
		// Checks mobile first and then Wi-Fi; returns true only if one of them reports CONNECTED.
		ConnectivityManager conMan = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio (or without Wi-Fi) has no info for that type.
		NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = info != null ? info.getState() : null;
		// mobile
		if (mobile == NetworkInfo.State.CONNECTED) {
			return true;
		} else {
			// wifi
			info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = info != null ? info.getState() : null;
			if (wifi == NetworkInfo.State.CONNECTED)
				return true;
		}
		return false;
	}

	public LocationManager getLocationManager() {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// Returns null when the GPS provider is disabled, so callers must check the result.
		if (!locationManager.isProviderEnabled("gps")) {
			return null;
		}
		return locationManager;
	}

	/**
	 * Appended to the shop info string and so to the user agent.
	 */
	public static String DeviceType = "ANDROID";

	/** 系统变量 */
	private static final String mCacheFile = "localcache/cache.properties"; // 本地缓存文件URl

	// ****************************************************************
	// 数据通信模块使用 // 其他模块使用
	private static final long mLocalExpired = 311040000000L; // 本地缓存过期时间(无限）

	/**
	 * Read by getDefaultSetting; 1 and 2 select larger fonts, and any other value selects 15.
	 */
	public static int fontIndex;
	/** 版本号 */
	public static String shopVersion = "1.1.0";
	/** 店铺名称 */
	public static String shopTitle = "悦淘";
	/** 店铺地址 */
	public static String shopAdd = "";
	public static String shopFamily = "BrivaRel";
	/** 店铺编号 */
	public static String shopId = "1";
	/** 用于在发送的Http请求中增加一个 MPartner头 */
	public static String shopMPartner = null;
	/** 数据传输用的密匙 */
	public static String shopKey = null;
	/**
	 * 网络重试等待时间
	 */
	private static int retryDelay = 300;

	/** 对于发送的ajax请求是否需要加密 */
	private boolean isEncrypted = true;
	/** 在生成clientID时使用 */
	private static long mTimeStamp;
	/**
	 * 推送通知地址和间隔
	 */
	private static String notificationurl;
	private static String notificationtime;

	/**
	 * 缓存大小index
	 */
	public static int cacheIndex = 3;
	private static int maxCacheUnitSize = 1024 * 1024;

	/**
	 * Computed once at class load as 20 MB; getDefaultSetting replaces it during init.
	 */
	private static int maxCacheSize = 20 * maxCacheUnitSize;

	/** 最大网络缓存数量 */
	private static int maxCacheItemSize = 1000;

	// *******************
	/** 最大图标缓存量 */
	private static int maxIconCacheSize = 2 * 1024 * 1024;

	/** 最大icon缓存连接数量 */
	private static int maxIconCacheUnitCount = 1024;

	/** 图标下载时间 */
	private static long maxIconDownloadTime = 2 * 1024; // 最大图标下载时间

	private static String domain = "";

	/** 主机唯一编号 */
	private static String clientID = "";

	/** 文件下载位置 */
	private static String downloadDIR = "";

	/** 用户本地存储设置文件 */
	private static String userSettingsFile = "";

	/**
	 * Set once by init and never replaced.
	 */
	private static Settings instance = null;

	private Context mContext;

	/** Http头 */
	private Hashtable<String,String> httpHeaders;

	/** 手机的IMEI码 */
	private String imei = "";
	/** 手机的电话号码 备用 */
	private String phonenum = "";
	/** 本地版本标记文件 */
	private String versionFile = "";
	/** Cache刷新时间间隔 */
	private static int timegap = 0;
	/** 分辨率宽度 */
	private static int screenWidth = 0;
	/** 分辨率高度 */
	private static int screenHeight = 0;
	/** 中文字体 */
	private static String fontsize_TC = "";
	/** 英文字体 */
	private static String fontsize_EN = "";

	/** 用户定义的字体大小 */
	private static int customerFontSize = 18;

	private static String rmsNamePrefix = "APHRMS";

	/** UA，在初始化的时候一次性生成 */
	private static String mUserAgent = "";

	/**
	 * Ends with "/", so callers append file names directly.
	 */
	private String mExternalRoot = "";
}
