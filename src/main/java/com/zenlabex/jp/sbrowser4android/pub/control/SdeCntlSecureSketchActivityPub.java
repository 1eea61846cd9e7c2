/*
 * Shows a copy of the browser's captured page under a drawing surface where the user sketches,
 * with a colour picker, a line-width picker and Clear and End controls. onCreate first locks the
 * orientation to the current rotation and takes the capture from the application object, which is
 * handed over only once. It then builds the surface sized from the real screen height minus a
 * control strip. Touches on the controls come back through onTouch, which opens the lazily built
 * colour dialog, clears the surface or finishes. The chosen colour is shared through
 * mSelectedColor and the preview image, and onDestroy recycles the capture copy.
 */
package com.zenlabex.jp.sbrowser4android.pub.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.securesketch.SdeSecureSketchSurfaceView;

import java.util.List;

/**
 * 手書き画面コントロールクラス(Public版)
 */
public class SdeCntlSecureSketchActivityPub extends Activity implements OnTouchListener {
    /** ログタグ */
    private static final String LOG_TAG = "SdeCntlSecureSketchActivityPub";
    /** 画面縦横サイズ */
    Point size = new Point();
    /** UI：Clearボタン */
    private TextView mBtnClear;
    /** UI：Endボタン */
    private TextView mBtnFinish;
    /** UI：選択されたカラー表示イメージ */
    public ImageView mSelectedImageView;
    /** UI：色選択 画面部品 */
    private AlertDialog mColorSelectDialog;
    /** 画面領域 */
    private SdeSecureSketchSurfaceView mSignView;
    /** ブラウザのキャプチャ画像 */
    public Bitmap mBmpCapture;
    /** 書く領域の縦サイズ */
    private float frameHeight;
    /** 選択されたカラー */
    public int mSelectedColor;
    /** UI：線幅選択 部品 */
    public NumberPicker mPickerThickness;
    /** UI：色選択 画面上のラベル */
    private TextView mSelectedImageLabel;

    /**
     * アプリ起動時に呼び出されます。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        SdeCmnLogTrace.d(LOG_TAG, "onCreate#IN");

        // 画面の向きの固定
        Display display = getWindowManager().getDefaultDisplay();
        // The requested orientation follows the current rotation, so the screen cannot rotate
        // while drawing; a rotation would recreate the activity, and the recreated one would find
        // no capture and finish.
        int orientation = display.getRotation();
        switch (orientation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }

        // The orientation request is issued before super.onCreate and before any content view is
        // set.
        super.onCreate(savedInstanceState);

        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // 画面サイズの取得
        initSize();
        Display display_size = getWindowManager().getDefaultDisplay();
        display_size.getSize(new Point());
        // 画面の密度の取得
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // The control strip is 80 dp converted to pixels. At density 2.0 this gives 160 px, so a
        // 1920 px real height leaves 1760 px for the surface in makeDrawView.
        frameHeight = 80 * density;
        setContentView(R.layout.activity_securesketch);

        // アプリケーションに保持しているキャプチャ画像の取得
        Bitmap capture = ((SdeDataApplication)  this.getApplicationContext()).getbrowserCaptureData();
        if (capture == null) {
            // キャプチャ画像は一度だけ受け渡されるため、再生成された画面(構成変更・プロセス復元)は終了する
            finish();
            return;
        }
        // A mutable ARGB_8888 copy is made before the shared reference is cleared, so this
        // activity owns the only bitmap it later recycles in onDestroy.
        mBmpCapture = capture.copy(Bitmap.Config.ARGB_8888, true);
        ((SdeDataApplication) this.getApplicationContext()).clearbrowserCaptureData();
        // makeDrawView reads both mBmpCapture and size, so it must run after initSize and after
        // the copy above.
        makeDrawView();
        mPickerThickness = (NumberPicker)findViewById(R.id.securesketch_numberPicker);
        mPickerThickness.setMaxValue(20);
        mPickerThickness.setMinValue(1);
        // Line width ranges from 1 to 20 and starts at 5.
        mPickerThickness.setValue(5);
        mPickerThickness.setFocusable(false);
        mPickerThickness.setFocusableInTouchMode(false);
        // タッチされても編集画面を出さない対応
        mPickerThickness.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        mBtnClear = (TextView) findViewById(R.id.clear);
        mBtnClear.setOnTouchListener(this);
        mBtnFinish = (TextView) findViewById(R.id.end);
        mBtnFinish.setOnTouchListener(this);
        mSelectedImageLabel = (TextView) findViewById(R.id.securesketch_color_title);
        mSelectedImageLabel.setOnTouchListener(this);
        mSelectedImageView = (ImageView) findViewById(R.id.securesketch_selected_imageview);
        mSelectedImageView.setOnTouchListener(this);
        // The preview's background in the layout must be a ColorDrawable, or this cast throws; its
        // colour becomes the starting pen colour.
        mSelectedColor = ((ColorDrawable)mSelectedImageView.getBackground()).getColor();

        SdeCmnLogTrace.d(LOG_TAG, "onCreate#OUT");
    }

    /**
     * タッチ後に呼び出されます。
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        SdeCmnLogTrace.d(LOG_TAG, "onTouch#IN");

        // Every event returns true, including ACTION_DOWN. Android only delivers the later
        // ACTION_UP to a listener that consumed the down, so only the release triggers an action.
        switch(event.getActionMasked())
        {
            case MotionEvent.ACTION_UP:
                if(v.equals(mSelectedImageLabel) || v.equals(mSelectedImageView)) {
                    // 「Color」文字列、カラーイメージをタップしたら、色選択ダイヤログを表示
                    changeColor();
                } else if (v.equals(mBtnClear)) {
                    // 「Clear」ボタンをタップしたら、描画内容をクリアする
                    mSignView.clear();
                } else if (v.equals(mBtnFinish)) {
                    // 「End」ボタンをタップしたら、描画画面を終了
                    finish();
                }
                break;

            default:
                break;
        }

        SdeCmnLogTrace.d(LOG_TAG, "onTouch#OUT (true)");
        // trueの場合は、タッチイベント消滅
        return true;
    }

    /**
     * アプリ終了前に呼ばれ、キャプチャ画像の解放を行います。
     */
    @Override
    public void onDestroy() {
        SdeCmnLogTrace.d(LOG_TAG, "onDestroy#IN");

        if (mBmpCapture != null) {
            // The bitmap is the private copy made in onCreate, so recycling it here does not touch
            // the application's stored capture.
            mBmpCapture.recycle();
            mBmpCapture = null;
        }
        super.onDestroy();

        SdeCmnLogTrace.d(LOG_TAG, "onDestroy#OUT");
    }

