/*
 * Two-button dialog on the dialog_icon_lib layout, built by its nested Builder: setters store the
 * message and the button texts and listeners, and createDialog inflates the layout, fills the
 * message and button texts and wires the buttons. Each button dismisses the dialog, then calls its
 * listener with the dialog and its DialogInterface button constant.
 */
package com.common.baselibrary.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.common.baselibrary.R

class IconDialog(context: Context, themeResId: Int) : CustomDialog(context, themeResId) {
    class Builder(private val context: Context) {
        private var message: String? = null
        private var imageid = 0
        private var positiveButtonListener: OnClickListener? = null
        private var negativeButtonListener: OnClickListener? = null
        /**
         * Texts kept when no button setter is called; unlike the message they are non-null, so a
         * button never shows empty text by default.
         */
        private var positiveButtonContent = "OK"
        private var negativeButtonContent: String = "Cancel"
        private var contentView: View? = null
        private var title: String? = null
        private var color = 0
        private var withOffSize = 0f
        private var heightOffSize = 0f

        /**
         * Set the Dialog message from String
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setMessageColor(color: Int): Builder {
            this.color = color
            return this
        }

        fun setImageHeader(imageid: Int): Builder {
            this.imageid = imageid
            return this
        }

        /**
         * Set the positive button text and its listener
         */
        fun setPositiveButton(
            text: String,
            listener: OnClickListener
        ): Builder {
            positiveButtonContent = text
            positiveButtonListener = listener
            return this
        }

        fun setPositiveButton(
            textId: Int,
            listener: OnClickListener
        ): Builder {
            // A plain string resource is required: getText hands styled text back as a non-String
            // CharSequence and the cast then throws.
            positiveButtonContent = context.getText(textId) as String
            positiveButtonListener = listener
            return this
        }

        fun setNegativeButton(
            text: String,
            listener: OnClickListener
        ): Builder {
            negativeButtonContent = text
            negativeButtonListener = listener
            return this
        }

        fun setNegativeButton(textId: Int, listener: OnClickListener): Builder {
            negativeButtonContent = context.getText(textId) as String
            negativeButtonListener = listener
            return this
        }


        fun setContentView(v: View): Builder {
            contentView = v
            return this
        }

        fun setWith(v: Float): Builder {

            withOffSize = v
            return this

        }

        fun setContentView(v: Float): Builder {

            heightOffSize = v
            return this

        }

        fun createDialog(): IconDialog {
            val dialog = IconDialog(context, R.style.CustomDialog)
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so the WRAP_CONTENT params given to addContentView set the
            // size rather than the layout root's own attributes.
            val mView = inflater.inflate(R.layout.dialog_icon_lib, null)
            dialog.addContentView(
                mView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            val messageTV = mView.findViewById<TextView>(R.id.message_tv)

            // Left as null when setMessage was never called, which shows as empty text.
            messageTV.text = message


            val positiveBtn: Button = mView.findViewById(R.id.positive_btn)
            val negativeBtn: Button =
                mView.findViewById(R.id.negtive_btn)
            negativeBtn.text = negativeButtonContent
            positiveBtn.text = positiveButtonContent
            // Dismisses first, then reports BUTTON_NEGATIVE; without a negative listener set, the
            // !! throws on tap.
            negativeBtn.setOnClickListener {
                dialog.dismiss()
                negativeButtonListener!!.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
            }
            // Same for the positive button; a positive listener must have been set.
            positiveBtn.setOnClickListener {
                dialog.dismiss()
                positiveButtonListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }

            // Returned unshown, and each call builds a separate dialog and view from the stored
            // values.
            return dialog
        }

    }
}
