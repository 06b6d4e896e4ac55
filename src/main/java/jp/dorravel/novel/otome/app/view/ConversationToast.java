/*
 * Shows short text toasts from a custom layout, throttled across all instances. The static show
 * method lets a toast through only when more than TOAST_WAIT_TIME ms have passed since the last
 * one it let through, and otherwise drops the text. The constructor inflates the layout and places
 * it below the screen centre.
 */
package jp.dorravel.novel.otome.app.view;

import android.app.Activity;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.R;

public class ConversationToast extends Toast {
	/**
	 * Time in ms of the last toast that was let through. It is static, so every activity shares
	 * the same throttle.
	 */
	private static long sPreviousCreatedTime = 0;
	
	private static final long TOAST_WAIT_TIME = 2000;
	
    private Activity mActivity;
	private TextView mTextView;
	
	public ConversationToast(Activity activity) {
		super(activity);
		mActivity = activity;
		init();
    }
    
    public void init() {
        mTextView = (TextView) mActivity.getLayoutInflater().inflate(R.layout.toast_conversation, null);
        
        WindowManager wm = (WindowManager)mActivity.getSystemService(Activity.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // The offset is 5/32 of the display height. For example, a height of 1920 px gives 300 px
        // below centre.
        int offsetY = (disp.getHeight() * 5) / 32;
        
        setView(mTextView);
        setGravity(Gravity.CENTER, 0, offsetY);
    }
    
    @Override
    public void setText(CharSequence s) {
        mTextView.setText(s);
    }
    
    @Override
    public void setText(int resId) {
        mTextView.setText(resId);
    }
    
    public static void show(Activity activity, CharSequence text) {
    	long currentTime = System.currentTimeMillis();
    	// The comparison is strict, so a call exactly 2000 ms later is still refused. A refused
    	// call does not move the timer.
    	boolean isRequestAllowed = (sPreviousCreatedTime + TOAST_WAIT_TIME < currentTime);
    	if (isRequestAllowed) {
    		sPreviousCreatedTime = currentTime;
    		ConversationToast toast = new ConversationToast(activity);
    		toast.setDuration(LENGTH_SHORT);
    		toast.setText(text);
    		toast.show();
    		AppLog.logd("[conversation_toast] show toast : %s", text);
    	} else {
    		AppLog.logd("[conversation_toast] now waiting for disappearing previous toast.");
    	}
    }
}
