package com.selvetix.common;

/**
 * G.711 mu-law encoding of 16-bit little-endian PCM, one byte a sample.
 */
public class UlawEncoderInputStream {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes length samples of pcm from pcmOffset into ulaw from ulawOffset. max is the peak
     * that is scaled to full range; max <= 0 leaves the samples as they are.
     */
    public static void encode(byte[] pcm, int pcmOffset, byte[] ulaw, int ulawOffset, int length, int max) {
        for (int i = 0; i < length; i++) {
            int sample = (pcm[pcmOffset + 2 * i] & 0xff) | (pcm[pcmOffset + 2 * i + 1] << 8);
            if (max > 0) {
                sample = sample * 32767 / max;
            }
            ulaw[ulawOffset + i] = encodeSample(sample);
        }
    }

    private static byte encodeSample(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) sample = -sample;
        if (sample > CLIP) sample = CLIP;
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
