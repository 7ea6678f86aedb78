/*
 * Background step of ImageLoader.loadDrawable: gets the drawable, caches it under the URL key and
 * posts it to the handler as message 0.
 */
package com.quararex.tts.utility;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

final class ImageDownloadThread extends Thread {
    final ImageLoader owner;
    
    ImageDownloadThread(ImageLoader owner, String key, String imageName, Handler handler) {
        super();
        
        this.owner = owner;
        this.key = key;
        this.imageName = imageName;
        this.handler = handler;
    }
    
    private final String key;
    private final String imageName;
    private final Handler handler;
    
    @Override public final void run() {
        Drawable drawable = ImageLoader.downloadDrawable(key, imageName);
        // A null result is cached too; loadDrawable treats a null entry as a miss and starts
        // another download.
        owner.cache.put(key, drawable);
        Message message = handler.obtainMessage(0, drawable);
        handler.sendMessage(message);
    }
}
