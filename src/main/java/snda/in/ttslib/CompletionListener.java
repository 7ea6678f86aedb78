/*
 * Callback that SpeakTask.cancel fires when SynthesisTask's sample loop ends for any reason.
 */
package snda.in.ttslib;

public interface CompletionListener {

    void onComplete();

}
