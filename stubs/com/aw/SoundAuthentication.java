// Stand-in for the native sound-wave encoder: turns the text into a plain tone code (Wire.tones: start tone, one tone per 4-bit symbol, end tone); no error correction.
package com.aw;

import com.tallario.standin.device.Wire;

import java.nio.charset.StandardCharsets;

public class SoundAuthentication {
    private int maxStrLen = 128, sampleRate = 32000, freqType = 1;

    /** The stand-in writes no debug output. */
    public void setDebugFlag(boolean debug) {
    }

    /** Keeps the length limit, sample rate and band (0 low, 1 middle, 2 high); error correction and grouping are not done. */
    public void setEnDecoderParameters(int maxStrLen, int sampleRate, int freqType, int errorCorrect, int errorCorrectNum, int groupSymbolNum) {
        this.maxStrLen = maxStrLen;
        this.sampleRate = sampleRate;
        this.freqType = freqType;
    }

    /** 16-bit mono PCM at the set sample rate, or null for empty text or text longer than the limit. */
    public short[] nativeEncodeStrToPcm(String text) {
        if (text == null) return null;
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (b.length == 0 || b.length > maxStrLen) return null;
        return Wire.tones(b, sampleRate, freqType);
    }
}
