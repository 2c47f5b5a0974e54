/*
 * Formats milliseconds as minutes:seconds, and byte counts, frequencies and bit rates with the
 * largest unit their value exceeds.
 */
package us.syvitro.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class FormatUtils {

    private static NumberFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");

    public static String formatDuration(int ms) {
        final int minutes = ms / 60000;
        // 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Minutes are not wrapped into
        // hours, so 3725000 ms gives "62:05".
        final int seconds = (ms % 60000) / 1000;
        return minutes + ":" + TWO_DIGIT_FORMAT.format(seconds);
    }

    public static String formatBytes(long i) {
        String size = "Bytes";
        double dbytes;
        // Each comparison is strictly greater, so exactly 1024 prints "1024 Bytes" while 1536
        // prints "1.5 KB". At most two decimals are kept.
        if (i > 1024 * 1024 * 1024) {
            dbytes = (double) i / (1024 * 1024 * 1024);
            size = "GB";
        } else if (i > 1024 * 1024) {
            dbytes = (double) i / (1024 * 1024);
            size = "MB";
        } else if (i > 1024) {
            dbytes = (double) i / 1024;
            size = "KB";
        } else {
            dbytes = i;
        }
        return new DecimalFormat("###.##").format(dbytes) + " " + size;
    }

    public static String formatFrequency(final int hertz) {
        double dt;
        String message;
        if (hertz > 1000000000) {
            dt = hertz / 1000000000.0;
            message = "GHz";
        } else if (hertz > 1000000) {
            dt = hertz / 1000000.0;
            message = "MHz";
        } else if (hertz > 1000) {
            dt = hertz / 1000.0;
            message = "KHz";
        } else {
            dt = hertz;
            message = "Hz";
        }
        // Plain double concatenation does no rounding: 44100 gives "44.1 KHz" and 500 gives "500.0
        // Hz".
        return (dt + " " + message);
    }

    public static String formatBitrate(final int hertz) {
        double dt;
        String message;
        if (hertz > 1000000000) {
            dt = hertz / 1000000000.0;
            message = "GBPS";
        } else if (hertz > 1000000) {
            dt = hertz / 1000000.0;
            message = "MBPS";
        } else if (hertz > 1000) {
            dt = hertz / 1000.0;
            message = "KBPS";
        } else {
            dt = hertz;
            message = "BPS";
        }
        // Same scaling as formatFrequency: 320000 gives "320.0 KBPS".
        return (dt + " " + message);
    }

}
