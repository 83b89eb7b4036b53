/*
 * Text entry dialog built through its nested Builder, which stores a title, an initial value, a
 * length cap, an auto-focus flag, button texts and the positive and negative callbacks.
 * createDialog inflates a fresh layout, fills the title, field and buttons, and returns the dialog
 * unshown. The negative button dismisses before calling its listener, but the positive button does
 * not dismiss. A caller using an EditInterface receives only the text, so it has to keep the
 * returned dialog to close it.
 */
package com.common.baselibrary.dialog

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.common.baselibrary.R

class EditDialog(context: Context, themeResId: Int) :
    CustomDialog(context, themeResId) {
    private var dialogAutoFocus = false
    override fun show() {
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
    }

    class Builder(private val context: Context) {
        private var message: String? = null
        private var imageid = 0
        private var positiveButtonListener: OnClickListener? = null
        private var negativeButtonListener: OnClickListener? = null
        private var editInterface: EditInterface? = null
        private var positiveButtonContent: String? = "OK"
        private var negativeButtonContent: String? = "Cancel"
        private var contentView: View? = null
        /**
         * Shown in the title view when setTitle is never called.
         */
        private var title: String? = "Name"
        private var autoFocus = false
        /**
         * Character cap for the field, applied as a LengthFilter; 50 unless setEditValueMaxLength
         * changes it.
         */
        private var maxLength = 50
        private var editValue = ""

        /**
         * Set the Dialog message from String
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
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
            listener: EditInterface
        ): Builder {
            positiveButtonContent = text
            // Kept beside any OnClickListener set through the other overloads; neither is cleared,
            // so once set this callback takes the tap whatever the call order.
            editInterface = listener
            return this
        }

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
            // The cast requires a plain string resource; styled text from getText is not a String.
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

        fun setEditValue(editValue: String): Builder {
            this.editValue = editValue
            return this
        }

        fun setEditValueMaxLength(maxLength: Int): Builder {
            this.maxLength = maxLength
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

        /**
         * Nothing resets the flag, so every dialog this Builder creates after the call requests
         * focus.
         */
        fun setAutoFouce(): Builder {
            autoFocus = true
            return this
        }

        fun createDialog(): EditDialog {
            val dialog =
                EditDialog(context, R.style.CustomDialog)
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val mView = inflater.inflate(R.layout.dialog_edit_lib, null)
            dialog.addContentView(
                mView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )

                val positiveBtn: Button = mView.findViewById(R.id.positive_btn)
                val negativeBtn: Button =
                    mView.findViewById(R.id.negtive_btn)
                val nameEdit = mView.findViewById<EditText>(R.id.name_et)
                val titleTV = mView.findViewById<TextView>(R.id.title_tv)
                // Set before the filter below, so an initial value longer than maxLength stays
                // whole and the cap only limits later edits; e.g. with maxLength 5 a preset of 8
                // characters is kept, but typing more is refused.
                nameEdit.setText(editValue)
                if (autoFocus) {
                    dialog.dialogAutoFocus = true
                    // Both flags are needed: in touch mode a view takes focus only if it is
                    // focusable in touch mode.
                    nameEdit.isFocusable = true
                    nameEdit.isFocusableInTouchMode = true
                    nameEdit.requestFocus()
                }
                nameEdit.filters = arrayOf<InputFilter>(
                    InputFilter.LengthFilter(maxLength)
                )
                titleTV.text = title
                negativeBtn.text = negativeButtonContent
                positiveBtn.text = positiveButtonContent
                // Requires a negative listener to have been set, or the !! throws on tap.
                negativeBtn.setOnClickListener {
                    dialog.dismiss()
                    negativeButtonListener!!.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                }
                // The positive button leaves the dialog open and hands the input to the caller
                positiveBtn.setOnClickListener {
                    // The EditInterface overload of setPositiveButton gets the text, read when the
                    // button is tapped; the OnClickListener overloads get the click.
                    if (editInterface != null) {
                        editInterface!!.inputMessage(nameEdit.text.toString())
                    } else {
                        // Needs an OnClickListener overload of setPositiveButton to have been
                        // called; otherwise the !! throws on tap.
                        positiveButtonListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                    }
                }

            return dialog
        }
    }
}
