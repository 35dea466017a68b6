/*
 * Streams microphone audio to a network server over a raw TCP socket. start opens an 8000 Hz mono
 * 16-bit PCM recorder and launches a worker thread running uploadAudioToServer. That thread
 * connects, sends one HTTP POST header carrying an MD5 key and Basic credentials, then loops until
 * isRecording is cleared. Each pass reads 160 samples, u-law encodes them and writes one packet: 6
 * fixed bytes, a 2-byte sequence number and 8 zero bytes, followed by the audio. stop clears the
 * flag, releases the recorder and closes the socket. The flag and recorder are volatile because
 * the caller's thread and the worker share them.
 */
package com.selvetix.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MicrophonePlayer {
	String mIP;
	int mPort;
	String mAccount;
	String mPassword;
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Set to null by stop while the worker may still be reading, so the worker copies it into a
	 * local before each use.
	 */
	private volatile AudioRecord recorder = null;
	private Thread recordingThread = null;
	private volatile boolean isRecording = false;
	/**
	 * 160 samples at 8000 Hz is 20 ms of audio per packet.
	 */
	int BufferElements2Rec = 160;
	private BufferedReader br;
	private OutputStream bw;// 打入串流可以用write(byte[])寫出
	private Socket clientSocket;
	short m_usAudioSeq;
	boolean hasSentHttpHeader;
	Context context;

	public MicrophonePlayer(Context c) {
		context = c;
		m_usAudioSeq = 0;
	}

	public void start(String the_ip, int the_port, String account,
			String password) {
		Log.e("qqq", "***start....");
		hasSentHttpHeader = false;
		mIP = the_ip;
		mPort = the_port;
		mAccount = account;
		mPassword = password;

		recorder = new AudioRecord(AudioSource.MIC, RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
				AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
						RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING));
		recorder.startRecording();
		isRecording = true;
		recordingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				uploadAudioToServer();
			}
		}, "AudioRecorder Thread");
		recordingThread.start();

	}

	/**
	 * Passing true keeps m_usAudioSeq counting across a reconnect. Passing false restarts it at 0.
	 * Closing the streams throws if no connection was ever opened, and the empty catch swallows
	 * that.
	 */
	public void stop(boolean shouldKeepReadWritePos) {
		isRecording = false;
		if (null != recorder) {
			try {
				// stop throws IllegalStateException when the recorder is not recording, so release
				// is repeated in the catch to free it either way.
				recorder.stop();
				recorder.release();
			} catch (IllegalStateException e) {
				recorder.release();
			}
			
			recorder = null;
			recordingThread = null;
		}
		if(!shouldKeepReadWritePos){
			m_usAudioSeq = 0;
		}
		try {
			bw.close();
			br.close();
			clientSocket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Packs each sample low byte first, for example 0x1234 becomes 0x34, 0x12 and -2 becomes 0xFE,
	 * 0xFF. It also zeroes the source array as it goes.
	 */
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;
	}

	private void uploadAudioToServer() {
		try {
			InetAddress ServerIp = InetAddress.getByName(mIP);
			clientSocket = new Socket(ServerIp, mPort);
			bw = clientSocket.getOutputStream();
			br = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));
		} catch (Exception err) {
			// If the connection fails the worker ends silently, and the recorder stays open until
			// stop is called.
			return;
		}
		while (isRecording) {
			if (!hasSentHttpHeader) {
				String authString = "";
				String afterMD5 = "";
				try {
					byte[] bytesOfMessage = (mAccount + ":" + mPassword + ":audioin.cgi")
							.getBytes("UTF-8");
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] thedigest = md.digest(bytesOfMessage);
					afterMD5 = bytesToHex(thedigest).toLowerCase();

					authString = Base64.encodeToString((mAccount + ":" + mPassword)
							.getBytes("UTF-8"), Base64.DEFAULT).trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				String httpHeader = "POST /audioin.cgi?key="
						+ afterMD5
						+ " HTTP/1.1\r\nAccept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/x-shockwave-flash, */*\r\nAccept-Language: zh-tw\r\nAccept-Encoding: gzip, deflate\r\nIf-Modified-Since: Sun, 21 Sep 2008 17:07:28 GMT\r\nUser-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 2.0.50727; .NET CLR 1.1.4322)\r\nHost: "
						+ mIP + "\r\nAuthorization: Basic "
						+ authString + "\r\nConnection: Keep-Alive\r\n\r\n";

				try {
					bw.write(httpHeader.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set even when the write failed, so the header is attempted only once per
				// connection.
				hasSentHttpHeader = true;
			} else {
				short sData[] = new short[BufferElements2Rec];
				// Reading the volatile field once means a concurrent stop cannot null it between
				// the check and the read.
				AudioRecord activeRecorder = recorder;
				if (activeRecorder == null) {
					Log.e("MicrophonePlayer", "** recorder == null, 應該是user開關麥克風太快了...有時間差");
					break;
				}
				activeRecorder.read(sData, 0, BufferElements2Rec);
				byte[] bData = short2byte(sData);
				// One output byte per 16-bit sample: 320 PCM bytes give 160 encoded bytes.
				byte[] encoded_audio = new byte[bData.length / 2];

				UlawEncoderInputStream.encode(bData, 0, encoded_audio, 0,
						encoded_audio.length, -1);
				short seq = m_usAudioSeq;
				m_usAudioSeq++;
				byte[] header_b = new byte[2];
				header_b[1] = (byte) (seq & 255);
				header_b[0] = (byte) (seq >> 8 & 255);

				byte temp;
				// The swap leaves the sequence number low byte first, for example seq 0x0102 gives
				// 0x02, 0x01. Past 32767 the short wraps to -32768, and the bytes still run on as
				// 0x7FFF, 0x8000.
				temp = header_b[1];
				header_b[1] = header_b[0];
				header_b[0] = temp;

				byte[] header_c = new byte[8]; // this is constant
				header_c[0] = 0x0;
				header_c[1] = 0x0;
				header_c[2] = 0x0;
				header_c[3] = 0x0;
				header_c[4] = 0x0;
				header_c[5] = 0x0;
				header_c[6] = 0x0;
				header_c[7] = 0x0;

				ByteArrayOutputStream totalStream = new ByteArrayOutputStream();

				try {
					byte[] header_a;
					header_a = new byte[] { 0x24, 0x0, 0xB, 0x0, 0x0, (byte) 0x80 };
					totalStream.write(header_a);
					totalStream.write(header_b);
					totalStream.write(header_c);
					totalStream.write(encoded_audio);
					byte[] data = totalStream.toByteArray();
					bw.write(data);

				} catch (IOException e) {
					// A false flag means stop already ran and closed the socket, so the worker
					// just exits. Otherwise it reconnects through stop(true) and start, which
					// spawns a new worker, and this worker ends.
					if (false == isRecording) {
						Log.e("just log", "catch isRecording == false!! 應該是user開關麥克風太快了...有時間差");
						break;
					}
					stop(true);
					start(mIP, mPort, mAccount, mPassword);
					break;
				}
			}
		}
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF makes the byte unsigned. For example 0xAF gives v = 175, so the
			// high nibble 10 maps to 'A' and the low nibble 15 maps to 'F'.
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

}
