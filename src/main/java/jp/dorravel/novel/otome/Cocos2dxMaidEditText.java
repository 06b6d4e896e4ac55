/*
 * Text input for the cocos2d-x view that keeps the GL surface view it is given and handles the
 * volume keys differently from other keys.
 */
package jp.dorravel.novel.otome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Cocos2dxMaidEditText extends Cocos2dxEditText {
    private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    public Cocos2dxMaidEditText(Context context) {
        super(context);
    }

    public Cocos2dxMaidEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Cocos2dxMaidEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setCocos2dxGLSurfaceView(
            Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
        // Stored in this class's own field as well as being passed to the parent.
        this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
        super.setCocos2dxGLSurfaceView(pCocos2dxGLSurfaceView);
    }

    /**
     * ボリューム操作を無効にする
     */
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        // For the down, up and mute volume keys, the parent's key handling is skipped and the key
        // is reported as not handled.
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
            default:
                break;
        }
        return super.onKeyDown(pKeyCode, pKeyEvent);
    }
}
