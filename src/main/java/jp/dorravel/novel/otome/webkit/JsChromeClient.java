/*
 * Handles WebView browser events for a JsView. Page load progress goes to a JsViewClientListener
 * together with the view's current URL, and JavaScript alert() becomes a native dialog. The
 * database quota is raised to a fixed size, and console messages are written to the app log.
 * formatConsole splits multi-line messages so that every line carries the level, source and line
 * number.
 */
package jp.dorravel.novel.otome.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import jp.dorravel.framework.maidengine.util.AppLog;

public class JsChromeClient extends WebChromeClient {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, granted whenever the quota is exceeded, whatever the
     * estimated size.
     */
    public static int WEBSTRAGE_SIZE = 5 * 1024 * 1024;

    public static String CONSOLE_FORMAT = "console: %s";

    protected Activity mActivity;

    protected JsView mJsView;

    /** 進捗イベントが発生した際に通知するためのリスナー。 */
    private JsViewClientListener mListener;

    /**
     * Leaves activity, view and listener null, so progress events are ignored.
     */
    public JsChromeClient() { }

    public JsChromeClient(Activity activity, JsView jsview, JsViewClientListener listener) {
        mActivity = activity;
        mJsView = jsview;
        mListener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (mListener != null) {
            mListener.notifyPageLoadProgress(mJsView.getUrl(), progress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                }).show();

        // The alert is confirmed at once, so the script continues while the dialog is still shown;
        // the OK button only closes it.
        result.confirm();
        return true;
    }



    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
        quotaUpdater.updateQuota(WEBSTRAGE_SIZE);
    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        String message = formatConsole(cm);
        AppLog.logd(message);
        // Returning true marks the message as handled by this client.
        return true;
    }

    public static String formatConsole(ConsoleMessage cm) {
        if (cm.message() == null) {
            return formatConsole("", cm.lineNumber(), cm.sourceId(), cm.messageLevel());
        } else {
            String[] splits = cm.message().split("\n");
            // split drops trailing empty strings, so a message made only of newlines, such as
            // "\n\n", gives an empty array and lands here.
            if (splits.length <= 0) {
                return formatConsole("", cm.lineNumber(), cm.sourceId(), cm.messageLevel());
            }

            StringBuilder builder = new StringBuilder();
            builder.append(formatConsole(splits[0], cm.lineNumber(), cm.sourceId(), cm.messageLevel()));

            for (int i = 1; i < splits.length; i++) {
                String message = splits[i];
                builder.append("\n");
                builder.append(formatConsole(message, cm.lineNumber(), cm.sourceId(), cm.messageLevel()));
            }
            return builder.toString();
        }
    }

    private static String formatConsole(String message, int lineNum, String sourceId, ConsoleMessage.MessageLevel messageLevel) {
        return String.format("[console][%s] %s [%s:%d]", messageLevel.toString(), message, sourceId, lineNum);
    }
}
