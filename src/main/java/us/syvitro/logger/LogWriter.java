/*
 * A single sink method, so one writer can route or drop each message by its level.
 */
package us.syvitro.logger;

/**
 * Where DebugLog sends its messages; level is a android.util.Log priority.
 */
public interface LogWriter {
    void log(int level, String tag, String msg, Throwable tr);
}
