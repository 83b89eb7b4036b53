/*
 * Formats and checks text typed into an EditText. As a TextWatcher, it upper-cases the field
 * whenever the last character is not a digit, fires a serial callback once the text is exactly 13
 * characters long, and calls an input callback on every change. Static helpers check serial
 * numbers, usernames and passwords by splitting on single spaces and matching each non-empty piece
 * against a regex.
 */
package com.evvavio.hub;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class EditChangedListener implements TextWatcher {
    private EditText et;
    private OnCallbackListener _onCallbackListener = null;
    private EditInputListener.OnCallbackListener listenerInput;

    /**
     * With this constructor both callbacks stay null, so the watcher only upper-cases the text.
     */
    public EditChangedListener(EditText et) {
        this.et = et;
    }

    public EditChangedListener(EditText et, EditInputListener.OnCallbackListener inputListener, EditChangedListener.OnCallbackListener serialListener) {
        this.et = et;
        this.listenerInput = inputListener;
        this._onCallbackListener = serialListener;
    }


    /**
     * Accepts exactly 13 characters whose space-separated pieces each run digits, then uppercase
     * letters, then digits. For example, "12AB345 67C89" splits into 12AB345 and 67C89 and passes.
     * "12ab345 67C89" fails on the lowercase letters, and any piece that starts with a letter
     * fails too.
     */
    public static boolean isSerialNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        if (s.length() != 13) {
            return false;
        }
        List<String> mTab = new ArrayList<>();
        Collections.addAll(mTab, s.split(" "));
        //Check each tab
        Pattern pattern = Pattern.compile("[0-9]+[A-Z]+[0-9]+");
        for (int index = 0; index < mTab.size(); index++) {
            if (!mTab.get(index).isEmpty()) {
                if (!pattern.matcher(mTab.get(index)).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNumberic(String str) {
        // matches() requires the whole string to be one digit, so "5" gives true while "12" and ""
        // give false. onTextChanged only ever passes it a single character.
        Pattern pattern = Pattern.compile("[0-9]");
        if (pattern.matcher(str).matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String tmpStr = s.toString();
        if (tmpStr.isEmpty()) return;
        //the last char is a number,stop format
        if (isNumberic(tmpStr.substring(tmpStr.length() - 1)) == true) return;
        et.removeTextChangedListener(this);
        tmpStr = s.toString().toUpperCase();
        et.setText(tmpStr);
        et.setSelection(s.toString().length());
        et.addTextChangedListener(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String serialNumber = editable.toString();
        if (serialNumber.length() == 13) {
            if (_onCallbackListener != null) {
                _onCallbackListener.onCallBack(serialNumber);
            }
        }

        if (listenerInput != null) {
            listenerInput.onCallBack();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public interface OnCallbackListener {
        public void onCallBack(String value);
    }

    /**
     * Splits on single spaces and rejects any non-empty piece that contains one of + = { } [ ] / ?
     * ' " < > , or :. For example, "john doe" passes and "a:b" fails. A string of only spaces
     * splits into no pieces and passes.
     */
    public static boolean isValidUsername(String userName) {
        if (userName == null || userName.isEmpty()) {
            return false;
        }
        List<String> mTab = new ArrayList<>();
        Collections.addAll(mTab, userName.split(" "));
        //Check each tab
        Pattern pattern = Pattern.compile("[^+={}\\[/?'\"<>,:/\\]]+");
        for (int index = 0; index < mTab.size(); index++) {
            if (!mTab.get(index).isEmpty()) {
                if (!pattern.matcher(mTab.get(index)).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The password can be [^{}/'":\/]
     *
     * @param password 接收密码
     * @return bool 类型
     */
    public static boolean isValidPassword(String password) {
        // Same splitting as isValidUsername, but the forbidden set is only { } / ' " and :. So
        // "p@ss word" passes and "pa:ss" fails.
        if (password == null || password.isEmpty()) {
            return false;
        }
        List<String> mTab = new ArrayList<>();
        Collections.addAll(mTab, password.split(" "));
        //Check each tab
        Pattern pattern = Pattern.compile("[^{}/'\":\\/]+");
        for (int index = 0; index < mTab.size(); index++) {
            if (!mTab.get(index).isEmpty()) {
                if (!pattern.matcher(mTab.get(index)).matches()) {
                    return false;
                }
            }
        }
        return true;
    }
}
