/*
 * Holds the server base addresses, the shared image display options and a cache that writes
 * bitmaps to files. It also has static helpers that turn raw server values into display text: role
 * codes, user names with masked phone numbers, relative times and one-decimal numbers.
 */
package com.evdevan.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdevan.aq.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 常量和公用方法。后台地址指向本机的后台（端口取 evdevan.port，默认 8086）。
 */
public class ConstUtils {

	/**
	 * Integer.getInteger reads a JVM system property and falls back to 8086 when it is unset or
	 * not a number; every base URL below is built from this once, when the class loads.
	 */
	private static final String HOST = "http://localhost:" + Integer.getInteger("evdevan.port", 8086) + "/";
	// PHP 脚本（xxx.php）
	public static final String BASEURL = HOST + "php/";
	// REST 路径（如 user/id/5）
	public static final String BASEURL2 = HOST + "api/";
	// 图片名
	public static final String IMGURL = HOST + "img/";
	// 下载
	public static final String BASEURL_DOWNLOAD = HOST + "download/";

	// 列表图片、详情大图、头像缩略图的显示选项（加载中和失败时显示浅灰底或默认头像）
	public static final DisplayImageOptions options = pictureOptions();
	/**
	 * Built by the same helper as options, so it has the same settings but is a separate object.
	 */
	public static final DisplayImageOptions options2 = pictureOptions();
	public static final DisplayImageOptions optionsThumb = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_head_large)
			.showImageForEmptyUri(R.drawable.icon_head_large)
			.showImageOnFail(R.drawable.icon_head_large)
			.cacheInMemory(true).cacheOnDisk(true).build();

	// 本地图片缓存（应用的缓存目录）
	public static final BitmapDiskCache mCache = new BitmapDiskCache();

	public static class BitmapDiskCache {
		/** 把图片以 name 为文件名存入应用缓存目录（.jpg/.jpeg 存 JPEG，其他存 PNG）。 */
		public void addBitmapToDiskCache(Context context, String name, Bitmap bitmap) {
			if (name == null || bitmap == null) {
				return;
			}
			// The extension check ignores case, so photo.JPG is saved as JPEG; any other name,
			// including one with no extension, gets PNG, where the quality of 90 has no effect.
			boolean jpeg = name.toLowerCase(Locale.US).endsWith(".jpg") || name.toLowerCase(Locale.US).endsWith(".jpeg");
			try {
				FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
				bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static DisplayImageOptions pictureOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image).showImageOnFail(R.drawable.default_image)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 5 dp at density 0.75 gives 3.75
		// + 0.5 = 4.25, which becomes 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 身份代码转文字：1 老师，2 本科生，3 研究生，4 博士生，5 社会人员；其他为空。 */
	public static String getOwnerType(String ownertype) {
		if (ownertype == null) {
			return "";
		}
		switch (ownertype.trim()) {
			case "1": return "老师";
			case "2": return "本科生";
			case "3": return "研究生";
			case "4": return "博士生";
			case "5": return "社会人员";
			default: return "";
		}
	}

	/** 显示用的用户名：有用户名用用户名，否则用手机号；手机号样的名字打码为 138***678。 */
	public static String getUserName(String username, String mobile) {
		// blank also treats the literal text null as missing, so a username of "null" falls back
		// to the mobile number.
		String name = blank(username) ? mobile : username;
		if (blank(name)) {
			return "";
		}
		if (checkMobilePhoneNumber(name)) {
			// Keeps the first three characters and everything from index 8 on, so an 11-digit
			// number keeps its last three digits.
			name = name.substring(0, 3) + "***" + name.substring(8);
		}
		return name;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 转为相对时间：刚刚、N分钟前、N小时前、昨天 HH:mm；更早的当年显示 MM-dd HH:mm，
	 * 往年显示 yyyy-MM-dd。无法解析时原样返回（null 返回 ""）。
	 */
	public static String getConvertedDateTime(String dateTime) {
		if (dateTime == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(dateTime);
		} catch (ParseException e) {
			return dateTime;
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Counts whole minutes, truncated; a time in the future gives a negative count and so
		// shows 刚刚.
		long minutes = (now.getTimeInMillis() - then.getTimeInMillis()) / 60000;
		Calendar yesterday = (Calendar) now.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// The minute checks come first: a post from 23:30 yesterday viewed at 00:10 today is 40
		// minutes old, so it shows 40分钟前, not 昨天.
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (sameDay(now, then)) {
			// For example, 150 minutes earlier on the same day gives 150 / 60 = 2, shown as 2小时前.
			return (minutes / 60) + "小时前";
		} else if (sameDay(yesterday, then)) {
			return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/** 是否是手机号（中国大陆 11 位）。 */
	public static boolean checkMobilePhoneNumber(String number) {
		return PhoneFormatCheckUtils.isPhoneLegal(number);
	}

	/** 保留一位小数，如 84.333 为 "84.3"。 */
	public static String getFormattedFloat(float value) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale.
		return String.format(Locale.US, "%.1f", value);
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty() || "null".equals(s);
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
