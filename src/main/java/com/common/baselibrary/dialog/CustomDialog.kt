package com.common.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface

/**
 * The click listener that the dialogs' Builders take for their buttons.
 */
typealias OnClickListener = DialogInterface.OnClickListener

/**
 * Base of the library's themed dialogs; each Builder adds its own content view.
 */
open class CustomDialog(context: Context, themeResId: Int) : Dialog(context, themeResId)
