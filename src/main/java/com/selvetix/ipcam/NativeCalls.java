/*
 * Bridges Java and a native streaming library. Static native methods start, seek, pause and stop
 * RTSP playback, and also drive archiving and speaker audio. The public static callbacks are
 * invoked from native code to report events. Each callback turns its event into a local broadcast
 * whose action is one of the Notification constants, sent through the context from
 * MyApplication.getAppContext. Activities learn of connection results, archive completion and
 * decoded frames by registering receivers for those actions. LocalBroadcastManager delivers on the
 * main thread, so receivers may update views whatever thread native code calls from.
 */
package com.selvetix.ipcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;

public class NativeCalls {
    public static final String NotificationRtspOpenConnectionSuccess = "NotificationRtspOpenConnectionSuccess";
    public static final String NotificationRtspOpenConnectionTimeOut = "NotificationRtspOpenConnectionTimeOut";
    public static final String NotificationRtspOpenConnectionInvalidData = "NotificationRtspOpenConnectionInvalidData";
    public static final String NotificationRtspOpenConnectionUNAUTHORIZED = "NotificationRtspOpenConnectionUNAUTHORIZED";
    public static final String NotificationGotDecodedVideo = "NotificationGotDecodedVideo";
    public static final String NotificationAvsArchiveCompleted = "NotificationAvsArchiveCompleted";

    static {
        System.loadLibrary("avutil-55");
        System.loadLibrary("swresample-2");
        System.loadLibrary("avcodec-57");
        System.loadLibrary("swscale-4");
        System.loadLibrary("avformat-57");
        System.loadLibrary("avfilter-6");
        System.loadLibrary("native-lib");
    }

    // ***************************************************
    // Here are native method declared.

    public static native void startStreaming(int channel, String userAccount, String userPassword, String uri, int udpPort, boolean isSecondaryStream);

    public static native void stopStreaming();

    public static native void startSeekStreaming(int timeInSeconds);

    public static native void stopSeekStreaming();

    public static native int getChannelState();

    public static native int getChannelSpecialState();

    public static native float getChannelSpeed();

    public static native double getCurrentSeconds();


    public static native double getCurrentDownloadSeconds();


    public static native double getCurrentDownloadProgress();

    public static native double getChannelCurrentDownloadProgress(int width);

    public static native void startArchive(String destUrl, String fileName, double startTimeInSeconds);

    public static native float getArchiveProgress();

    public static native boolean startSpeaker(int speakerSamplingRate);

    public static native void stopSpeaker();

    public static native int readAudioPCM(int channel, byte[] bufferPCM);

    public static native void appendStreaming(int segmentNumber, String udpServer);

    public static native void pauseStreaming();

    public static native void resumeStreaming();

    public static native void rewindStreaming();

    public static native void fastForwardStreaming();


    // ***************************************************

    // Callback methods. Uses JNI for these events. These methods can not be renamed.

    public static void selvetix_rtspOpenConnectionSuccess(int channel) {
        // This callback and the unauthorized and timeout callbacks drop their channel argument, so
        // receivers cannot tell which channel the event came from.
        Intent intent = new Intent(NotificationRtspOpenConnectionSuccess);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void selvetix_rtspOpenConnectionUNAUTHORIZED(int channel) {
        Intent intent = new Intent(NotificationRtspOpenConnectionUNAUTHORIZED);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void selvetix_rtspOpenConnectionTimeOut(int channel) {
        Intent intent = new Intent(NotificationRtspOpenConnectionTimeOut);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void selvetix_rtspOpenConnectionInvalidData(int channel) {
        Intent intent = new Intent(NotificationRtspOpenConnectionInvalidData);
        // Of the connection events, only this one carries the channel, under the extra key
        // "channel".
        intent.putExtra("channel", channel);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void selvetix_AvsArchiveCompleted(String destUrl, float progress) {
        // The destination URL is not forwarded; receivers get only the float progress under
        // "progress".
        Intent intent = new Intent(NotificationAvsArchiveCompleted);
        intent.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Turns each raw frame into a Bitmap by encoding it as JPEG at quality 60 and decoding it
     * again, so every displayed frame is lossy. frameBuffer must hold NV21 data of width × height
     * × 3 / 2 bytes, for example 460800 bytes for 640 × 480. The Bitmap goes in the extra
     * "message" and the channel in "channel".
     */
    public static void gotDecodedVideo(int channel, byte[] frameBuffer, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(frameBuffer, ImageFormat.NV21, width, height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 60, out);
        byte[] imageBytes = out.toByteArray();
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        Intent intent = new Intent(NotificationGotDecodedVideo);
        intent.putExtra("message", image);
        intent.putExtra("channel", channel);
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
    }
}
