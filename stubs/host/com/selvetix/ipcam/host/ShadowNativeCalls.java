/*
 * Stand-in for the streaming engine behind NativeCalls (native-lib and the FFmpeg libraries, a
 * renderer that can't be had here): Robolectric routes NativeCalls' native methods here. A stream
 * connects to the RTSP address it is given, asks the camera with the credentials and reports the
 * answer through NativeCalls' own callbacks; after success it hands plain generated frames, one
 * look per channel, to NativeCalls.gotDecodedVideo until stopped. It also keeps a playback clock,
 * writes archive files of generated frames, and gives a tone per channel as speaker PCM.
 */
package com.selvetix.ipcam.host;

import com.selvetix.ipcam.NativeCalls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@Implements(NativeCalls.class)
public class ShadowNativeCalls {
    public static final int FRAME_WIDTH = 160;
    public static final int FRAME_HEIGHT = 90;
    private static final int TIMEOUT_MS = 3000;
    private static final int FRAME_INTERVAL_MS = 100;
    private static final int ARCHIVE_FRAMES = 20;

    /** Channels streaming now, in the order they were started. */
    public static final List<Integer> streaming = new ArrayList<>();
    /** Each RTSP address a stream was started with, as given. */
    public static final List<String> addresses = new ArrayList<>();
    private static int generation;

    private static double clockSeconds = -1;
    private static long clockSince;
    private static float speed;

    private static volatile boolean speakerOn;
    private static long speakerSince;
    private static long speakerBytes;

    private static volatile float archiveProgress;

    /** The Y, U and V values that a channel's frames are made of. */
    public static int[] look(int channel) {
        return new int[]{60 + (channel * 47) % 150, 60 + (channel * 83) % 130, 200 - (channel * 61) % 130};
    }

    @Implementation
    protected static void startStreaming(final int channel, String userAccount, String userPassword,
                                         final String uri, int udpPort, boolean isSecondaryStream) {
        final int startedIn;
        synchronized (ShadowNativeCalls.class) {
            streaming.add(channel);
            addresses.add(uri);
            startedIn = generation;
        }
        final String credentials = Base64.getEncoder().encodeToString(
                (userAccount + ":" + userPassword).getBytes(StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> {
            String status = ask(uri, credentials);
            if (!isCurrent(startedIn)) return;
            if (status == null) {
                NativeCalls.selvetix_rtspOpenConnectionTimeOut(channel);
            } else if (status.startsWith("RTSP/1.0 401")) {
                NativeCalls.selvetix_rtspOpenConnectionUNAUTHORIZED(channel);
            } else if (!status.startsWith("RTSP/1.0 200")) {
                NativeCalls.selvetix_rtspOpenConnectionInvalidData(channel);
            } else {
                NativeCalls.selvetix_rtspOpenConnectionSuccess(channel);
                byte[] frame = frame(channel);
                while (isCurrent(startedIn)) {
                    NativeCalls.gotDecodedVideo(channel, frame, FRAME_WIDTH, FRAME_HEIGHT);
                    sleep(FRAME_INTERVAL_MS);
                }
            }
        }, "stream " + channel);
        thread.setDaemon(true);
        thread.start();
    }

    /** The status line of the camera's answer to an OPTIONS request, or null on no answer. */
    private static String ask(String uri, String credentials) {
        try (Socket socket = new Socket()) {
            URI address = URI.create(uri);
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\nAuthorization: Basic " + credentials
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) line.append((char) b);
            return line.toString().trim();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static synchronized boolean isCurrent(int startedIn) {
        return startedIn == generation;
    }

    @Implementation
    protected static synchronized void stopStreaming() {
        generation++;
        streaming.clear();
    }

    /** An NV21 frame of one colour. */
    public static byte[] frame(int channel) {
        int[] look = look(channel);
        int pixels = FRAME_WIDTH * FRAME_HEIGHT;
        byte[] frame = new byte[pixels * 3 / 2];
        java.util.Arrays.fill(frame, 0, pixels, (byte) look[0]);
        for (int i = pixels; i < frame.length; i += 2) {
            frame[i] = (byte) look[2];
            frame[i + 1] = (byte) look[1];
        }
        return frame;
    }

    // The playback clock: a position in epoch seconds that runs at the speed last set.

    @Implementation
    protected static synchronized void startSeekStreaming(int timeInSeconds) {
        clockSeconds = timeInSeconds;
        clockSince = System.currentTimeMillis();
        speed = 1;
    }

    @Implementation
    protected static synchronized void stopSeekStreaming() {
        clockSeconds = -1;
        speed = 0;
    }

    @Implementation
    protected static synchronized double getCurrentSeconds() {
        if (clockSeconds < 0) return 0;
        return clockSeconds + (System.currentTimeMillis() - clockSince) / 1000.0 * speed;
    }

    @Implementation
    protected static synchronized float getChannelSpeed() {
        return speed;
    }

    private static synchronized void setSpeed(float newSpeed) {
        if (clockSeconds < 0) return;
        clockSeconds = getCurrentSeconds();
        clockSince = System.currentTimeMillis();
        speed = newSpeed;
    }

    @Implementation
    protected static void pauseStreaming() {
        setSpeed(0);
    }

    @Implementation
    protected static void resumeStreaming() {
        setSpeed(1);
    }

    @Implementation
    protected static void rewindStreaming() {
        setSpeed(-4);
    }

    @Implementation
    protected static void fastForwardStreaming() {
        setSpeed(4);
    }

    @Implementation
    protected static void startArchive(final String destUrl, final String fileName, double startTimeInSeconds) {
        archiveProgress = 0;
        final int channel;
        synchronized (ShadowNativeCalls.class) {
            channel = streaming.isEmpty() ? 0 : streaming.get(0);
        }
        Thread thread = new Thread(() -> {
            File file = new File(destUrl, fileName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] frame = frame(channel);
                for (int i = 1; i <= ARCHIVE_FRAMES; i++) {
                    out.write(frame);
                    archiveProgress = (float) i / ARCHIVE_FRAMES;
                    sleep(FRAME_INTERVAL_MS);
                }
            } catch (IOException e) {
                return;
            }
            NativeCalls.selvetix_AvsArchiveCompleted(file.getPath(), archiveProgress);
        }, "archive");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected static float getArchiveProgress() {
        return archiveProgress;
    }

    @Implementation
    protected static synchronized boolean startSpeaker(int speakerSamplingRate) {
        speakerOn = true;
        speakerSince = System.currentTimeMillis();
        speakerBytes = 0;
        return true;
    }

    @Implementation
    protected static void stopSpeaker() {
        speakerOn = false;
    }

    public static boolean isSpeakerOn() {
        return speakerOn;
    }

    /** 8 kHz 16-bit PCM of a tone whose pitch tells the channel, as much as is due by now. */
    @Implementation
    protected static synchronized int readAudioPCM(int channel, byte[] buffer) {
        if (!speakerOn) return 0;
        long due = (System.currentTimeMillis() - speakerSince) * 16 - speakerBytes;
        int size = (int) Math.min(due, buffer.length) & ~1;
        for (int i = 0; i < size; i += 2) {
            long sample = (speakerBytes + i) / 2;
            short value = (short) (8000 * Math.sin(2 * Math.PI * (300 + 100 * channel) * sample / 8000.0));
            buffer[i] = (byte) value;
            buffer[i + 1] = (byte) (value >> 8);
        }
        speakerBytes += size;
        return size;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
