/*
 * Subclasses put their work in runOnLivedActivity(); run() checks isFinishing() on the captured
 * Activity at the moment it executes, and drops the work if that Activity is finishing.
 */
package jp.dorravel.novel.otome.util;

import android.app.Activity;

/**
 * 生成時のアクティビティが破棄されてなければ実行するランナンブル要求を表現するクラス。
 */
public abstract class LivedActivityRunnable implements Runnable {

    protected final Activity mActivity;

    public LivedActivityRunnable(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
        if (!mActivity.isFinishing()) {
            runOnLivedActivity();
        }
    }

    protected abstract void runOnLivedActivity();
}
