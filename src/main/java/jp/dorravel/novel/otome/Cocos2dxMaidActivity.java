/*
 * Keeps the engine's GL surface view, found while init runs, and passes the activity's resume and
 * pause on to it.
 */
package jp.dorravel.novel.otome;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Base activity of the engine screen. onCreate calls init(), where a subclass sets its content
 * view and hands the ids of the engine's views to initLayout. The GL surface view is resumed and
 * paused with the activity, as in cocos2d-x's own activity.
 */
public abstract class Cocos2dxMaidActivity extends AppCompatActivity {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mGLSurfaceView is set only by initLayout, so an init that never calls it leaves this a
        // NullPointerException.
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLSurfaceView.onPause();
    }

    /**
     * Sets the content view and calls initLayout with the ids of the engine's views in it.
     */
    public abstract void init();

    /**
     * Finds the engine's GL surface view and edit text in the content view and joins them.
     */
    protected void initLayout(int glSurfaceViewId, int editTextId) {
        // The casts throw ClassCastException if an id names another kind of view; the edit text is
        // then linked to the surface view found here.
        mGLSurfaceView = (Cocos2dxGLSurfaceView) findViewById(glSurfaceViewId);
        Cocos2dxEditText editText = (Cocos2dxEditText) findViewById(editTextId);
        editText.setCocos2dxGLSurfaceView(mGLSurfaceView);
    }

    /**
     * Returns the activity itself.
     */
    public Context getContext() {
        return this;
    }
}
