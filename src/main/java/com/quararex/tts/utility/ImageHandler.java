/*
 * Hands a drawable posted by ImageDownloadThread to the listener, along with the URL key, on the
 * thread whose Looper this handler was created on.
 */
package com.quararex.tts.utility;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

final class ImageHandler extends Handler {
    final ImageLoader owner;
    
    ImageHandler(ImageLoader owner, ImageListener listener, String key) {
        super();
        
        this.owner = owner;
        this.listener = listener;
        this.key = key;
    }

    private final ImageListener listener;
    private final String key;
    
    @Override public final void handleMessage(Message message) {
        listener.onImageLoaded((Drawable) message.obj, key);
    }
}
