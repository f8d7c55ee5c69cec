package ee.talteza.capacitor_updater;

import android.util.Log;

/** Writes log lines through android.util.Log under one tag. */
final class Logger {

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    void info(String message) {
        Log.i(tag, message);
    }
}
