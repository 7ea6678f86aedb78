/*
 * Runs TtsSpeak for the first text on an AsyncTask thread while SynthesisTask drains the samples.
 * SynthesisTask calls cancel when it finishes, which only sets a flag and notifies the listener,
 * so setListener must come first.
 */
package snda.in.ttslib;

import android.os.AsyncTask;

final class SpeakTask extends AsyncTask {
    private CompletionListener listener = null;
    private NativeMethod nativeMethod = null;
    private boolean cancelled = false;

    public final void cancel() {
        this.cancelled = true;
        this.listener.onComplete();
    }

    public final void setNativeMethod(NativeMethod nm) {
        this.nativeMethod = nm;
    }

    public final void setListener(CompletionListener cl) {
        this.listener = cl;
    }

    protected final Object doInBackground(Object[] params) {
        String texts[] = (String[]) params;
        this.nativeMethod.TtsSpeak(texts[0]);
        return "";
    }
}