    /**
     * 画面生成処理
     */
    public void makeDrawView() {
        FrameLayout layout = (FrameLayout)findViewById(R.id.securesketch_surface_layout);
        // On the first call mSignView is still null and cleanupView returns at once.
        cleanupView(mSignView);
        mSignView = new SdeSecureSketchSurfaceView(this);
        // The width matches the capture bitmap's width. The height is the real screen height minus
        // the control strip, for example 1920 - 160 = 1760 px at density 2.0.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(mBmpCapture.getWidth(), size.y - (int)frameHeight);
        frameLayoutParams.gravity = Gravity.TOP;
        frameLayoutParams.setMargins(0, 0, 0, 0);
        mSignView.setLayoutParams(frameLayoutParams);
        layout.addView(mSignView);

    }

    /**
     * 色選択イベント
     */
    private void changeColor() {
        // The dialog and its swatch listeners are built only once; later taps re-show the same
        // dialog, so listeners are never attached twice.
        if(mColorSelectDialog == null) {
            mColorSelectDialog= new AlertDialog.Builder(this)
                    .setView(LayoutInflater.from(this).inflate(
                            R.layout.securesketch_select, null)).create();
            mColorSelectDialog.setCanceledOnTouchOutside(true);
            // An AlertDialog installs its view when it is first shown, so show() comes before the
            // findViewById lookups below.
            mColorSelectDialog.show();

            RelativeLayout layout =(RelativeLayout)mColorSelectDialog.findViewById(R.id.color_palette_layout);
            OnTouchListener listener = new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ImageView selectionFrame = (ImageView)mColorSelectDialog.findViewById(R.id.selectedimage);
                    // The selection frame is moved 4 px up and left of the touched swatch so it
                    // sits around it.
                    selectionFrame.setX(v.getX() - 4);
                    selectionFrame.setY(v.getY() - 4);
                    // Each swatch's background must be a ColorDrawable; its colour becomes the pen
                    // colour and the preview's background.
                    mSelectedColor = ((ColorDrawable) v.getBackground()).getColor();
                    mSelectedImageView.setBackgroundColor(mSelectedColor);
                    mColorSelectDialog.cancel();
                    return false;
                }
            };

            // Only the palette's focusable views are collected, so a swatch receives the listener
            // only if it is focusable.
            List<View> views = layout.getFocusables(View.FOCUS_FORWARD);
            for(View view : views)
                view.setOnTouchListener(listener);

        } else{
            mColorSelectDialog.show();
        }
    }

    /**
     * 実画面サイズの取得
     */
    private void initSize()
    {
        Display display = getWindowManager().getDefaultDisplay();
        // getRealSize includes areas taken by system bars, so size.y is the full physical height
        // in the current rotation.
        display.getRealSize(size);
    }

    /**
     * オブジェクトの解放処理
     * @param v 対象リソース
     */
    private void cleanupView(View v)
    {
        // Null means no earlier view exists, so there is nothing to release.
        if(v == null) return;

        if(v instanceof ImageButton) {
            ImageButton viewImageButton = (ImageButton) v;
            viewImageButton.setImageDrawable(null);

        } else if(v instanceof ImageView) {
            ImageView viewImage = (ImageView) v;
            viewImage.setImageDrawable(null);

        } else if(v instanceof SeekBar) {
            SeekBar viewSeekBar = (SeekBar) v;
            viewSeekBar.setProgressDrawable(null);
            viewSeekBar.setThumb(null);
        }

        // Every view, whatever its type, has its background dropped; the ImageView and SeekBar
        // branches above only add their own drawables.
        v.setBackgroundDrawable(null);

        if(v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int size = viewGroup.getChildCount();

            for(int i=0; i<size; i++) {
                // Children are released depth-first, so a whole ViewGroup tree is cleared from its
                // root.
                cleanupView(viewGroup.getChildAt(i));
            }
        }
    }

}
