/*
 * A vertical layout that puts an inflated header above its content child (a ListView or
 * ScrollView) and hides it with a negative top margin equal to its measured height. Touches are
 * first seen by onInterceptTouchEvent, which takes over a downward drag only when the content is
 * at its top; onTouchEvent then shifts the header margin and swaps its arrow and label, and
 * releasing with the header fully shown starts a header refresh through the listener. The caller
 * must call onHeaderRefreshComplete to save the time, hide the header and re-arm pulling. There is
 * no footer view: reaching the end of the list or scroll content calls the footer listener, and
 * onFooterRefreshComplete re-arms it. The time of the last header refresh is kept in default
 * SharedPreferences under a key made from the id given with the header listener.
 */
package com.dorravik.libs.view.PullRefresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmetia.ble.cloudbbq.R;

public class PullToRefreshNoFooterView extends LinearLayout
{
  /**
   * Values for mPullState; isRefreshViewScroll sets the down state, and end-of-content detection
   * sets the up state.
   */
  private static final int PULL_UP_STATE = 0;
  private static final int PULL_DOWN_STATE = 1;
  private int mPullState; // pull up or pull down

  /**
   * Header and footer share these values; mFooterState is only ever REFRESHING or not, and
   * REFRESHING blocks further footer calls until onFooterRefreshComplete.
   */
  private static final int PULL_TO_REFRESH = 2;
  private static final int RELEASE_TO_REFRESH = 3;
  private static final int REFRESHING = 4;
  private int mHeaderState;
  private int mFooterState;

  private LayoutInflater mInflater;

  /**
   * Bounds used by refreshUpdatedAtValue to pick a unit; a month counts as 30 days and a year as
   * 12 such months, so 360 days.
   */
  public static final long ONE_MINUTE = 60 * 1000L;
  public static final long ONE_HOUR = ONE_MINUTE * 60L;
  public static final long ONE_DAY = ONE_HOUR * 24L;
  public static final long ONE_MONTH = ONE_DAY * 30L;
  public static final long ONE_YEAR = ONE_MONTH * 12L;

  private View mHeaderView;
  private ListView mListView;
  private ScrollView mScrollView;

  private ImageView mHeaderImageView;
  private TextView mHeaderTextView;
  private TextView mHeaderUpdateTextView;
  private ImageView mHeaderLoadingBar;

  private RotateAnimation mFlipAnimation;
  private RotateAnimation mReverseFlipAnimation;
  private Animation mLoadingAnimation;

  /**
   * mLastMotionY holds a raw screen Y, so it does not move when the header margin shifts this
   * layout's content.
   */
  private int mLastMotionX;
  private int mLastMotionY;
  private int mHeaderViewHeight;

  private SharedPreferences mPreferences;

  /**
   * Suffix of the preference key for the last update time; until setOnHeaderRefreshListener sets
   * it, the key ends in -1.
   */
  private int mId= -1;

  private static final String UPDATED_AT = "updated_at";

  private OnHeaderRefreshListener mOnHeaderRefreshListener;
  private OnFooterRefreshListener mOnFooterRefreshListener;

  private Long mLastUpdateTime;
  /**
   * One past the last visible list position, taken from onScroll and compared with the item count
   * to spot the end of the list.
   */
  private int mCurrentListViewVisibleCount;

  /**
   * Least vertical finger travel, in raw pixels, for a ScrollView swipe to start the
   * end-of-content check.
   */
  private int LIMIT_SCROLL_SENSIBILITY= 10;

  public PullToRefreshNoFooterView(Context context){
    super(context);
    // Must be set before init, which reads it for preferences and the loading animation.
    mContext= context;
    init();
  }

  public PullToRefreshNoFooterView(Context context,AttributeSet attrs){
    super(context, attrs);
    mContext= context;
    init();
  }

  /**
			 * init header view
			 */
  private void addHeaderView(){
    // Inflated against this layout without attaching, so it can be added below with its own
    // margin-bearing params.
    mHeaderView= mInflater.inflate(R.layout.include_pull_to_refreshing_header_new, this, false);

    mHeaderImageView= ((ImageView)mHeaderView.findViewById(R.id.arrow));
    mHeaderTextView= ((TextView)mHeaderView.findViewById(R.id.description));
    mHeaderUpdateTextView= ((TextView)mHeaderView.findViewById(R.id.updated_at));
    mHeaderLoadingBar= ((ImageView)mHeaderView.findViewById(R.id.loadding));

    // Measured ahead of layout because the hidden position needs the height now.
    measureView(mHeaderView);
    mHeaderViewHeight= mHeaderView.getMeasuredHeight();
    LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);

