/*
 * Builds a loading dialog that cannot be cancelled, showing a message and a rotating image.
 * Builder keeps the message, which defaults to a string resource. createDialog inflates the
 * library layout, attaches it, fills in the message and starts the animation, so callers call
 * show() on the returned dialog afterwards.
 */
package com.common.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import com.common.baselibrary.R

class ProgressDialog (context: Context, themeResId: Int) : Dialog(context, themeResId) {
    override fun show() {
        super.show()
        // Cancelable is cleared on each show, so the back key cannot close it and the dialog must
        // be dismissed in code.
        this.setCancelable(false)
    }

    class Builder(private val context: Context) {
        private var title: String? = null
        /**
         * The default is read from resources when the Builder is constructed.
         */
        private var message = context.resources.getString(R.string.loading_please_wait)  //加载中

        private var imageid: Int = 0

        /**
         * Set the progess dialog message
         * message 显示的消息
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        //设置显示图标
        fun setImageHeader(imageid: Int): Builder {
            this.imageid = imageid
            return this
        }

        /**
         * Create the custom dialog
         */
        fun createDialog(): ProgressDialog {
            val dialog = ProgressDialog(context, R.style.CustomDialog)
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: View = inflater.inflate(
                R.layout.dialog_progress_lib,
                null
            )
            // The layout was inflated with a null root and so has no layout params, which is why
            // explicit MATCH_PARENT params are passed here.
            dialog.addContentView(
                layout,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            val tv_message = layout.findViewById<TextView>(R.id.message_tv)
            // The message is copied in only at creation, so calling setMessage later does not
            // change a dialog that was already built.
            tv_message.text = message

            val iv_loading = layout.findViewById<ImageView>(R.id.id_iv_loading)
            val img_anim=AnimationUtils.loadAnimation(context,R.anim.anim_progress_rotate)
            iv_loading.startAnimation(img_anim)

            return dialog
        }
    }
}
