/*
 * An image button whose only constructor passes context, attributes and default style unchanged to
 * the parent.
 */
package com.evvavio.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

class MyImageButton  extends AppCompatImageButton {
     public MyImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
