/*
 * A loading panel that inflates an inner layout holding a progress bar, a percentage label and a
 * frame animation, and keeps them in step. updateProgress(progress, max) is the main entry point.
 * It resets the high-water mark mProgress when max changes and ignores values below it, so within
 * one max the bar does not move backwards through this method. The frame animation runs only while
 * the window has focus.
 */
package jp.dorravel.novel.otome.app.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.dorravel.novel.otome.R;

public class LoadingView extends LinearLayout {
	private static final String PROGRESS_TEXT_FORMAT = "%d%%"; 

	private ProgressBar mProgressBar;
	private TextView mProgressText;
	
	/**
	 * The highest progress accepted since the last change of max or the last reset.
	 */
	int mProgress ;
	
	public LoadingView(Context context) {
		super(context);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout innerLayout = (LinearLayout) inflater.inflate(R.layout.view_loading, null, false);
		
		LayoutParams inflater_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		innerLayout.setLayoutParams(inflater_params);
		
		this.addView(innerLayout);
		
		initProgressSetting(this);
	}
	
	private void initProgressSetting(View root) {
		mProgress = 0;

		mProgressBar = (ProgressBar)root.findViewById(R.id.progress_bar);
        // A max of 1 rather than 0 keeps getProgressString from dividing by zero before a real max
        // is set.
        mProgressBar.setMax(1);
        mProgressBar.setProgress(0);
        
        mProgressText = (TextView)root.findViewById(R.id.progress_percentage);
        mProgressText.setText(String.format(PROGRESS_TEXT_FORMAT, 100));
        
        updateProgress(0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		ImageView frameAnimationView = (ImageView) findViewById(R.id.progress_frame_animation);
		if (frameAnimationView != null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) frameAnimationView.getBackground();
			if (hasWindowFocus) {
				frameAnimation.start();
			} else {
				frameAnimation.stop();
			}
		}
	}

    public ProgressBar getProgressBar() {
    	return mProgressBar;
    }
    
    public TextView getProgressText() {
    	return mProgressText;
    }
	
	public String getProgressString(int progress) {
		int progressMax = getMax();
		// Gives an integer percentage rounded down. For example, progress 3 of max 8 gives 37%. A
		// max of 0 throws ArithmeticException.
		int percentage = (progress * 100) / progressMax;
        return String.format(PROGRESS_TEXT_FORMAT, percentage);
	}
	
	private void updateProgress(int newProgress) {
		// Raises the max when progress goes past it, so the label stops at 100%.
		if (getMax() < newProgress) {
			setMax(newProgress);
		}
		
		getProgressBar().setProgress(newProgress);
		getProgressText().setText(getProgressString(newProgress));
	}
	
	public void updateProgress(int progress, int max) {
		if (getMax() != max) {
			setMax(max);
			mProgress = 0;
		}
		
		// Equal values are accepted, so repeating the same progress still refreshes the views.
		if (progress >= mProgress) {
			mProgress = progress;
			updateProgress(progress);
		}
		
	}
	
	public void resetProgress(int max) {
		setMax(max);
		mProgress = 0;
		updateProgress(0);
	}
	
	public void resetProgressWithInitialMax() {
		setMax(1);
		// Progress equals the max of 1, so the bar shows full and the label reads 100%.
		mProgress = 1;
		updateProgress(1);
	}

	public void showProgress() {
		this.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress() {
		this.setVisibility(View.GONE);
	}
	
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}

    public void setMax(int newMax) {
    	getProgressBar().setMax(newMax);
    }
    
    public int getMax() {
    	return getProgressBar().getMax();
    }
}
