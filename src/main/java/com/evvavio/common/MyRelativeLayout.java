/*
 * A RelativeLayout that never takes touch events away from its children.
 */
package com.evvavio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

class MyRelativeLayout extends RelativeLayout {

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false makes every event go on to the child views. The layout itself gets an event
     * only through its own onTouchEvent when no child consumes it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 返回false允许能够传递到子view，而返回true交给当前viewgroup自己处理

        return false;
    }

}
