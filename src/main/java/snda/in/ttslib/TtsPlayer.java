/*
 * Drives speech output on top of the native engine that construct creates. Each speak call starts
 * a SpeakTask that hands text to the engine and a SynthesisTask that pulls the samples, either
 * playing them through writeAudio or writing them to a file. The AudioTrack is 16 kHz mono 16-bit
 * in streaming mode, and it is recreated only when the stream type changes or the track was
 * released. stop halts the track and synthesis but keeps the track. stopPlayback coordinates with
 * writeAudio through the writing and stopping flags and the instance lock before releasing the
 * track. construct must run before any engine call.
 */
package snda.in.ttslib;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.FileNotFoundException;

import snda.in.voicechange.VoiceChangeProvider;

public final class TtsPlayer {
    private NativeMethod nativeMethod = null;
    private SynthesisTask synthesisTask = null;
    private VoiceChangeProvider voiceChanger = null;
    private AudioTrack audioTrack = null;

    private final int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private final int sampleRate = 16000;
    /**
     * Given to AudioTrack in bytes: 16000 bytes is half a second of 16 kHz 16-bit mono audio.
     */
    private final int bufferSize = 16000;
    private boolean useSecondaryStream = false;

    /**
     * writing is true only during an AudioTrack.write; stopping holds the synthesis thread in
     * writeAudio while stopPlayback tears the track down.
     */
    private volatile boolean writing = false;
    private volatile boolean stopping = false;

    /**
     * 3 and 2 are AudioManager's STREAM_MUSIC and STREAM_RING values.
     */
    private int streamType = 3;

    private void configureStream(boolean isSecondary) {
        if (isSecondary) {
            this.streamType = 2;
        } else {
            this.streamType = 3;
        }

        // A track's stream type is fixed when it is created, so switching stops and releases the
        // old track.
        if (isSecondary != this.useSecondaryStream) {
            this.useSecondaryStream = isSecondary;

            if (this.audioTrack != null) {
                this.audioTrack.stop();
                this.audioTrack.release();
                this.audioTrack = null;
            }
        }

        if (this.audioTrack == null)
            this.audioTrack = new AudioTrack(this.streamType, this.sampleRate,
                    this.channelConfig, this.audioFormat, this.bufferSize,
                    AudioTrack.MODE_STREAM);
    }

