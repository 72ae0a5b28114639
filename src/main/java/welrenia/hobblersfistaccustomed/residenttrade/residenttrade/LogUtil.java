package welrenia.hobblersfistaccustomed.residenttrade.residenttrade;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class LogUtil {

    /** Checks the tag and the message, each under its own name, then logs the message as an error. */
    public static void logError(String tag, String tagName, String msg, String msgName,
                                String logTag, String logMsg) {
        Intrinsics.checkNotNullParameter(tag, tagName);
        Intrinsics.checkNotNullParameter(msg, msgName);
        Log.e(logTag, logMsg);
    }
}
