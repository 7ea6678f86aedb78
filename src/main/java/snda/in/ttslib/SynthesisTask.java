/*
 * Pulls synthesized samples from the engine on an AsyncTask thread until the engine signals the
 * end or stop clears running. Each batch is amplified, then written to a file as raw PCM in bypass
 * mode, or passed through the optional voice changer to TtsPlayer.writeAudio. start or startBypass
 * must set running before execute, or the loop exits at once. On exit the SpeakTask is cancelled,
 * which fires the completion listener.
 */
package snda.in.ttslib;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import snda.in.voicechange.VoiceChangeProvider;

final class SynthesisTask extends AsyncTask {
    /**
     * volatile because TtsPlayer clears running through stop from another thread while the loop
     * polls it.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private boolean bypassVoice = false;
    private DataOutputStream outputStream = null;
    private NativeMethod nativeMethod = null;
    private SpeakTask speakTask = null;
    private TtsPlayer player = null;
    private VoiceChangeProvider voiceChanger = null;

    private String synthesize() {
        int bufferLength = -1;
        int voiceChangeLength = -1;
        try {
            // TtsNextBuffer's return says how many of these 16000 slots hold samples.
            short[] buffer = new short[16000];
            bufferLength = -1;
            voiceChangeLength = -1;
            int lenData = 0;
            while (true) {
                if (!running)
                    break;
                while (running && paused)
                    Thread.sleep(50);

                if (!running) {
                    break;
                }

                bufferLength = nativeMethod.TtsNextBuffer(buffer);

                // running is checked again after each wait and each native call, so a stop during
                // them ends the loop before more audio goes out.
                if (!running)
                    break;
                // -1 means nothing is ready yet, so the loop polls again after 50 ms; -2 means the
                // end of speech.
                if (bufferLength == -1) {
                    Thread.sleep(50);
                } else if (bufferLength == -2) {
                    if (outputStream != null) {
                        outputStream.close();
                    }

                    break;
                } else {
                    int i;

                    // amplify samples threefold, clamped to the 16-bit range
                    for (i = 0; i < bufferLength; i++) {
                        // Example: 12000 becomes 36000 and is clamped to 32767, while -4000
                        // becomes -12000 and passes unchanged.
                        int v = (int) (3.0f * buffer[i]);

                        if (v > 32767) {
                            v = 32767;
                        }

                        if (v < -32767) {
                            v = -32767;
                        }

                        buffer[i] = (short) v;
                    }

                    if (bypassVoice) {
                        // write samples to the file as little-endian 16-bit PCM
                        for (i = 0; i < bufferLength; i++) {
                            // Example: sample 0x1234 is written as bytes 0x34 then 0x12.
                            byte[] bytes = new byte[] { (byte) (buffer[i] & 0xFF),
                                    (byte) ((buffer[i] >> 8) & 0xFF) };

                            outputStream.write(bytes);
                        }
                    } else {
                        // Unless ChangeVoice returns -1, its result sets how many samples of
                        // buffer the player gets; with no changer or a -1 result, the amplified
                        // count is used.
                        if (voiceChanger != null)
                            voiceChangeLength = voiceChanger.ChangeVoice(
                                    buffer, bufferLength);
                        else
                            voiceChangeLength = -1;

                        if (!running) {
                            break;
                        }

                        lenData = (voiceChangeLength != -1) ? voiceChangeLength
                                : bufferLength;

                        player.writeAudio(buffer, lenData);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Clearing running here marks the task stopped even after an exception.
            running = false;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Only a natural end stops the player; when the loop ended through stop, the track is
            // left as the caller set it.
            if (bufferLength == -2) {
                player.stop();
            }

            // Runs on every exit path, so the listener hears about ends, stops and errors alike.
            speakTask.cancel();
        }

        return "";
    }

    public final void start() {
        running = true;
    }

    public final void setOutputFile(String fileName)
            throws FileNotFoundException {
        outputStream = new DataOutputStream(new FileOutputStream(fileName));
    }

    public final void setNativeMethod(NativeMethod nm) {
        nativeMethod = nm;
    }

    public final void setPlayer(TtsPlayer newPlayer) {
        player = newPlayer;
    }

    public final void setSpeakTask(SpeakTask newSpeakTask) {
        speakTask = newSpeakTask;
    }

    public final void setVoiceChanger(VoiceChangeProvider vcp) {
        voiceChanger = vcp;
    }

    /**
     * Bypass mode sends samples to the output file instead of the player, so setOutputFile must
     * have opened it.
     */
    public final void startBypass() {
        running = true;
        bypassVoice = true;
    }

    public final void stop() {
        running = false;
    }

    protected final Object doInBackground(Object... params) {
        return synthesize();
    }

    protected final void onPostExecute(Object result) {
    }
}
