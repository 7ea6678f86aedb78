/*
 * Converts images between byte arrays, Bitmap and Drawable forms, and loads them from a URL-backed
 * file cache, the app's assets or the classpath. fetchImage gets its bytes from CachedImage, which
 * is given the URL and a cache directory. fetchImage and getDrawableFromAssets catch their
 * exceptions and return null. closeQuietly closes the streams of the classpath loaders and is also
 * used by MiscUtil.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quararex.a.b.CachedImage;
import com.quararex.a.d.TextUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具类
 */
public class ImageHelper {
	
	/**
	 * byte转Bitmap对象
	 */
	public static Bitmap bytes2Bitmap(byte[] bytes) {
		// Decodes the whole array from offset 0. A null array throws NullPointerException at
		// bytes.length before any decoding.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Bitmap转Byte数组
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the encoder ignores the quality value of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bmData = stream.toByteArray();
		return bmData;
	}

	/**
	 * Bitmap转Drawable
	 */
	public static Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Drawable转Bitmap
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		// The pixel config follows opacity. A drawable that does not report OPAQUE gets ARGB_8888
		// so its alpha is kept. An opaque one gets RGB_565, which uses 2 bytes per pixel instead
		// of 4. An intrinsic size of -1, as a plain color drawable reports, makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap
				.createBitmap(
						drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(),
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must be set before draw; otherwise the drawable paints into its current bounds,
		// which may be empty.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap fetchImage(String url, String imageCacheDir) {
		Bitmap bitmap = null;
		try {
			// The cache directory comes from the caller; MiscUtil passes the image path from
			// Settings.
			CachedImage imgCached = new CachedImage(url, imageCacheDir);
			InputStream stream = imgCached.openStream();
			if (stream != null) {
				BufferedInputStream weibo_bis = new BufferedInputStream(stream);
				weibo_bis.mark(0);
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
			}
		} catch (Exception e) {
		}
		// Any exception while opening or decoding is swallowed, so a null result means either no
		// stream or a failure.
		return bitmap;
	}

	/**
	 * 从当前包的assets文件夹取Drawable
	 */
	public static Drawable getDrawableFromAssets(Context ctx, String fileName) {
		AssetManager am = ctx.getAssets();
		try {
			InputStream is = am.open(fileName);
			// The drawable is built straight from the asset stream with an empty source name.
			Drawable d = Drawable.createFromStream(is, "");
			is.close();
			return d;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 从资源文件夹取Bitmap
	 */
	public static Bitmap getResourceBitmap(String fileName) {
		// The name is resolved through Class.getResourceAsStream on TextUtil. A leading '/' makes
		// it absolute on the classpath; without one it is relative to TextUtil's package.
		InputStream is = TextUtil.class.getResourceAsStream(fileName);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * 从资源文件夹取Drawable
	 */
	public static Drawable getResourceDrawable(String fileName) {
		InputStream is = TextUtil.class.getResourceAsStream(fileName);
		try {
			return Drawable.createFromStream(is, "");
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * Accepts null and ignores IOException, so it can run in finally blocks without masking the
	 * result. It is package-private so MiscUtil can share it.
	 */
	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}
