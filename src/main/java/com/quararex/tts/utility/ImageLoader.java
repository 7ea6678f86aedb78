/*
 * Loads drawables asynchronously through two caches: one in memory, per instance and keyed by
 * download URL, and one on disk under ttsDir, keyed by image name. loadDrawable answers from
 * memory or starts an ImageDownloadThread. That thread's result returns through an ImageHandler to
 * the ImageListener.
 */
package com.quararex.tts.utility;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImageLoader {
    // written by the download threads and read by the UI thread
    Map cache = Collections.synchronizedMap(new HashMap());

    /**
     * Returns null when the download, the file read or the decoding fails. An existing file with
     * this imageName is reused without contacting the URL, so the URL is fetched only when no such
     * file exists.
     */
    public static Drawable downloadDrawable(String downloadUrl, String imageName) {
        Drawable d = null;

        try {
            
            // 增加tmp机制，避免下载半途而废产生坏图片
            File tmpFile = new File(TtsGlobals.ttsDir + "/" + imageName + ".tmp");
            File destFile = new File(TtsGlobals.ttsDir + "/" + imageName);
            if (!destFile.exists()) {
                InputStream is = (InputStream) new URL(downloadUrl).getContent();
                DataInputStream dis = new DataInputStream(is);
                FileOutputStream out = new FileOutputStream(tmpFile);
                try {
                    byte [] buffer=new  byte [1024];
                    int len=0;
                    while ((len=dis.read(buffer))!=-1) {
                        out.write(buffer,0,len);
                    }
                    // The result of renameTo is not checked; if the rename fails, opening destFile
                    // below throws and null is returned.
                    tmpFile.renameTo(destFile); 
                } finally {
                    dis.close();
                    out.close();
                }
            }
            FileInputStream in = new FileInputStream(destFile);
            d = Drawable.createFromStream(in, "src"); 
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Returns the cached drawable, or null after starting a download whose result reaches the
     * listener later. Each miss starts its own thread. Must run on a thread with a Looper, because
     * ImageHandler binds to the calling thread.
     */
    public final Drawable loadDrawable(final String downloadUrl, String imageName, ImageListener listener) {
        if (cache.containsKey(downloadUrl)) {
            Drawable d = (Drawable) cache.get(downloadUrl);

            if (d != null) {
                return d;
            }
        }
        
        Handler handler = new ImageHandler(this, listener, downloadUrl);
        new ImageDownloadThread(this, downloadUrl, imageName, handler).start();

        return null;
    }
}
