/*
 * Helpers, nearly all static, used across the app: network-type checks, a global click debounce,
 * turning server timestamps into display text, media-duration formatting and image file work. The
 * image path runs computeImageScale to pick a decode sample size. resizeImage then decodes,
 * optionally rotates, hands the bitmap to scaleImageExactly and writes a JPEG into the temp image
 * folder. compressImage re-encodes a file in place. The only shared state is lastClickTime, read
 * and written by needBlockThisClickEvent.
 */
package com.talrarex.tmi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.talrarex.tmi.app.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Tool {

	/**
	 * Time of the last click let through; it starts at 0, so the first call is never blocked.
	 */
	private static long lastClickTime;

	/**
	 * Only the type of the active network decides: Wi-Fi or mobile gives true, while no active
	 * network or any other type gives false.
	 */
	public static boolean isOnline(Context mContext) {
		boolean juge = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// 连接wifi
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			juge = true;
		}
		// 连接移动网络
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			juge = true;
		}
		return juge;
	}

	/**
	 * 判断当次点击事件是否应该被拦截
	 * 
	 * @return boolean
	 */
	public static boolean needBlockThisClickEvent() {
		boolean blockEvent;
		// The window runs from the last accepted click, not the last attempt. A tap at 500 ms is
		// blocked and does not reset the clock, so a tap at 900 ms passes; a gap of exactly 800 ms
		// is still blocked.
		if (System.currentTimeMillis() - lastClickTime > 800) {
			blockEvent = false;
			lastClickTime = System.currentTimeMillis();
		} else {
			blockEvent = true;
		}
		return blockEvent;
	}

	/*
	 * 将时间戳转换为时间
	 */
	public static String TimeStampDate(String timestampString) {
		// The input is whole seconds as decimal text, and multiplying by 1000 gives milliseconds
		// for Date. Non-numeric text throws NumberFormatException, and the result uses the
		// device's default time zone.
		Long timestamp = Long.parseLong(timestampString) * 1000;
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
		return date;
	}

	public boolean jugeSdcardState() {
		// Only MEDIA_MOUNTED counts; a read-only mount or an absent card gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 将bitMap对象存入sd卡中
	 * 
	 * @param bitmap
	 * @param filepath
	 * @param filename
	 * @return
	 */
	public static boolean writeBitmap(Bitmap bitmap, String filepath, String filename) {
		// Any exception while opening or writing is printed and turned into false; the JPEG is
		// written at quality 90.
		boolean result = true;
		try {
			File file = new File(filepath, filename);
			if (file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * @param filepath
	 * @param filename
	 * @return boolean if true this file is exsit
	 */
	public static boolean isFileExist(String filepath, String filename) {
		// The two parts are joined as they are, so filepath must end with a separator for the name
		// to be looked up inside it.
		File file = new File(filepath + filename);
		return file.exists();
	}

	public static boolean delFiles(String fileFodlerpath) {
		boolean isDelSuccess = false;
		File fileFolder = new File(fileFodlerpath);
		// A missing folder gives false, and an existing one gives true whatever the individual
		// deletions return.
		if (fileFolder.exists()) {
			File[] files = fileFolder.listFiles();
			if (files != null) {
				for (File file : files) {
					// keep files ending with "dat", delete the rest
					if (!file.getAbsolutePath().endsWith("dat")) {
						// File.delete does not recurse, so a non-empty subfolder stays in place.
						file.delete();
					}
				}
			}
			isDelSuccess = true;
		}
		return isDelSuccess;
	}

	/**
	 * 根据时间戳计算相应字符串
	 * 
	 * @return
	 */
	public static String GetDateTime(String datetime, Context context) {
		// The input is expected as yyyy-MM-dd HH:mm:ss in UTC+8. Appending the zone lets the Z
		// pattern below parse it as that offset whatever the device zone is.
		datetime += " GMT+8";
		String CreatTime = "";
		try {
			GregorianCalendar calender = new GregorianCalendar();
			TimeZone timezone = TimeZone.getDefault();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			Date creatDate = sdf.parse(datetime);
			long createTime = creatDate.getTime();
			// TODO calender 默认就是系统时区啊
			calender.setTimeZone(timezone);
			// Now in milliseconds since the epoch; time is how long ago the item was created and
			// is negative for a future stamp.
			long nowTime = calender.getTimeInMillis();
			long time = nowTime - createTime;

			final long ComminutesUnit = 1000 * 60;
			final long CHoursUnit = ComminutesUnit * 60;
			// CBefordaysUnit is 24 hours.
			final long CHalfDayUnit = CHoursUnit * 12;
			final long CBefordaysUnit = CHalfDayUnit * 2;

			// 零时
			final long NowZore = nowTime
					- (calender.getTime().getHours() * 3600 + calender.getTime().getMinutes() * 60
							+ calender.getTime().getSeconds()) * 1000;

			// 时间转换
			// TODO 大写拿来定义 类内固定不变的量，其他用全小写
			SimpleDateFormat forDate = new SimpleDateFormat("HH:mm");
			// 一般来说 手机系统是跟着本地走的，设置统一时区用不着，而且没必要 同一台手机显示不同的时间，基本点语言习惯还是要遵守的
			// TODO 显示代码统一时间
			forDate.setTimeZone(timezone);
			final String FordateTime = forDate.format(creatDate);

			SimpleDateFormat forDateForD = new SimpleDateFormat("MM/dd");
			forDateForD.setTimeZone(timezone);
			final String FordateTimeForD = forDateForD.format(creatDate);

			// Under 12 hours the text is relative: a minute to an hour gives whole minutes, and
			// one to 12 hours gives whole hours, e.g. 150 minutes ago gives 2小时前. From 12 hours on
			// it is anchored to local midnight, so the same age can read as today or yesterday
			// depending on the current hour.
			if (time < ComminutesUnit && time >= 0) {
				// 第一分钟内
				// TODO 所有语句添加大括号，不多这点粒度
				CreatTime = "刚刚";
			} else if (time < CHoursUnit) {
				// 第一分钟后，第一小时内
				CreatTime = String.valueOf((int) (time / ComminutesUnit)) + "分钟前";
			} else if (time < CHalfDayUnit && time >= CHoursUnit) {
				// 第一小时后，第12小时内
				CreatTime = String.valueOf((int) (time / CHoursUnit)) + "小时前";
			} else {
				// 第12小时后，零点
				if (NowZore - createTime < 0) {
					// NowZore is today's local midnight, found by subtracting the current hour,
					// minute and second from now, and a stamp after it is today. At 15:00, a stamp
					// from 02:00 is 13 hours old and reads 今天02:00.
					CreatTime = "今天" + FordateTime;
				} else if ((NowZore - createTime) / CBefordaysUnit == 0) {
					// 零点后，第两日内，判断、0此时为昨日0:00到今日0:00，大于今日的
					CreatTime = "昨天" + FordateTime;
				} else if ((NowZore - createTime) / CBefordaysUnit == 1) {
					// 零点后，第两日外，两天内
					CreatTime = "前天" + FordateTime;
				} else {
					// Reached once the distance before midnight is 48 hours or more. The branches
					// above bucket that distance by dividing by 24 hours: at 09:00 a stamp from
					// 20:00 the evening before is 4 hours before midnight and reads 昨天20:00, while
					// one 30 hours before reads 前天.
					CreatTime = FordateTimeForD + " " + FordateTime;
				}
			}
		} catch (ParseException e) {
			// Text that does not match the pattern reads as 刚刚 (just now) instead of failing.
			CreatTime = "刚刚";
		}

		// A stamp more than a minute in the future falls into the minutes branch with a negative
		// count, e.g. -5分钟前, and this turns it into 刚刚.
		if (CreatTime.startsWith("-")) {
			CreatTime = "刚刚";
		}
		return CreatTime;
	}

	/**
	 * 计算图片的缩放值
	 * 
	 * @param filePath
	 * @param width
	 * @param height
	 * @return
	 * @throws IOException
	 */
	public static int computeImageScale(final String filePath, int width, int height)
			throws IOException {
		final int desireWidth = width;
		final int desireHeight = height;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read to fill outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		InputStream stream = new FileInputStream(filePath);
		try {
			BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
		final int realWidth = options.outWidth;
		final int realHeight = options.outHeight;

		// Integer division, so width and height must be non-zero. The smaller ratio keeps both
		// decoded sides at or above the target: 4000x3000 into 500x500 gives 8 and 6, so 6.
		final int widthRatio = realWidth / desireWidth;
		final int heightRatio = realHeight / desireHeight;

		int scale = Math.min(widthRatio, heightRatio);

		// A source smaller than the target gives 0, and 1 means decoding at full size.
		if (scale < 1)
			scale = 1;
		return scale;
	}

	/**
	 * 把Bitmap缩放到指定的长宽
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap scaleImageExactly(Bitmap bitmap, int width, int height) {
		float realWidth = bitmap.getWidth();
		float realHeight = bitmap.getHeight();

		float widthRatio = realWidth / width;
		float heightRatio = realHeight / height;
		final int desiredWith;
		final int desiredHeight;
		// The side that overshoots more is fitted, so 1000x2000 into 500x500 becomes 250x500.
		if (widthRatio < heightRatio) {
			desiredWith = (int) (realWidth / heightRatio);
			desiredHeight = height;
		} else {
			desiredWith = width;
			desiredHeight = (int) (realHeight / widthRatio);
		}

		Bitmap resizedBitmap = null;
		// The input comes back untouched when it already matches the box on one side, e.g. 500x250
		// into 500x500. Smaller images are scaled up, so 200x100 into 500x500 becomes 500x250.
		if ((desiredWith >= realWidth || desiredHeight >= realHeight)
				&& (desiredWith == realWidth || desiredHeight == realHeight)) {
			resizedBitmap = bitmap;
		} else {
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, desiredWith, desiredHeight, true);
			if (resizedBitmap != bitmap) {
				// The input is recycled once a new bitmap exists, so callers must use only the
				// returned one.
				bitmap.recycle();
			}
		}
		return resizedBitmap;

	}

	/**
	 * 复制并缩放本地图片
	 * 
	 */
	public static File resizeImage(String path, int square) throws Exception {
		// Fits into a square box with no rotation.
		return resizeImage(path, square, square, 0);
	}

	/**
	 * 复制并缩放本地图片
	 * 
	 */
	public static File resizeImage(String path, int width, int height, int degree)
			throws Exception {
		// Returns null when the file is missing or cannot be decoded. Otherwise the result is
		// written to the temp image folder under the source's name, replacing any file already
		// there.
		File resizedFile = null;
		File imageFile = new File(path);
		if (!imageFile.exists()) {
			resizedFile = null;
		} else {
			// 计算缩放倍率
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			// The decoder rounds inSampleSize down to a power of two, so a larger source keeps
			// each side at or above the target before the exact scale below. RGB_565 halves memory
			// per pixel and drops alpha.
			decodeOpts.inSampleSize = computeImageScale(path, width, height);
			decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream stream = new FileInputStream(path);
			Bitmap resizedBitmap = null;
			try {
				resizedBitmap = BitmapFactory.decodeStream(stream, null, decodeOpts);
			} finally {
				stream.close();
			}
			if (null == resizedBitmap) {
				resizedFile = null;
			} else {
				// Rotation comes before the exact scale, so the box is fitted to the turned image,
				// and the unrotated bitmap is recycled at once to limit peak memory.
				if (degree != 0) {
					Matrix m = new Matrix();
					m.postRotate(degree);
					Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
							resizedBitmap.getWidth(), resizedBitmap.getHeight(), m, false);
					resizedBitmap.recycle();
					resizedBitmap = rotatedBitmap;
				}
				resizedBitmap = scaleImageExactly(resizedBitmap, width, height);

				String resizedPath = Config.PATH_IMAGE_TEMP_PATH + "/" + imageFile.getName();
				resizedFile = new File(resizedPath);
				resizedFile.createNewFile();
				FileOutputStream output = new FileOutputStream(resizedFile);
				final boolean compressed = resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						output);
				// The bitmap is recycled only after a successful write.
				if (compressed) {
					resizedBitmap.recycle();
				}
			}
		}
		return resizedFile;
	}

	/**
	 * Copies the file to out.
	 */
	public static void copyFile(File file, File out) throws IOException {
		// Both streams close even on failure, and out is truncated and overwritten. The copy runs
		// in 8 KB chunks until read reports end of stream.
		try (InputStream in = new FileInputStream(file); FileOutputStream fOut = new FileOutputStream(out)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				fOut.write(buffer, 0, n);
			}
		}
	}

	/**
	 * 根据文件大小压缩上传图片
	 * 
	 * @param file
	 * @throws Exception
	 */
	public static void compressImage(File file) throws Exception {
		long size = file.length();
		int quality;
		// Bigger files get lower JPEG quality: up to 100 KB gives 90, up to 200 KB gives 80, up to
		// 1 MB gives 70, up to 2 MB gives 50, and anything larger gives 10. A 150 KB file is
		// re-encoded at 80.
		if (size <= 100 * 1024) {
			quality = 90;
		} else if (size > 100 * 1024 && size <= 200 * 1024) {
			quality = 80;
		} else if (size > 200 * 1024 && size <= 1024 * 1024) {
			quality = 70;
		} else if (size > 1024 * 1024 && size <= 2 * 1024 * 1024) {
			quality = 50;
		} else {
			quality = 10;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		FileInputStream isBm = new FileInputStream(file);
		Bitmap imageBitmap;
		try {
			imageBitmap = BitmapFactory.decodeStream(isBm, null, options);
		} catch (OutOfMemoryError e) {
			// Running out of memory on the full-size decode returns quietly, leaving the file as
			// it was.
			return;
		} finally {
			if (isBm != null)
				isBm.close();
		}
		// A file that is no picture is left untouched.
		if (imageBitmap == null) {
			throw new IOException(file + " is not a picture");
		}
		// The output overwrites the source file in place, always as JPEG whatever the input format
		// was.
		FileOutputStream fOut = new FileOutputStream(file);
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
		fOut.flush();
		fOut.close();
		imageBitmap.recycle();
		System.gc();
	}

	public static int changeImageBitmap(String imagePath) throws Exception {
		int digree = 0;
		ExifInterface exif = new ExifInterface(imagePath);
		// A missing tag reads as -1 and, like every orientation other than the three rotations,
		// gives 0; 90 maps to 3, 180 to 2 and 270 to 1.
		int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		if (tag == ExifInterface.ORIENTATION_ROTATE_90) {
			digree = 3;
		} else if (tag == ExifInterface.ORIENTATION_ROTATE_180) {
			digree = 2;
		} else if (tag == ExifInterface.ORIENTATION_ROTATE_270) {
			digree = 1;
		}
		return digree;
	}

	public static String formatData(int milliseconds) {
		StringBuffer sb = new StringBuffer();
		int totalSeconds = milliseconds / 1000;
		// Under a minute shows 00:SS, under an hour MM:SS, and otherwise HH:MM:SS. For example,
		// 3725000 ms is 3725 s, which is 62 minutes and 5 seconds, which gives 01:02:05;
		// sub-second parts are dropped.
		if (totalSeconds < 60) {
			sb.append("00:" + formatTime(totalSeconds));
		} else {
			int totalMin = totalSeconds / 60;
			totalSeconds = totalSeconds % 60;
			if (totalMin < 60) {
				sb.append(formatTime(totalMin) + ":" + formatTime(totalSeconds));
			} else {
				int totalHour = totalMin / 60;
				totalMin = totalMin % 60;
				sb.append(formatTime(totalHour) + ":" + formatTime(totalMin) + ":"
						+ formatTime(totalSeconds));
			}
		}
		return sb.toString();
	}

	private static String formatTime(int hms) {
		// Pads 0 to 9 with a leading zero; larger values such as 100 print in full.
		return hms < 10 ? "0" + hms : "" + hms;
	}
}
