/*
 * Loads bitmaps by URL through three levels: an in-memory map of soft references, a copy in the
 * app image directory, and a network download run on an AsyncTask. loadImage returns the bitmap at
 * once when the memory or disk level has it. Otherwise it returns null and, if it started a
 * download, later hands the result to the caller's Callback from onPostExecute. A static list of
 * file names stops a second download of an image that is already loading. Downloaded images are
 * saved to the image directory when external storage is mounted, and are decoded straight from the
 * stream when it is not.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 异步更新图片工具类
 *
 */
public class AsyncImageLoader {
	
	/**
	 * The bitmap is null when the download or the decode failed; imgUrl is the URL the caller
	 * passed in.
	 */
	public interface Callback {
		void imageLoaded(Bitmap imageBitmap, String imgUrl);
	}
	
	/**
	 * Keyed by the last path segment only, so two URLs ending in the same file name share one
	 * entry. The soft references let the garbage collector reclaim bitmaps when memory is short.
	 */
	static ConcurrentMap<String, SoftReference<Bitmap>> bmpCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	/**
	 * File names whose downloads are in flight; each entry is added before execute and removed in
	 * onPostExecute.
	 */
	static List<String> loadingTask = new ArrayList<String>();
	
	/**
	 * 加载图片
	 */
	public static Bitmap loadImage(final Context context, final String imageUrl, final Callback callback) {
		// For example, "img/icons/a.png" gives "a.png". A URL with no slash gives lastIndexOf -1,
		// so the whole string is used.
		final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		
		//首先在内存中尝试加载图片
		if(bmpCache.containsKey(fileName)) {
			SoftReference<Bitmap> sr = bmpCache.get(fileName);
			// The reference may already have been cleared by the collector; in that case the
			// lookup falls through to the disk.
			Bitmap bmp = sr.get();
			if(bmp!=null) {
				return bmp;
			}
		}
		
		//图片在内存中没有，尝试在SD卡中加载
		if(MiscUtil.judgeFileExist(context, Settings.getAppImagePath(context), fileName)) {
			Bitmap bmp = loadBitmapFromSD(context, Settings.getAppImagePath(context), fileName);
			// A file that fails to decode gives null and falls through to the network path.
			if(bmp!=null) {
				bmpCache.put(fileName, new SoftReference<Bitmap>(bmp));
				return bmp;
			}
		}

		//图片在SD卡中也不存在，那么就尝试在网络上下载
		//如果图片已经在重新加载的队列了，那么就不重新启线程加载了
		if(loadingTask.contains(fileName)) {
			return null;
		}
		
		//当前没有可用的网络连接，那么直接结束本次图片的加载
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();  
		// With no active network nothing is queued and no callback fires.
		if(mNetworkInfo==null) {
			return null;
		}
		
		//加入重新加载队列中
		loadingTask.add(fileName);
		
		//异步加载图片，加载完成以后再调用回调函数
		AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... urls) {
				Bitmap bmp = null;
				// With mounted external storage the image is saved to the image directory for
				// later disk hits. Otherwise it is decoded from the stream without any disk copy.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					bmp = downloadImageToSD(context, imageUrl, Settings.getAppImagePath(context), fileName);
				} else {
					bmp = downloadBitmap(context, imageUrl);
				}
				
				// Cached on the background thread, so later loadImage calls hit memory before the
				// callback has run.
				if(bmp!=null) {
					bmpCache.put(fileName, new SoftReference<Bitmap>(bmp));
				}
				return bmp;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if(callback!=null) {
					callback.imageLoaded(result, imageUrl);
				}
				
				//加载完成，需要将图片从重新加载队列中删除
				loadingTask.remove(fileName);
			}
		};
		// Runs with no parameters; doInBackground takes everything it needs from the captured
		// final variables.
		task.execute();
		
		return null;
	}
	
	/**
	 * 直接从网络上下载图片而不在内存和ＳＤ卡中进行缓存。
	 */
	static Bitmap downloadBitmap(Context context, String url) {
        Bitmap bitmap = null;
        InputStream iis = null;

        try {
        	URL urlObj = new URL(url);
        	iis = urlObj.openStream();
        	bitmap = loadBitmap(context, iis);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	if(iis!=null) {
        		try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return bitmap;
	}
	
	/**
	 * 从网络上下载图片，缓存到ＳＤ卡，再取出构造
	 */
	static Bitmap downloadImageToSD(Context context, String url, String dir, String fileName) {
        InputStream iis = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection httpConnection = null;
        
        try {
        	URL urlObj = new URL(url);
        	httpConnection = (HttpURLConnection)urlObj.openConnection();
        	httpConnection.setConnectTimeout(30000);
        	httpConnection.setReadTimeout(30000);
            bis = new BufferedInputStream(httpConnection.getInputStream());
            
            bos = new BufferedOutputStream(new FileOutputStream(new File(dir, fileName)));
            byte[] b = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop after the last chunk has been
            // written.
            while ((len = bis.read(b)) > 0) {
            	bos.write(b, 0, len);
            }
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        	return null;
        } catch (IOException e) {
        	e.printStackTrace();
        	// a part written before the error would be taken as the image by later loads
        	new File(dir, fileName).delete();
        	return null;
        } finally {
        	// Closing bos flushes the last buffered bytes, so the file is complete before it is
        	// reopened below.
        	try {
        		if(bis!=null) {
        			bis.close();
        		}
        		if(bos!=null) {
        			bos.close();
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	if(httpConnection!=null) {
        		httpConnection.disconnect();
        	}
        }
        
        try {
            iis = new FileInputStream(new File(dir, fileName));
        	// decodeStream gives null when the saved bytes are not an image, and that null is
        	// returned.
        	Bitmap bitmap = loadBitmap(context, iis);
        	return bitmap;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } finally {
        	if(iis!=null) {
        		try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return null;
	}
	
	private static Bitmap loadBitmap(Context context, InputStream in) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4, so a 100x100 image needs
        // 20,000 bytes rather than 40,000. It has no alpha channel.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		return bitmap;
	}
	
	/**
	 * Gives null when the file is missing or cannot be decoded.
	 */
	private static Bitmap loadBitmapFromSD(Context context, String dir, String fileName) {
        InputStream iis = null;
        Bitmap bitmap = null;
        try {
        	iis = new FileInputStream(new File(dir, fileName));
        	bitmap = loadBitmap(context, iis);
        	return bitmap;
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } finally {
        	if(iis!=null) {
        		try {
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return null;
	}
}