    /**
     * Tears down the native engine and releases the track; construct is needed again before
     * further speech.
     */
    public final void destroy() {
        this.nativeMethod.TtsDestruct();
        if (this.audioTrack != null) {
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    public final void setPitchScale(float pitch) {
        this.nativeMethod.TtsSetPitchScale(pitch);
    }

    public final void setPitchMode(int mode) {
        this.nativeMethod.TtsSetPitchMode(mode);
    }

    public final void construct(String engineRes, String maleRes,
            String femaleRes, String configStr) {
        this.nativeMethod = null;
        this.synthesisTask = null;
        this.voiceChanger = null;

        this.audioTrack = null;
        this.nativeMethod = new NativeMethod();
        // The engine runs at the same 16000 rate the track plays at.
        this.nativeMethod.TtsConstruct(engineRes, maleRes, femaleRes,
                configStr, this.sampleRate, 16);
    }

    public final void speakToFile(CompletionListener completionListener,
            String text, String outputFile) throws FileNotFoundException {
        // The track is configured and started as for speech, although in bypass mode SynthesisTask
        // writes to the file and never calls writeAudio.
        SpeakTask speakTask = new SpeakTask();

        configureStream(false);
        audioTrack.play();
        this.synthesisTask = null;
        this.synthesisTask = new SynthesisTask();

        speakTask.setNativeMethod(this.nativeMethod);
        speakTask.setListener(completionListener);

        speakTask.execute(new String[] { text });

        try {
            this.synthesisTask.setOutputFile(outputFile);
        } catch (FileNotFoundException e) {
            // the speak task and the track already started: stop them before giving up
            stop();
            throw e;
        }
        this.synthesisTask.setNativeMethod(this.nativeMethod);
        this.synthesisTask.setSpeakTask(speakTask);
        if (this.voiceChanger != null) {
            this.synthesisTask.setVoiceChanger(this.voiceChanger);
        }
        this.synthesisTask.setPlayer(this);
        // Sets running and file mode before execute, as the synthesis loop requires.
        this.synthesisTask.startBypass();
        this.synthesisTask.execute(new String[0]);
    }

    public final void speakWithMode(CompletionListener completionListener,
            String text, boolean ringChannel) {
        // stopPlayback leaves stopping true when it finds no track, so it is cleared here before
        // writeAudio can wait on it.
        this.stopping = false;
        SpeakTask speakTask = new SpeakTask();

        // ringChannel selects the ring stream instead of the music stream.
        configureStream(ringChannel);
        audioTrack.play();
        this.synthesisTask = null;
        this.synthesisTask = new SynthesisTask();

        speakTask.setNativeMethod(this.nativeMethod);
        speakTask.setListener(completionListener);

        speakTask.execute(new String[] { text });

        this.synthesisTask.setNativeMethod(this.nativeMethod);
        this.synthesisTask.setSpeakTask(speakTask);
        if (this.voiceChanger != null) {
            // The shared changer is cleared before each spoken utterance and then handed to the
            // new task.
            this.voiceChanger.VoiceChangerClear();
            this.synthesisTask.setVoiceChanger(this.voiceChanger);
        } else {
            this.synthesisTask.setVoiceChanger(null);
        }
        this.synthesisTask.setPlayer(this);
        this.synthesisTask.start();
        this.synthesisTask.execute(new String[0]);
    }

    /**
     * Also forwards the changer to the running synthesis, so a change applies mid-utterance.
     */
    public final void setVoiceChanger(VoiceChangeProvider vcp) {
        this.voiceChanger = vcp;
        if (this.synthesisTask != null)
            this.synthesisTask.setVoiceChanger(vcp);
    }

    /**
     * Called from the SynthesisTask thread; once stopPlayback has cleared the track, it returns at
     * once and the batch is dropped.
     */
    public final void writeAudio(short[] buffer, int length) {
        // The check and the write hold the lock that stopPlayback releases and clears the track
        // under, so the track cannot go between them.
        synchronized (this) {
            if (this.audioTrack == null)
                return;
            this.writing = true;
            this.audioTrack.write(buffer, 0, length);
            this.writing = false;
        }
        // After each write, the synthesis thread waits while a stopPlayback is in progress, so no
        // further batch is pulled during teardown.
        try {
            while (this.stopping)
                Thread.sleep(5L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: stopping is raised first so the synthesis thread parks after its current
     * write. The track is then stopped, writing is awaited until false, and only then is the track
     * released under the lock. Lowering stopping lets the parked thread continue and find the
     * track gone.
     */
    public final void stopPlayback() {
        this.stopping = true;
        if (this.audioTrack != null) {
            if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                this.audioTrack.stop();
            }
            try {
                while (this.writing)
                    Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // released and cleared under the lock that writeAudio checks and writes under
            synchronized (this) {
                this.audioTrack.release();
                this.audioTrack = null;
            }
            this.stopping = false;
        }
        this.audioTrack = null;

        // Synthesis and the engine are halted after the track is gone, and SynthesisTask's finally
        // then fires the completion listener.
        if (this.synthesisTask != null) {
            this.synthesisTask.stop();
            this.nativeMethod.TtsStop();
        }
        this.synthesisTask = null;
    }

    public final void setSpeedScale(float value) {
        this.nativeMethod.TtsSetSpeedScale(value);
    }

    /**
     * Unlike stopPlayback, this stops the track but keeps it, so the next speak call's
     * configureStream reuses it and play restarts it.
     */
    public final void stop() {
        if (this.audioTrack != null) {
            this.audioTrack.stop();
        }

        if (this.synthesisTask != null) {
            this.synthesisTask.stop();
            this.nativeMethod.TtsStop();
        }
        this.synthesisTask = null;
    }

    public final void setEchoDecay(float value) {
        this.nativeMethod.TtsSetEchoDecay(value);
    }

    public final void setEchoDelay(float value) {
        this.nativeMethod.TtsSetEchoDelay(value);
    }

    public final void setEchoInitVolume(float value) {
        this.nativeMethod.TtsSetEchoInitVolume(value);
    }
}
