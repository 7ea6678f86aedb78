/*
 * Static helpers for the SDK: dp/px conversion, image loading, Android resource IDs by name,
 * request parameters and URLs, gzip, week comparison, and small text files in a fixed folder on
 * external storage. Image and dp/px helpers take their Context from AppManager's contextReference
 * and return null or 0 once that reference is empty. Image loading passes through ImageHelper and
 * CachedImage, rooted at the image path from Settings. The request builders share getSession, and
 * getAppListParams and getNotifyParams also start from getCommonParams. The phone number, SD id,
 * channel id and session are sent as 3DES ciphertext in hex, all made with the same fixed key.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;

import com.quararex.a.d.PackageUtil;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public final class MiscUtil {
	/**
	 * Rounds by adding 0.5 before the int cast truncates. At density 1.5, 10dp gives 10*1.5+0.5 =
	 * 15.5, cast to 15px.
	 */
	public static int dp2px(float dipValue) {

		Context context = (Context) AppManager.getInstance().contextReference.get();
		if (context != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dipValue * scale + 0.5f);
		} else {
			return 0;
		}
	}

	/**
	 * The context is needed only to find the image cache directory through Settings; opening and
	 * decoding are left to ImageHelper.
	 */
	public static Bitmap fetchImage(String url) {
		Context context = (Context) AppManager.getInstance().contextReference.get();
		if (context == null) {
			return null;
		}
		return ImageHelper.fetchImage(url, Settings.getAppImagePath(context));
	}

	/**
	 * Starts from getCommonParams and adds this app's own version code, the encrypted channel id
	 * and the installed recommended packages.
	 */
	public static Bundle getAppListParams(Context context) {
		Bundle params = getCommonParams(context);
		params.putString("versioncode", String.valueOf(PackageUtil.getVersionCode(context,
				context.getPackageName()))); // 版本号
		// 渠道信息，加密后上报
		String strChannelId = DataCenter.getInstance().strChannelId;
		if (!strChannelId.trim().equalsIgnoreCase("") && strChannelId != null) {
			String channelId = "";
			try {
				// If UTF-8 were unsupported, channelid would still be put, as an empty string.
				channelId = ThreeDES.byte2hex(ThreeDES.encrypt(
						"REPLACE_WITH_3DES_KEY_24".getBytes("utf-8"),
						strChannelId.getBytes("utf-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.putString("channelid", channelId);
		}

		String rmdAppPkgNames = PrefUtil.getRmdAppPkgNames(context);
		// The parameter is left out when none of the listed packages is installed as a user app,
		// since getRmdAppPkgNames then returns an empty string.
		if (rmdAppPkgNames != null && !"".equals(rmdAppPkgNames.trim())) {
			params.putString("paknames", rmdAppPkgNames);
		}

		return params;
	}

	/**
	 * Returns null when the file does not exist. Otherwise it decodes the file and closes the
	 * stream through ImageHelper.closeQuietly.
	 */
	public static Bitmap getBitmapFromPath(String path) {
		Bitmap bitmap = null;
		InputStream stream = null;
		File file = new File(path);
		if (file.exists()) {
			try {
				stream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				Log.d("Rmd1.0.3", e.getMessage());
			}
			BufferedInputStream bis = new BufferedInputStream(stream);
			bis.mark(0);
			bitmap = BitmapFactory.decodeStream(stream);
			ImageHelper.closeQuietly(stream);
		}
		return bitmap;
	}

	/**
	 * Phone number and SD id arrive from PrefUtil already encrypted, while the IMEI is put as
	 * DeviceInfo returns it. ostype is always "0".
	 */
	public static Bundle getCommonParams(Context context) {
		Bundle params = new Bundle();
		params.putString("appid", String.valueOf(DataCenter.getInstance()
				.strAppId)); // 应用id
		params.putString("ostype", String.valueOf("0")); // 操作系统类型
		params.putString("username", PrefUtil.getPhoneNum(context));
		params.putString("sdid", PrefUtil.getSdid(context));
		params.putString("imei", DeviceInfo.getInstance().getIMEI());
		params.putString("sdk_v", "1.0.3"); // sdk接口版本号
		params.putString("v", "3.0");
		String session = getSession(); // 请求session
		params.putString("session", session);
		return params;
	}

	/**
	 * Carries only the app id, the version fields, the session and appreco, with no username, sdid
	 * or imei.
	 */
	public static Bundle getDownloadParams(Context context, String appreco) {
		Bundle params = new Bundle();

		params.putString("appid", String.valueOf(DataCenter.getInstance()
				.strAppId)); // 应用id
		params.putString("v", "3.0");
		params.putString("sdk_v", "1.0.3"); // sdk接口版本号
		String session = getSession(); // 请求session
		params.putString("session", session);
		params.putString("appreco", appreco);

		return params;
	}

	/**
	 * Builds the same fields as getDownloadParams as a query string, appended as given with no URL
	 * encoding: url + "?appid=" + id + "&v=3.0&sdk_v=1.0.3&session=" + session + "&appreco=" +
	 * appreco.
	 */
	public static String getDownloadUrl(String url, String appreco) {
		String result = "";
		result += url;
		result += "?";
		result += "appid=" + DataCenter.getInstance().strAppId;
		result += "&";
		result += "v=3.0";
		result += "&";
		result += "sdk_v=1.0.3"; // sdk接口版本号
		result += "&";
		String session = getSession(); // 请求session
		result += "session=" + session;
		result += "&";
		result += "appreco=" + appreco;

		return result;
	}

	/**
	 * getIdentifier returns 0 when this package has no resource of that name and type. The other
	 * *ResIDByName helpers differ only in the type string.
	 */
	public static int getDrawableResIDByName(Context context, String item) {
		return context.getResources().getIdentifier(item, "drawable",
				context.getPackageName());
	}

	public static int getIdResIDByName(Context context, String item) {
		return context.getResources().getIdentifier(item, "id",
				context.getPackageName());
	}

	/**
	 * Decodes whatever file getImageCachedPath names without calling openStream. It returns null
	 * when there is no context or the file is absent.
	 */
	public static Bitmap getImageCachedBitmap(String url) {
		Bitmap bitmap = null;
		String filePath = getImageCachedPath(url);
		if (filePath == null) {
			return null;
		}

		bitmap = getBitmapFromPath(filePath);
		return bitmap;
	}

	/**
	 * Derives the file CachedImage would use for this URL in the image cache directory. The path
	 * is returned whether or not that file exists.
	 */
	public static String getImageCachedPath(String url) {
		String filePath = null;

		Context context = (Context) AppManager.getInstance().contextReference.get();
		if (context == null) {
			return null;
		}

		com.quararex.a.b.CachedImage imgCached = new com.quararex.a.b.CachedImage(url,
				Settings.getAppImagePath(context));
		filePath = imgCached.getFile().getAbsolutePath();

		return filePath;
	}

	public static int getLayoutResIDByName(Context context, String item) {
		return context.getResources().getIdentifier(item, "layout",
				context.getPackageName());
	}

	/**
	 * Putting "v" again replaces the common "3.0" with "1.0". The timestamp is the last stored
	 * notify value, or 0 if none was stored.
	 */
	public static Bundle getNotifyParams(Context context) {
		Bundle params = getCommonParams(context);
		params.putString("v", "1.0");
		params.putString("timestamp", String.valueOf(PrefUtil.getNotifyCacheTimestamp(context)));
		return params;
	}

	public static int getRawResIDByName(Context context, String item) {
		return context.getResources().getIdentifier(item, "raw",
				context.getPackageName());
	}

	/**
	 * @return 请求的session
	 */
	public static String getSession() {
		// Joins IMEI, IMSI and SD id with '|', so "A", "B", "C" become "A|B|C". Java string
		// concatenation appends a null part as the text "null". The joined text is then encrypted
		// and hex-encoded; on UnsupportedEncodingException the session is empty.
		String transData = "";

		transData += DeviceInfo.getInstance().getIMEI();
		transData += "|";
		transData += DeviceInfo.getInstance().getIMSI();
		transData += "|";
		transData += DataCenter.getInstance().strSdId;

		// 对数据进行可逆的加密
		String session = "";
		try {
			session = ThreeDES.byte2hex(ThreeDES.encrypt(
					"REPLACE_WITH_3DES_KEY_24".getBytes("utf-8"),
					transData.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
		}
		return session;
	}

	public static int getStringResIDByName(Context context, String item) {
		return context.getResources().getIdentifier(item, "string",
				context.getPackageName());
	}

	/**
	 * Gzip压缩
	 */
	public static byte[] gzip(byte[] input) throws Exception {
		// finish writes the gzip trailer. toByteArray still works after the stream is closed,
		// because closing a ByteArrayOutputStream has no effect.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzipos = new GZIPOutputStream(bos);

			gzipos.write(input);
			gzipos.finish();
			gzipos.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure is rethrown as a checked Exception with the message "gzip failed" and
			// the original as its cause.
			throw new Exception("gzip failed", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("gzip failed", e);
		}

		return bos.toByteArray();
	}

	/**
	 * 判断两个时间戳所代表的时间是不是同一周
	 */
	public static boolean isSameWeek(long startTime, long endTime) {
		// One Time object is reused: the start year and week are read before set(endTime)
		// overwrites them. Equal week numbers in different years 7 or more days apart, such as
		// week 10 of two consecutive years, count as different weeks.
		Time time = new Time();
		time.set(startTime);
		int startYear = time.year;
		int startWeek = time.getWeekNumber();

		time.set(endTime);
		int endYear = time.year;
		int endWeek = time.getWeekNumber();
		// Week 1 can begin in December: two times less than a week apart with the same week
		// number are in the same week whatever their years.
		return ((startYear == endYear || Math.abs(endTime - startTime) < 7L * 24 * 60 * 60 * 1000)
				&& startWeek == endWeek);
	}

	/**
	 * 判断文件是否存在
	 * 
	 */
	public static boolean judgeFileExist(Context ctx, String filePath,
			String fileName) {
		// Creates the directory when it is missing and ignores whether mkdirs succeeded. The call
		// can therefore create an empty folder and still return false.
		File dir = new File(filePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File cfgFile = new File(dir, fileName);
		boolean exist = cfgFile.exists();

		return exist;

	}

	/**
	 * Inverse of dp2px with the same half-up rounding. At density 1.5, 16px gives 16/1.5+0.5 ≈
	 * 11.17, cast to 11dp.
	 */
	public static int px2dp(float pxValue) {
		Context context = (Context) AppManager.getInstance().contextReference.get();
		if (context != null) {
			float scale = context.getResources().getDisplayMetrics().density;
			return (int) (pxValue / scale + 0.5f);
		} else {
			return 0;
		}
	}

	/**
	 * Uses the same fixed folder as writeFile and creates it if missing. Lines are joined without
	 * their line breaks, so "a" and "b" on two lines read back as "ab". It returns null when the
	 * file is absent or reading fails.
	 */
	public static String readFile(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "snda/rmd/file/");
		String fileContent = null;
		if (dir.exists() || dir.mkdirs()) {
			File readFile = new File(dir, fileName);

			if (readFile.exists()) {
				BufferedReader bufferedreader = null;
				try {
					bufferedreader = new BufferedReader(
							new FileReader(readFile));
					StringBuffer buffer = new StringBuffer();
					String line = "";
					while ((line = bufferedreader.readLine()) != null) {
						buffer.append(line);
					}
					fileContent = buffer.toString();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (bufferedreader != null) {
							bufferedreader.close();
							bufferedreader = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return fileContent;
	}

	/**
	 * 从指定url读取文件内容
	 * 
	 * @param confUrl 地址
	 * @return 读取到的文件内容，读取失败时为null
	 */
	public static String readFromUrl(String confUrl) {
		String result = null;
		BufferedReader d = null;
		try {
			URL url = new URL(confUrl);
			// If the URL's content is not an InputStream, the cast throws, and the catch below
			// turns that into null.
			InputStream in = (InputStream) url.getContent();

			d = new BufferedReader(new InputStreamReader(in,
					"utf8"));
			String line = d.readLine();
			result = "";
			String buffer = "";
			while (line != null) {
				buffer += line;
				line = d.readLine();
			}
			// Lines are joined without separators. On any exception, including a malformed URL or
			// a failed connection, the result is null instead of partial text.
			result = buffer;
		} catch (Exception e) {
			result = null;
		} finally {
			ImageHelper.closeQuietly(d);
		}
		return result;

	}

	/**
	 * The bitmap becomes the view's background, not its image source. The view is left unchanged
	 * when loading returns null.
	 */
	public static void setImage(ImageView imageView, String imageUrl) {
		Bitmap bitmap = MiscUtil.fetchImage(imageUrl);
		if (bitmap != null) {
			Drawable drawable = ImageHelper.bitmap2Drawable(bitmap);
			imageView.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Overwrites any existing file of that name. Returns false if the folder cannot be made or
	 * writing fails. An IOException from close after a successful write is only logged, and the
	 * method still returns true.
	 */
	public static boolean writeFile(String content, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "snda/rmd/file/");
		if (!dir.exists() && !(dir.mkdirs())) {
			return false;
		}
		File saveFile = new File(dir, fileName);
		BufferedWriter bufferedwriter = null;
		try {
			bufferedwriter = new BufferedWriter(new FileWriter(saveFile));
			bufferedwriter.write(content);
			bufferedwriter.flush();

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bufferedwriter != null) {
					bufferedwriter.close();
					bufferedwriter = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

}
