/*
 * A horizontal strip of tab cards built from a TabAdapter, with a vertical swipe to remove a card.
 * Touch handling is split across two methods. onInterceptTouchEvent records the down point and
 * card, and takes the gesture only once it is mostly vertical. onTouchEvent then moves and fades
 * that card, and on release either removes it or animates it back. While a removal runs, the
 * static TabAdapter.isRemoving flag swallows all touches until the listener has been told and the
 * cards have been rebuilt.
 */
package com.zenlabex.jp.sbrowser4android.ui.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * タブ一覧のスクロールビュー<br/>
 * Shows the adapter's cards side by side. A card dragged up or down by more than a third of its
 * height is swiped away and reported to the OnRemoveListener; the cards are then rebuilt from the
 * adapter.
 */
public class NavTabScroller extends HorizontalScrollView {

    private static final String TAG = "NavTabScroller";

    /** スワイプ後のアニメーション時間(ms) */
    private static final int ANIMATION_DURATION = 200;

    /** タブ削除リスナー */
    public interface OnRemoveListener {
        void onRemovePosition(int position);
    }

    /**
     * The scroll view's only child, which holds one card per adapter position, in the same order.
     */
    private final LinearLayout mContainer;
    private final int mTouchSlop;
    private TabAdapter mAdapter;
    private OnRemoveListener mRemoveListener;

    /**
     * Set on each down event and only dragged when mDragging is true; mDragging is set only while
     * this is non-null.
     */
    private View mDragView;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public NavTabScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        mContainer.setGravity(Gravity.CENTER_VERTICAL);
        // fillViewport stretches the container to at least the viewport's width, so a few cards
        // are still centered vertically over the full height.
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFillViewport(true);
    }

    /**
     * アダプター設定
     * @param adapter タブのアダプター
     * @param selected 選択中タブの位置（表示位置）
     */
    public void setAdapter(TabAdapter adapter, final int selected) {
        SdeCmnLogTrace.d(TAG, "setAdapter#IN selected:" + selected);
        mAdapter = adapter;
        populate();
        // Posted so that the cards have been laid out and have real positions. The scroll puts the
        // card's center at the view's center: a card at left 600 and width 300 in a 1080-wide view
        // gives 600 - 390 = 210. A selected position outside the cards scrolls nothing.
        post(new Runnable() {
            @Override
            public void run() {
                View card = mContainer.getChildAt(selected);
                if (card != null) {
                    scrollTo(card.getLeft() - (getWidth() - card.getWidth()) / 2, 0);
                }
            }
        });
        SdeCmnLogTrace.d(TAG, "setAdapter#OUT");
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        mRemoveListener = listener;
    }

    /** アダプターからカードを作り直す */
    private void populate() {
        mContainer.removeAllViews();
        // 8dp turned into pixels for this screen's density, for example 16 px at density 2.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // No old view is passed in for reuse, so each rebuild asks the adapter for new card
            // views.
            View card = mAdapter.getView(i, null, mContainer);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            mContainer.addView(card, lp);
        }
    }

    /** 座標位置のカード */
    private View findCard(float x, float y) {
        // The touch x is in view coordinates, so the scroll offset is added to compare it with the
        // cards' positions in the container; y needs no offset because this view scrolls only
        // horizontally.
        int cx = (int) x + getScrollX();
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            if (cx >= child.getLeft() && cx < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes every event while a card is being removed, and onTouchEvent then
        // ignores it.
        if (TabAdapter.isRemoving) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mDragView = findCard(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - mDownY);
                // The gesture is taken only when the vertical move passes the touch slop and is
                // larger than the horizontal one. With a slop of 16, dy 20 and dx 5 start a drag,
                // while dy 20 and dx 30 leave it to horizontal scrolling.
                if (mDragView != null && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mDragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (TabAdapter.isRemoving) {
            return true;
        }
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragView.setTranslationY(dy);
                // The card fades linearly with distance: half its height gives alpha 0.5, and a
                // full height or more gives 0.
                mDragView.setAlpha(Math.max(0f, 1f - Math.abs(dy) / mDragView.getHeight()));
                break;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                // More than a third of the card's height removes it, so a 300 px card needs more
                // than 100 px. The sign of dy makes the card leave down or up.
                if (Math.abs(dy) > mDragView.getHeight() / 3f) {
                    removeCard(mDragView, dy > 0 ? 1 : -1);
                } else {
                    mDragView.animate().translationY(0).alpha(1f).setDuration(ANIMATION_DURATION);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mDragView.animate().translationY(0).alpha(1f).setDuration(ANIMATION_DURATION);
                break;
            default:
                break;
        }
        return true;
    }

    /** カードを画面外に流してから削除を通知する */
    private void removeCard(View card, int direction) {
        // The position is read before the animation, so the listener gets the index the card had
        // when it was swiped.
        final int position = mContainer.indexOfChild(card);
        SdeCmnLogTrace.d(TAG, "removeCard#IN position:" + position);
        // Set before the animation starts, so no new drag or scroll can start until the end action
        // clears it.
        TabAdapter.isRemoving = true;
        // Moving by the scroller's full height takes the card out of view in the swipe's
        // direction.
        card.animate().translationY(direction * getHeight()).alpha(0f).setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mRemoveListener != null) {
                            mRemoveListener.onRemovePosition(position);
                        }
                        // The listener may keep the tab (last tab), so the cards follow the manager.
                        populate();
                        TabAdapter.isRemoving = false;
                    }
                });
    }
}
