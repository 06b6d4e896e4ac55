package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for cocos2d-x's Cocos2dxGLSurfaceView, the surface the engine renders its scenes on.
 * A plain View: no GL thread, no renderer, nothing drawn.
 */
public class Cocos2dxGLSurfaceView extends View {

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The renderer would resume here; there is none. */
	public void onResume() {
	}

	/** The renderer would pause here; there is none. */
	public void onPause() {
	}
}
