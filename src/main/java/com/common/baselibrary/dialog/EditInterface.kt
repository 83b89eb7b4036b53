/*
 * Callback that receives the entered text; its default body ignores it.
 */
package com.common.baselibrary.dialog

interface EditInterface {
    fun inputMessage(message: String) {}
}
