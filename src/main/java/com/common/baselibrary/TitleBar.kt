/*
 * Title bar view that inflates its own title text and two right image buttons and sets them from
 * XML attributes once, at construction. Afterwards, code can change the title, the button
 * listeners and the first button's enabled state. Each setter looks its child view up by id on
 * every call instead of keeping a reference.
 */
package com.common.baselibrary

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

class TitleBar : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context,
            attrs, defStyleAttr) {
        // Attached to this view, so it must run before setStyle, whose findViewById lookups need
        // the children to exist.
        LayoutInflater.from(context).inflate(R.layout.titlebar, this)
        setStyle(context, attrs)
    }

    fun setRightOneEnable(isEnable: Boolean) {
        val rightOneBtn = findViewById<ImageButton>(R.id.right_one_btn)
        // Can override what setStyle chose, e.g. enabling a button that got no image.
        rightOneBtn.isEnabled = isEnable
    }

    fun setRightOneBtnClickListener(listener: OnClickListener) {
        val rightOneBtn = findViewById<ImageButton>(R.id.right_one_btn)
        rightOneBtn.setOnClickListener(listener)
    }

    fun setRightTwoBtnClickListener(listener: OnClickListener) {
        val rightTwoBtn = findViewById<ImageButton>(R.id.right_two_btn)
        rightTwoBtn.setOnClickListener(listener)
    }

    fun setTitle(title: String) {
        val titleTV = findViewById<TextView>(R.id.title_tv)
        titleTV.text = title
    }

    // Applies the title and right-button images from the XML attributes;
    // a right button is only enabled when it has an image.
    private fun setStyle(context: Context, attrs: AttributeSet?) {
        // Null when the view is built from code, and then no attribute is applied.
        attrs?.let {
            val a = context.obtainStyledAttributes(it,
                    R.styleable.TitleBar)
            val title = a.getString(R.styleable.TitleBar_titleBar_title)
            val imageRightOne = a.getDrawable(R.styleable.TitleBar_titleBar_right_one_Image)
            val imageRightTwo = a.getDrawable(R.styleable.TitleBar_titleBar_right_two_Image)

            findViewById<ImageButton>(R.id.right_one_btn).isEnabled = imageRightOne != null
            findViewById<ImageButton>(R.id.right_two_btn).isEnabled = imageRightTwo != null
            findViewById<ImageButton>(R.id.right_one_btn).setImageDrawable(imageRightOne)
            findViewById<ImageButton>(R.id.right_two_btn).setImageDrawable(imageRightTwo)
            findViewById<TextView>(R.id.title_tv).text = title
            // Recycled only after the last read, since the array must not be used afterwards.
            a.recycle()
        }
    }
}
