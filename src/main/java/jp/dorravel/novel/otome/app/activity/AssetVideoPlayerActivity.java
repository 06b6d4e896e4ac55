/*
 * Full-screen screen that plays one video from the app's assets and then returns to its caller
 * with result code 100 and the caller's return path. Callers build the intent with
 * getIntentForAssetVideoPlayerActivity, and all three extras are required. Playback begins when
 * the surface is created. The skip button seeks to the end, and the completion handler leaves the
 * screen on its second call. Pausing pauses the video and stops background downloads.
 */
package jp.dorravel.novel.otome.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import jp.dorravel.framework.maidengine.client.ResourceLoaderListener;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.client.AppResourceLoader;
import jp.dorravel.novel.otome.client.AppResourceLoaderRequest;

public class AssetVideoPlayerActivity extends Activity
        implements SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener {
    public static final String KEY_FILE_NAME = "file_name";
    /**
     * Shares MainActivity's key, so the return path is read and written under the same extra name
     * on both screens.
     */
    public static final String KEY_RETURN_PATH = MainActivity.KEY_RETURN_PATH;
    public static final String KEY_STORY_ID = "story_id";

    /**
     * Created by initPlayer during onCreate and released in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mHolder = null;
    private String mFileName; // 再生する Asset 内のファイル名
    private String mReturnPath; // コール元
    private String mStoryId;    // ストーリー ID
    private AppResourceLoader mBackgroundClient;    // バックグラウンドでのダウンロード用
    /**
     * Number of completion calls seen so far; only the call made while it is already 1 finishes
     * the screen.
     */
    private int count;                  //ムービー一回再生すると二回コールされるフラグ

    /**
     * All three values must be non-null, or initIntentData throws while the activity is being
     * created.
     */
    public static Intent getIntentForAssetVideoPlayerActivity(Context context, String filename, String returnpath, String story_id) {
        Intent intent = new Intent(context, AssetVideoPlayerActivity.class);
        intent.putExtra(KEY_FILE_NAME, filename);
        intent.putExtra(KEY_STORY_ID, story_id);
        intent.putExtra(KEY_RETURN_PATH, returnpath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スクリーンロックを抑止する
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.fragment_asset_video_player);
        // init runs before the asset check, so mMediaPlayer already exists when onDestroy releases
        // it, even if the screen finishes at once.
        init();

        // A missing asset ends the screen straight away, with the same result as a finished video.
        if (!Storage.isExistAsset(getApplicationContext(), mFileName)) {
            // ファイルが存在しない場合、Intent 画面に戻る
            finishWithResult();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppLog.logd("[asset_video_player] onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logd("[asset_video_player] onResume");
        mMediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logd("[asset_video_player] onPause");
        // Paused, not stopped, so that onResume's start goes on from here.
        mMediaPlayer.pause();

        // バックグラウンドダウンロードを中断する
        stopBackgroundDownload();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logd("[asset_video_player] onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player frees its native resources, so the player cannot be used after
        // this.
        mMediaPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display is attached before playMovie, so the video draws on this surface from its
        // first frame.
        updatePreview();
        playMovie(mFileName);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void init() {
        initIntentData();
        initLayout();
        initPlayer();
        initBackgroundClient();
    }


    private void initIntentData() {
        Intent intent = getIntent();
        mFileName = intent.getStringExtra(KEY_FILE_NAME);
        mReturnPath = intent.getStringExtra(KEY_RETURN_PATH);
        mStoryId = intent.getStringExtra(KEY_STORY_ID);
        if (mFileName == null || mReturnPath == null || mStoryId == null) {
            // The exception aborts onCreate, so the screen cannot run with a missing extra.
            throw new RuntimeException("[asset_video_player] video player valification failed.");
        }
        count = 0;

    }

    private void initLayout() {
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();
        // Surface events come to this activity, which starts playback in surfaceCreated.
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // スキップボタン
        final ImageButton btn_skip = (ImageButton) findViewById(R.id.video_btn_skip);
        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button lets a skip be requested only once.
                btn_skip.setVisibility(View.INVISIBLE);
                skipMovie();
            }
        });
    }

    private void initPlayer() {
        mMediaPlayer = new MediaPlayer();
        // End-of-video events go to onCompletion, which decides when to finish.
        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * この画面でのバックグラウンドダウンロード用
     */
    private void initBackgroundClient() {
        mBackgroundClient = AppResourceLoader.create(getApplicationContext());
    }


    // ムービーを表示するためのメソッド
    private void updatePreview() {
        mMediaPlayer.setDisplay(mSurfaceView.getHolder());
    }

    // ムービー再生が終了した後呼ばれるメソッド
    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLog.logd("[asset_video_player] TEST :: GET OUT HERE" + count);
        // First call: count goes from 0 to 1 and the screen stays. Second call: count is 1, so the
        // result is returned and the screen finishes.
        if (count == 0) {
            count++;
        } else {
            finishWithResult();
        }
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        // 戻るボタン無効
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && KeyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(KeyCode, event);
    }

    private void playMovie(String filename) {
        AssetFileDescriptor afd = null;
        try {
            afd = getResources().getAssets().openFd(filename);
            AppLog.logd("[asset_video_player] TEST :: " + afd.getFileDescriptor() + "  " + afd.getStartOffset() + "  " + afd.getLength());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The asset sits inside the APK file, so the offset and length limit reading to this
            // one video.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare is synchronous and returns only once the player is ready to start.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The player keeps its own copy of the descriptor.
        try {
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMediaPlayer.start();
        // Looping is off, so the video ends and the completion listener is called.
        mMediaPlayer.setLooping(false);
    }

    private void skipMovie() {
        // Seeking to the duration jumps to the end of the video and leaves finishing the screen to
        // onCompletion.
        mMediaPlayer.seekTo(mMediaPlayer.getDuration());
    }


    /**
     * 結果付きで終了させる
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra(MainActivity.KEY_RETURN_PATH, mReturnPath);
        // The caller reads code 100 together with the return path from this intent.
        setResult(100, data);
        finish();
    }


    /*****************************************************************************************************
     * バックグラウンドでのダウンロード処理
     *****************************************************************************************************/

    /**
     * バックグラウンドでのダウンロード
     *
     * @param storyId
     */
    private void startBackgroundDownload(final String storyId) {
        AppLog.logd("[asset_video_player] startBackgroundDownload %s", storyId);
        // The request is built for the given story ID, and the listener below only logs its
        // outcome.
        AppResourceLoaderRequest req = AppResourceLoaderRequest.createForAdventure(getApplicationContext(), storyId);
        // The clock is stopped only in onSuccess, so an error leaves it running.
        AppLog.startClock("download_intro1");
        mBackgroundClient.requestAdventure(req, new ResourceLoaderListener() {

            @Override
            public void onSuccess(String url) {
                AppLog.stopClock("download_intro1");
                AppLog.logd("[asset_video_player][background_download] onSuccess storyId: %s", storyId);
            }

            @Override
            public void onError(String url) {
                AppLog.logd("[asset_video_player][background_download] onError storyId: %s", storyId);
            }

            @Override
            public void onProgress(int finish, int max) {
                AppLog.logd("[asset_video_player][background_download] onProgress %d / %d", finish, max);
            }

        });
        // The request is queued before start is called.
        mBackgroundClient.start();
    }

    private void stopBackgroundDownload() {
        AppLog.logd("[asset_video_player] stopBackgroundDownload");
        // stop comes first, then cancelAll drops whatever requests are still queued.
        mBackgroundClient.stop();
        mBackgroundClient.cancelAll();
    }

}
