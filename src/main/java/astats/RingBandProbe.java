/*
 * Ring band save probe for diag.ringband. The rewrite of RingBand.writeReplace calls onWrite at
 * its entry, so each ring band written to a save logs one [ringband] line with the running count
 * and the object's class and identity hash.
 */
package astats;

import java.util.concurrent.atomic.AtomicInteger;

public final class RingBandProbe {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private RingBandProbe() {
        // 不实例化
    }

    /** At the entry of writeReplace: logs the band with the number written so far. */
    public static void onWrite(Object band) {
        try {
            ActiveStats.log("[ringband] write #" + COUNT.incrementAndGet() + " class="
                    + (band == null ? "null" : band.getClass().getName())
                    + " id=" + Integer.toHexString(System.identityHashCode(band)));
        } catch (Throwable ignored) {
        }
    }
}
