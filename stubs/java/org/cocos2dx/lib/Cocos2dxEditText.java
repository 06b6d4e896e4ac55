package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for cocos2d-x's Cocos2dxEditText, the text field that takes the keyboard for the
 * engine's surface. An EditText that only keeps the surface view it is given; key handling is
 * EditText's own.
 */
public class Cocos2dxEditText extends EditText {
	private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

	public Cocos2dxEditText(Context context) {
		super(context);
	}

	public Cocos2dxEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Cocos2dxEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCocos2dxGLSurfaceView(Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
		// The view is only kept here, while cocos2d-x's class calls requestFocus on it when the
		// back key is pressed.
		mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
	}
}
