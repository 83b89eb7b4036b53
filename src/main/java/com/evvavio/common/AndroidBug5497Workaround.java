/*
 * Keeps an activity's content view sized to the window area left visible, so views stay above the
 * soft keyboard. assistActivity builds an instance that adds a global layout listener to the first
 * child of the content frame. On each layout pass the listener measures the visible frame, and
 * when its height has changed it sets the child's layout height and the static button bar's
 * height, then requests a new layout.
 */
package com.evvavio.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvavio.vsxsetup.R;

public class AndroidBug5497Workaround {


    private View mChildOfContent;
    private int usableHeightPrevious;
    private int contentHeight;       //contentView的高度
    private boolean isFirst = true;   //是否是第一次获取contentView的高度
    private FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;
    private boolean isAdd;
    private  int statusBarHeight;
    /**
     * Set from outside; while null, only the content child is resized. Its layout params must be
     * RelativeLayout params, or the casts below fail.
     */
    public static LinearLayout ll_buttonBar;

    private AndroidBug5497Workaround (Activity activity){
        this.activity = activity;
        int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(identifier);
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                //获取contentView的高度
                if (isFirst){
                    // Taken on the first layout pass, before any resize, and restored whenever the
                    // keyboard is judged closed.
                    contentHeight = mChildOfContent.getHeight();
                    isFirst = false;
                }

                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams =(FrameLayout.LayoutParams)  mChildOfContent.getLayoutParams();
    }

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private void possiblyResizeChildOfContent() {

        int usableHeightNow = computeUsableHeight();   //获取当前contentView显示高度

        // usableHeightPrevious starts at 0, so the first layout pass always takes this branch.
        if (usableHeightNow != usableHeightPrevious) { //若视图可视区域高度变了

            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();        //获取屏幕可视区域的高度
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;               //获取可视区域高度的差值
            // Example: a root height of 2000 and a visible frame of 1200 give a difference of 800,
            // which is above 500, so the height becomes 1200. The status bar height is added when
            // the frame starts below the top of the screen.
            if (heightDifference > (usableHeightSansKeyboard /4)) {                          //可视差超过屏幕高度的1/4，即为软键盘打开了

                if(isAdd){
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference + statusBarHeight;
                }else{
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                }
                if(ll_buttonBar != null){
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)ll_buttonBar.getLayoutParams();
                    // The cast applies to the dimension only, and the rest is integer math, so
                    // 100px gives 40.
                    layoutParams.height =  (int) activity.getResources().getDimension(R.dimen.itemHeight) * 2 /5;
                    ll_buttonBar.setLayoutParams(layoutParams);
                }

            } else {
                // 键盘被关闭
                frameLayoutParams.height = contentHeight;
                if(ll_buttonBar != null){
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)ll_buttonBar.getLayoutParams();
                    layoutParams.height =  (int) activity.getResources().getDimension(R.dimen.itemHeight) ;
                    ll_buttonBar.setLayoutParams(layoutParams);
                }
            }

            mChildOfContent.requestLayout();     //重绘布局
            // Storing the height only after a change means later layout passes with the same frame
            // do nothing.
            usableHeightPrevious = usableHeightNow;

        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);    //获取当前界面可视部分
        // isAdd is written here, just before possiblyResizeChildOfContent reads it, so it always
        // matches the frame just measured.
        isAdd = r.top > 0;
        return (r.bottom- r.top);
    }

}
