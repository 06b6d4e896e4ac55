/*
 * Static logging helper over android.util.Log. Each public log or alert method checks a global
 * enable flag and a level threshold, formats with String.format only when arguments are given,
 * then hands the text to a private writer. The writer appends the caller's class, method and line,
 * read from the current stack trace. Logging stays off until setEnableLog(true), and the tag is
 * the class's simple name until setTag replaces it. A static map of start times, keyed by any
 * object, links startClock to stopClock.
 */
package jp.dorravel.framework.maidengine.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class AppLog {

    // -------------------------------------------------------------------------
    // インナークラス
    // -------------------------------------------------------------------------
    public enum LogLevel {
        /**
         * Declaration order is the severity order: isAcceptableLogLevel compares ordinals, so
         * debug (0) sits below error (1).
         */
        debug,              // デバッグ時のみ
        error,              // エラー時のみ
    }

    // -------------------------------------------------------------------------
    // 変数定義
    // -------------------------------------------------------------------------
    public static String TAG = AppLog.class.getSimpleName();

    /**
     * Starts false, so every log and alert method returns -1 and writes nothing until
     * setEnableLog(true) is called.
     */
    private static boolean ENABLE_LOG = false;
    /**
     * Threshold for output: at debug every method passes, while at error logd, logw and alertd are
     * suppressed.
     */
    public static LogLevel sLogLevel = LogLevel.debug;

    /**
     * Start times in milliseconds, keyed by the object given to startClock; a second startClock
     * with an equal key overwrites the earlier time.
     */
    private static Map<Object, Long> sClockMap = new HashMap<Object, Long>();

    // -------------------------------------------------------------------------
    // 関数定義
    // -------------------------------------------------------------------------

    /**
     * 出力可能なログレベルか?
     *
     * @param logLevel
     * @return
     */
    public static boolean isAcceptableLogLevel(LogLevel logLevel) {
        // Example: with threshold error (1), debug (0) is rejected because 0 >= 1 is false, and
        // error passes because 1 >= 1.
        return logLevel.ordinal() >= sLogLevel.ordinal();
    }

    /**
     * ログ出力可否
     *
     * @param enable
     */
    public static void setEnableLog(boolean enable) {
        ENABLE_LOG = enable;
    }

    /**
     * ログが有効化されているか?
     *
     * @return
     */
    public static boolean isEnableLog() {
        return ENABLE_LOG;
    }

    /**
     * ログレベルを設定します。
     *
     * @param logLevel
     */
    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel;
    }

    /**
     * ログをフィルタ下する際のキーにするタグを設定します。
     */
    public static void setTag(Context context) {
        TAG = context.getPackageName(); // 無難に呼び出し先アプリのパッケージ名をタグにしておきます。

    }

    /**
     * debug
     *
     * @param format
     * @param objects
     * @return
     */
    public static int logd(String format, Object... objects) {
        int ret = -1;
        if ((isEnableLog()) && (isAcceptableLogLevel(LogLevel.debug))) {
            // Formats only when arguments exist, so a message passed alone is logged as is, even
            // if it contains a percent sign.
            if (objects != null && objects.length > 0) {
                ret = _logd(String.format(format, objects));
            } else {
                ret = _logd(format);
            }
        }
        return ret;
    }

    /**
     * debug
     *
     * @param format
     * @param objects
     * @return
     */
    public static int logw(String format, Object... objects) {
        int ret = -1;
        // Warnings are gated on the debug level, so an error threshold suppresses them along with
        // debug output.
        if ((isEnableLog()) && (isAcceptableLogLevel(LogLevel.debug))) {
            if (objects != null && objects.length > 0) {
                ret = _logw(String.format(format, objects));
            } else {
                ret = _logw(format);
            }
        }
        return ret;
    }

    /**
     * error
     *
     * @param format
     * @param objects
     * @return
     */
    public static int loge(String format, Object... objects) {
        int ret = -1;
        // Error output also passes at the debug threshold, since error's ordinal is the higher
        // one.
        if ((isEnableLog()) && (isAcceptableLogLevel(LogLevel.error))) {
            if (objects != null && objects.length > 0) {
                ret = _loge(String.format(format, objects));
            } else {
                ret = _loge(format);
            }
        }
        return ret;
    }

    /**
     * デバッグ出力
     *
     * @param message
     */
    private static int _logd(String message) {
        // Depth 2 makes getSourceTag skip this writer and the public method that called it, so the
        // tag names the code that called logd.
        return !isEnableLog() ? -1 : Log.d(TAG, message + getSourceTag(2));
    }

    /**
     * 警告出力
     *
     * @param message
     */
    private static int _logw(String message) {
        return !isEnableLog() ? -1 : Log.w(TAG, message + getSourceTag(2));
    }

    /**
     * エラー出力
     *
     * @param message
     */
    private static int _loge(String message) {
        return !isEnableLog() ? -1 : Log.e(TAG, message + getSourceTag(2));
    }

    /**
     * タイマー取得
     *
     * @return
     */
    public static long startClock(Object key) {
        long now = System.currentTimeMillis();
        sClockMap.put(key, now);
        return now;
    }

    /**
     * 指定のキーを持つタイマーを停止します。
     *
     * @param key
     * @return
     */
    public static long stopClock(Object key) {
        long now = System.currentTimeMillis();
        // The key must have been started and not cleared: a missing key yields null here, and
        // unboxing it throws NullPointerException.
        long start = sClockMap.get(key).longValue();
        // The entry stays in the map, so later stops on the same key measure again from the same
        // start.
        long duration = now - start;

        // Example: 1500 ms logs as 1.500000 [s] and returns 1500; the source tag here names
        // stopClock, because logd is called from inside it.
        logd("[clock][%s] %f [s]", key.toString(), duration / 1000.0);

        return duration;
    }

    /**
     * 生成済みのタイマーを消去します。
     */
    public static void clearClock() {
        sClockMap.clear();
    }

    /**
     * デバッグモードのみ表示される
     *
     * @param context
     * @param format
     * @param objects
     * @return ログ出力した場合は分類可能な値。出さない場合は -1。
     */
    public static int alertd(Context context, String format, Object... objects) {
        int ret = -1;
        if ((isEnableLog()) && (isAcceptableLogLevel(LogLevel.debug))) {
            if (objects != null && objects.length > 0) {
                // Formats once, so the toast and the log line show the same text.
                format = String.format(format, objects);
            }
            // The toast appears only when logging is enabled and the level passes; the same text
            // then goes to the debug log.
            Toast.makeText(context, format, Toast.LENGTH_SHORT).show();
            ret = _logd(format);
        }
        return ret;
    }

    /**
     * エラーを表示する
     *
     * @param context
     * @param format
     * @param objects
     * @return
     */
    public static int alerte(Context context, String format, Object... objects) {
        int ret = -1;
        // Gated on the error level, so unlike alertd it still shows under an error threshold.
        if ((isEnableLog()) && (isAcceptableLogLevel(LogLevel.error))) {
            if (objects != null && objects.length > 0) {
                format = String.format(format, objects);
            }
            Toast.makeText(context, format, Toast.LENGTH_SHORT).show();
            ret = _loge(format);
        }
        return ret;
    }

    /**
     * スレッドトレースからログ出力可能なサマリ情報を作成します。
     * <p>
     * count 引数は参照するスタックトレースの呼び出し階層の深さを表す。
     *
     * @return
     */
    public static String getSourceTag(int count) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Index count + 3 steps past the stack-capture frames and this method, then count more
        // frames; the writers pass 2 to reach the caller of the public method.
        StackTraceElement el = trace[count + 3];
        String method = el.getMethodName();
        String c = el.getClassName();
        // lastIndexOf gives -1 when there is no package, and the +1 then keeps the whole name;
        // nested classes keep their $ suffix.
        String className = c.substring(c.lastIndexOf('.') + 1);
        int line = el.getLineNumber();

        StringBuffer ret = new StringBuffer();
        ret.append(" --- [").append(className).append(".").append(method).append(":").append(line).append("]");
        return ret.toString();
    }
}
