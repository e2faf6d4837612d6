/*
 * A ScrollView with a rubber-band effect. When this view is scrolled to its top or bottom, further
 * drags scroll its first child's own content by 40% of the finger movement. On release, a handler
 * eases that content back to offset 0 in 20 ms frames. Touch handling and the handler share
 * scrollOffset, releaseStep and isReleasing. A new stretch clears isReleasing, which stops a
 * running release at its next frame.
 */
package com.calmetia.ble.cloudbbq.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class StretchScrollView extends ScrollView {
    private View contentView;
    private boolean isReleasing = false;
    private int scrollOffset = 0;
    private int releaseStep = 0;
    private float lastTouchY;
    private Handler animHandler = new ScrollAnimHandler(this);
    
    public StretchScrollView(Context context) {
        super(context);
        initScroll();
    }

    public StretchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroll();
    }

    public StretchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroll();
    }
    
    private void initScroll(){
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void handleTouch(MotionEvent e){
        int action = e.getAction();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = e.getY();
                // Positive when the finger moves up. lastTouchY is seeded on ACTION_DOWN in
                // onInterceptTouchEvent.
                int deltaY = (int)(lastTouchY - currentY);
                lastTouchY = currentY;
                // 滚动到顶部或底部时拖动内容，产生弹性效果
                if(isAtEdge()){
                    int mScrollOffset = contentView.getScrollY();
                    // The check uses the offset before this move, so one drag step can carry the
                    // stretch a little past 400 px; further drags then do nothing here.
                    boolean shouldMove = (mScrollOffset < 400) && (mScrollOffset > -400);
                    if(shouldMove){
                        // Damping: a 20 px drag moves the content 8 px.
                        deltaY = (int)(deltaY * 0.4f);
                        contentView.scrollBy(0, deltaY);
                        isReleasing = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int mScrollOffset = contentView.getScrollY();
                scrollOffset = mScrollOffset;
                if(scrollOffset != 0){
                    isReleasing = true;
                    // Each 20 ms frame removes a tenth of the offset by integer division, e.g. 250
                    // px goes back in steps of 25; under 10 px it goes back a pixel at a time.
                    releaseStep = (int)((float)scrollOffset / 10);
                    if(releaseStep == 0)
                        releaseStep = Integer.signum(scrollOffset);
                    // Message 1 starts the loop in ScrollAnimHandler, which reschedules itself
                    // every 20 ms until the offset reaches 0.
                    animHandler.sendEmptyMessage(1);
                }
                break;
        }
    }
    
    /**
     * True when this view's own scroll is 0 or equals the child's measured height minus this
     * view's height, the furthest it can scroll.
     */
    private boolean isAtEdge(){
        int totalHeight = contentView.getMeasuredHeight();
        int scrollY = getHeight();
        int offset = totalHeight - scrollY;
        int y = this.getScrollY();
        boolean ret = (y == 0) || (y == offset); 
        return ret;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only this first child is stretched. It is captured once here, so a child added later is
        // not seen, and touches are not stretched while contentView is null.
        if(getChildCount() > 0)
            contentView = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            // Intercept sees ACTION_DOWN even when a child then handles it, so the start of the
            // gesture is recorded here.
            lastTouchY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The stretch runs first; the normal ScrollView handling still gets every event.
        if(contentView != null)
            handleTouch(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * Non-static inner handler, bound to the thread that creates the view. It reads and writes the
     * outer view's fields directly.
     */
    class ScrollAnimHandler extends Handler {
        private final StretchScrollView instance;

        ScrollAnimHandler(StretchScrollView pInst){
            instance = pInst;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(1 == msg.what){
                boolean isReleaseComplete = (scrollOffset == 0);
                if(!isReleaseComplete && isReleasing){
                    scrollOffset -= releaseStep;
                    // Clamps an overshoot past zero. For example, offset 255 with step 25 goes
                    // through 30 and 5, then -20, which is set to 0.
                    if(((releaseStep < 0) && (scrollOffset > 0)) 
                            || ((releaseStep > 0) && (scrollOffset < 0)))
                        scrollOffset = 0;
                    contentView.scrollTo(0, scrollOffset);
                    // After 0 is applied, the next message sees scrollOffset == 0 and the loop
                    // ends.
                    sendEmptyMessageDelayed(1, 20);
                }
            }
        }
        
    }

}
