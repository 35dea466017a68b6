/*
 * Plays 8 kHz mono 16-bit PCM, pulled from native code, through one streaming AudioTrack. The
 * constructor creates the track once. open starts the track plus a thread that keeps reading
 * samples for the current id from NativeCalls.readAudioPCM and writing them to the track.
 * changeChannel switches the id the loop reads, close stops the loop and then the track, and
 * release frees the track and must come last. The volatile isStop flag is the only signal between
 * callers and the play thread.
 */
package com.selvetix.ipcam.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.selvetix.ipcam.NativeCalls;

public class AudioPlayer {
    public static final String TAG = "AudioPlayer";

    private AudioTrack audioTrack = null;
    private int sampleRate = 8000;
    Context context;
    private int minBufferSize;
    private volatile boolean isStop;
    private Thread playThread;
    private int mId;


    public AudioPlayer(Context context) {
        isStop = false;
        this.context = context;
        // The smallest buffer the platform accepts for this format, which is then used as the
        // track's buffer size.
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * Flushing first drops any samples left over from an earlier session before playing resumes.
     */
    public void open(int id) {
        mId = id;
        isStop = false;
        audioTrack.flush();
        audioTrack.play();
        playThread = new Thread(playRunnable);
        playThread.start();
    }

    /**
     * The play loop reads mId on each pass instead of caching it, so the thread needn't restart.
     */
    public void changeChannel(int id) {
        mId = id;
    }

    public void close() {
        isStop = true;
        // The thread ends before the track stops, so no later open() finds it still playing.
        try {
            playThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioTrack.stop();
    }

    public void release() {
        audioTrack.release();
    }

    Runnable playRunnable = new Runnable() {
        int nRet = 0;

        @Override
        public void run() {
            while (!isStop) {
                // 32000 bytes hold up to 2 seconds of audio: 8000 samples a second times 2 bytes
                // gives 16000 bytes a second.
                byte[] byteArray = new byte[16000 * 2];
                int size = NativeCalls.readAudioPCM(mId, byteArray);
                if (size > 0) {
                    nRet = audioTrack.write(byteArray, 0, size);
                } else {
                    try {
                        // When there is no data, wait 5 ms instead of spinning.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Once the loop ends, clear the flag and drop any unplayed samples.
            isStop = false;
            audioTrack.flush();
        }
    };

}