    refreshUpdatedAtValue();

    // A top margin of minus the full height places the header just above the visible area.
    layoutParams.topMargin= (-mHeaderViewHeight);

    addView(mHeaderView, layoutParams);
  }

  /**
   * Adds 30% of the finger travel to the margin and returns the result; for example margin -150
   * with deltaY 5 gives -148.5, cast to -148.
   */
  private int changingHeaderViewTopMargin(int deltaY){
    LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams)mHeaderView.getLayoutParams();
    float topMargin= layoutParams.topMargin;
    float newTopMargin= topMargin + deltaY * 0.3F;
    // In the up state a downward move is ignored while the header is not past its resting place.
    if((deltaY > 0) && (mPullState == PULL_UP_STATE) && (Math.abs(layoutParams.topMargin) <= mHeaderViewHeight)){
      return layoutParams.topMargin;
    }
    // In the down state an upward move stops once the header is fully hidden, so it cannot be
    // pushed higher.
    if((deltaY < 0) && (mPullState == PULL_DOWN_STATE) && (Math.abs(layoutParams.topMargin) >= mHeaderViewHeight)){
      return layoutParams.topMargin;
    }

    layoutParams.topMargin= ((int)newTopMargin);
    mHeaderView.setLayoutParams(layoutParams);
    return layoutParams.topMargin;
  }

  /**
   * Only state and the listener call; nothing is drawn for the footer.
   */
  private void footerRefreshing(){
    mFooterState= REFRESHING;
    if(mOnFooterRefreshListener != null){
      mOnFooterRefreshListener.onFooterRefresh();
    }
  }

  private int getHeaderTopMargin(){
    return ((LinearLayout.LayoutParams)mHeaderView.getLayoutParams()).topMargin;
  }

  /**
   * Moves the header by the finger travel and updates arrow, label and loader to match the new
   * margin.
   */
  private void headerPrepareToRefresh(int deltaY){
    int topMargin= changingHeaderViewTopMargin(deltaY);
    // A margin of 0 or more means the header is fully shown. The state checks keep each flip from
    // restarting on every move; moving back from the release point turns the arrow back.
    if((topMargin >= 0) && (this.mHeaderState != RELEASE_TO_REFRESH)){
      mHeaderTextView.setText(R.string.release_to_refresh);
      mHeaderUpdateTextView.setVisibility(View.VISIBLE);
      mHeaderImageView.clearAnimation();
      mHeaderImageView.startAnimation(mFlipAnimation);
      showLoadingBar(false);
      this.mHeaderState= RELEASE_TO_REFRESH;
    }
    else if((topMargin < 0) && (topMargin > -mHeaderViewHeight) && (this.mHeaderState != PULL_TO_REFRESH)){
      mHeaderImageView.clearAnimation();
      if(this.mHeaderState == RELEASE_TO_REFRESH){
        mHeaderImageView.startAnimation(mReverseFlipAnimation);
      }
      showLoadingBar(false);
      mHeaderTextView.setText(R.string.pull_to_refresh);
      this.mHeaderState= PULL_TO_REFRESH;
    }
    refreshUpdatedAtValue();
  }

  /**
   * Opens the header fully and shows the spinner; it stays open, and isRefreshViewScroll refuses
   * new pulls, until onHeaderRefreshComplete.
   */
  private void headerRefreshing(){
    mHeaderState= REFRESHING;
    setHeaderTopMargin(0);
    mHeaderImageView.setVisibility(View.GONE);
    mHeaderImageView.clearAnimation();
    showLoadingBar(true);
    mHeaderTextView.setText(R.string.refreshing);
    refreshUpdatedAtValue();
    if(mOnHeaderRefreshListener != null){
      mOnHeaderRefreshListener.onHeaderRefresh();
    }
  }

  private void init(){
    mPreferences= PreferenceManager.getDefaultSharedPreferences(mContext);

    setOrientation(VERTICAL);

    // Both flips turn the arrow half a turn about its centre, and fillAfter keeps it turned when
    // the animation ends.
    mFlipAnimation= new RotateAnimation(0.0F, -180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    mFlipAnimation.setInterpolator(new LinearInterpolator());
    mFlipAnimation.setDuration(250L);
    mFlipAnimation.setFillAfter(true);

    mReverseFlipAnimation= new RotateAnimation(-180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
    mReverseFlipAnimation.setDuration(250L);
    mReverseFlipAnimation.setFillAfter(true);

    mLoadingAnimation= AnimationUtils.loadAnimation(mContext, R.anim.loadding);

    // Needed by addHeaderView just below.
    mInflater= LayoutInflater.from(getContext());

    addHeaderView();
  }

  /**
   * The header was added in init, so a count under 2 means no content child came from XML. Each
   * child is checked; if several are ListViews or ScrollViews, the last of each kind is kept.
   */
  private void initContentAdapterView(){
    int childViewCount = getChildCount();
    if(childViewCount < 2){
      throw new IllegalArgumentException("This layout must contain 2 child views,and ListView or ScrollView must in the end position!");
    }

    int i= 0;
    while(i <= childViewCount - 1){
      View contentView= this.getChildAt(i);
      if((contentView instanceof ListView)){
        mListView= ((ListView)contentView);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
          public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
            mCurrentListViewVisibleCount= (firstVisibleItem + visibleItemCount);
          }

          public void onScrollStateChanged(AbsListView view,int scrollState){
            // The footer fires when the list comes to rest at its end and no footer refresh is
            // running.
            if((mCurrentListViewVisibleCount == mListView.getCount()) && (scrollState == SCROLL_STATE_IDLE) && (mFooterState != REFRESHING)){
              mPullState= PULL_UP_STATE;
              mFooterState= RELEASE_TO_REFRESH;
              footerRefreshing();
            }
          }
        });
      }
      if((contentView instanceof ScrollView)){
        mScrollView= ((ScrollView)contentView);
        mScrollView.setOnTouchListener(new View.OnTouchListener(){

          // lastY is the scroll offset at the previous poll; lastRawX and lastRawY are the
          // gesture's start point, with 0 meaning not yet recorded.
          private int lastY= 0;
          private int lastRawX= 0;
          private int lastRawY= 0;

          // Polls the ScrollView after a swipe: while its scroll offset still changes it records
          // it and checks again 1 ms later, and once it stops it checks whether the bottom is
          // reached.
          Handler handler= new Handler(){

            @Override
            public void handleMessage (Message msg){
              super.handleMessage(msg);
              View view = (View)msg.obj;
              if(msg.what == 1){
                if(lastY == view.getScrollY()){
                  // The bottom counts as reached when content height is at most this layout's
                  // height plus the offset; for example 2000 <= 800 + 1200 fires.
                  if(mScrollView.getChildAt(0).getMeasuredHeight() <= PullToRefreshNoFooterView.this.getHeight() + mScrollView.getScrollY()){
                    if(mFooterState != REFRESHING){
                      mPullState= PULL_UP_STATE;
                      mFooterState= RELEASE_TO_REFRESH;
                      footerRefreshing();
                    }
                  }
                }
                else{
                  handler.sendMessageDelayed(handler.obtainMessage(1, view), 1);
                  lastY= view.getScrollY();
                }
              }
            }
          };

          public boolean onTouch(View view,MotionEvent event){
            int mAction= event.getAction();
            // Returning false leaves the touch to the ScrollView, so it still scrolls.
            if(mAction == MotionEvent.ACTION_DOWN){
              lastRawX= (int)event.getRawX();
              lastRawY= (int)event.getRawY();

              return false;
            }

            if(mAction == MotionEvent.ACTION_MOVE){
              // If no down was seen here, the first move records the start point instead.
              if(lastRawX == 0 && lastRawY == 0){
                lastRawX= (int)event.getRawX();
                lastRawY= (int)event.getRawY();
                return false;
              }

              return false;
            }

            if(mAction == MotionEvent.ACTION_UP || mAction == MotionEvent.ACTION_CANCEL){
              // Total travel between the gesture's start and end, per axis.
              int disX= Math.abs(lastRawX - (int)event.getRawX());
              int disY= Math.abs(lastRawY - (int)event.getRawY());

              // Cleared so the next gesture records a fresh start point.
              lastRawX= 0;
              lastRawY= 0;
              // Only a mostly vertical swipe longer than the limit starts polling, 5 ms after the
              // finger lifts.
              if(disY > disX && disY > LIMIT_SCROLL_SENSIBILITY){
                handler.sendMessageDelayed(handler.obtainMessage(1, view), 5);
              }

              return false;
            }
            else{
              return false;
            }
          }
        });
      }

      i++;
    }

    if(mListView == null && mScrollView == null){
      throw new IllegalArgumentException("must contain a ListView or ScrollView in this layout!");
    }
  }

  /**
   * Decides whether this layout takes over the drag: only for a downward move while no header
   * refresh runs and the content sits at its top, and then it also marks the pull as downward.
   */
  private boolean isRefreshViewScroll(int deltaY){
    if(mHeaderState == REFRESHING){
      return false;
    }
    if(mListView != null && deltaY > 0){
      View view = mListView.getChildAt(0);
      // An empty list has no first child and never starts a pull.
      if(view == null){
        return false;
      }
      if(mListView.getFirstVisiblePosition() == 0 && view.getTop() == 0){
        mPullState= PULL_DOWN_STATE;
        return true;
      }
      int top= view.getTop();
      int mPadding= mListView.getPaddingTop();
      // Allows for top padding; for example padding 20 and first child top 14 differ by 6, within
      // the 8 pixel tolerance.
      if(mListView.getFirstVisiblePosition() == 0 && Math.abs(top - mPadding) <= 8){
        mPullState= PULL_DOWN_STATE;
        return true;
      }
    }
    if(mScrollView != null){
      if(deltaY > 0 && mScrollView.getScrollY() == 0){
        mPullState= PULL_DOWN_STATE;
        return true;
      }
    }

    return false;
  }

  /**
			 * Measures the view up front so its height is known before layout.
			 */
  private void measureView(View view){
    ViewGroup.LayoutParams params= view.getLayoutParams();
    if(params == null){
      params= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    int mHeightSpec;
    // Width is measured against an unspecified parent; the height is exact if the params give one,
    // otherwise the view takes its natural height.
    int mWidthSpec= ViewGroup.getChildMeasureSpec(0, 0, params.width);
    if(params.height > 0){
      mHeightSpec= MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
    }
    else{
      mHeightSpec= MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }
    view.measure(mWidthSpec, mHeightSpec);
  }

  /**
   * Rebuilds the header's elapsed-time text from the saved time, choosing the largest unit that
   * fits and dividing by it as integers.
   */
  private void refreshUpdatedAtValue(){
    mLastUpdateTime= mPreferences.getLong(UPDATED_AT + mId, -1L);
    long mRealUpdateTime= System.currentTimeMillis() - mLastUpdateTime;
    String mText;

    // The -1 default means nothing was saved under this key.
    if(mLastUpdateTime == -1){
      mText= getResources().getString(R.string.not_updated_yet);
    }
    else if(mRealUpdateTime < 0L){
      mText= getResources().getString(R.string.time_error);
    }
    else if(mRealUpdateTime < ONE_MINUTE){
      mText= getResources().getString(R.string.updated_just_now);
    }
    else if(mRealUpdateTime < ONE_HOUR){
      String mTime= mRealUpdateTime / ONE_MINUTE + getResources().getString(R.string.pull_minutes);
      mText= String.format(getResources().getString(R.string.updated_at), mTime);
    }
    else if(mRealUpdateTime < ONE_DAY){
      // For example 9,000,000 ms is at least an hour and under a day, so it shows 9,000,000 /
      // 3,600,000 = 2 with the hour suffix.
      String mTime= mRealUpdateTime / ONE_HOUR + getResources().getString(R.string.pull_hour);
      mText= String.format(getResources().getString(R.string.updated_at), mTime);
    }
    else if(mRealUpdateTime < ONE_MONTH){
      String mTime= mRealUpdateTime / ONE_DAY + getResources().getString(R.string.pull_day);
      mText= String.format(getResources().getString(R.string.updated_at), mTime);
    }
    else if(mRealUpdateTime < ONE_YEAR){
      String mTime= mRealUpdateTime / ONE_MONTH + getResources().getString(R.string.pull_month);
      mText= String.format(getResources().getString(R.string.updated_at), mTime);
    }
    else{
      String mTime= mRealUpdateTime / ONE_YEAR + getResources().getString(R.string.pull_year);
      mText= String.format(getResources().getString(R.string.updated_at), mTime);
    }

    mHeaderUpdateTextView.setText(mText);
  }

  private void setHeaderTopMargin(int topMargin){
    LinearLayout.LayoutParams layoutParams= (LinearLayout.LayoutParams)mHeaderView.getLayoutParams();
    layoutParams.topMargin= topMargin;
    mHeaderView.setLayoutParams(layoutParams);
    // Redraws after the header has moved.
    invalidate();
  }

  private void showLoadingBar(boolean isLoading){
    if(isLoading){
      mHeaderLoadingBar.setVisibility(View.VISIBLE);
      mHeaderLoadingBar.clearAnimation();
      mHeaderLoadingBar.startAnimation(mLoadingAnimation);
    }
    else{
      mHeaderLoadingBar.setVisibility(View.GONE);
      mHeaderLoadingBar.clearAnimation();
    }
  }

  /**
   * Called from headerRefreshing once the header is held open.
   */
  static public interface OnHeaderRefreshListener{
    public void onHeaderRefresh();
  }

  /**
   * Called when the list or scroll content comes to rest at its end.
   */
  static public interface OnFooterRefreshListener{
    public void onFooterRefresh();
  }

  protected void onFinishInflate(){
    super.onFinishInflate();
    // XML children are added after the constructor, so finding the content child must wait until
    // here.
    initContentAdapterView();
  }

  public void onFooterRefreshComplete(){
    // Re-arms the footer so the next arrival at the end fires again.
    mFooterState= PULL_TO_REFRESH;
  }

  public void onHeaderRefreshComplete(){
    // commit writes the time at once, under the same key refreshUpdatedAtValue reads.
    mPreferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();

    setHeaderTopMargin(-mHeaderViewHeight);
    mHeaderImageView.setVisibility(View.VISIBLE);
    mHeaderTextView.setText(R.string.pull_to_refresh);
    showLoadingBar(false);
    mHeaderState= PULL_TO_REFRESH;
  }

  /**
   * Records the raw Y at down; on a move, the delta since that down decides through
   * isRefreshViewScroll whether to intercept, after which further events go to onTouchEvent.
   */
  public boolean onInterceptTouchEvent(MotionEvent event){
    int y= (int)event.getRawY();
    int mAction= event.getAction();

    if(mAction == MotionEvent.ACTION_DOWN){
      mLastMotionY= y;
    }
    else if(mAction == MotionEvent.ACTION_MOVE){
      if(isRefreshViewScroll(y - mLastMotionY)){
        return true;
      }
    }
    return false;
  }

  public boolean onTouchEvent(MotionEvent event){
    int y= (int)event.getRawY();
    int mAction= event.getAction();

    if(mAction == MotionEvent.ACTION_UP || mAction == MotionEvent.ACTION_CANCEL){
      // On release a downward pull with the header fully shown starts a refresh; any smaller pull
      // snaps the header back out of sight.
      int topMargin= getHeaderTopMargin();
      if(mPullState == PULL_DOWN_STATE){
        if(topMargin >= 0){
          headerRefreshing();
        }
        else{
          setHeaderTopMargin(-mHeaderViewHeight);
        }
      }
      return super.onTouchEvent(event);
    }
    if(mAction == MotionEvent.ACTION_MOVE){
      // Travel since the previous event; for example 50 pixels of finger moves the header margin
      // by 15.
      int deltaY= y - mLastMotionY;
      if(mPullState == PULL_DOWN_STATE){
        headerPrepareToRefresh(deltaY);
      }
      // Stored per move, so each delta is from the previous event rather than from the down.
      mLastMotionY= y;
      return super.onTouchEvent(event);
    }
    return super.onTouchEvent(event);
  }

  public void setOnFooterRefreshListener(OnFooterRefreshListener listener){
    mOnFooterRefreshListener= listener;
  }

  /**
   * The id picks the preference key, so layouts with different ids keep separate last update
   * times.
   */
  public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener,int id){
    mOnHeaderRefreshListener= listener;
    mId= id;
  }

  /**
   * Assigned in both constructors before init runs.
   */
  private Context mContext;
}
