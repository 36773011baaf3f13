// Stand-in for the native SoundTouch voice changer: a plain delay-line pitch shifter (two crossfaded read taps), tempo unchanged, 16-bit mono.
package com.renvovio.api;

public class SoundTouch {
    private static final int WIN = 1024; // sweep window in samples (128 ms at 8 kHz)
    private final short[] ring = new short[2 * WIN];
    private int write;
    private double delay;
    private double ratio = 1;
    private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

    public void setPitchSemiTones(int semiTones) {
        ratio = Math.pow(2, semiTones / 12.0);
    }

    public synchronized void putSamples(short[] samples, int count) {
        for (int i = 0; i < Math.min(count, samples.length); i++) {
            ring[write] = samples[i];
            // the delay changes by (1 - ratio) per sample, so the read taps move at ratio × the write speed
            delay = ((delay + 1 - ratio) % WIN + WIN) % WIN;
            double d2 = (delay + WIN / 2.0) % WIN, g = Math.sin(Math.PI * delay / WIN);
            int v = (int) (tap(delay) * g * g + tap(d2) * (1 - g * g));
            pending.write(v);
            pending.write(v >> 8);
            write = (write + 1) % ring.length;
        }
    }

    private double tap(double d) {
        double pos = write - d + ring.length;
        int i = (int) pos;
        double f = pos - i;
        return ring[i % ring.length] * (1 - f) + ring[(i + 1) % ring.length] * f;
    }

    /** The processed samples as 16-bit LE bytes since the last call (empty when none). */
    public synchronized byte[] receiveByteSamples() {
        byte[] b = pending.toByteArray();
        pending.reset();
        return b;
    }

    public synchronized void releaseSoundTouch() {
        pending.reset();
        java.util.Arrays.fill(ring, (short) 0);
        delay = 0;
    }
}
