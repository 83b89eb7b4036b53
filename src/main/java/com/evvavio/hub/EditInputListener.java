package com.evvavio.hub;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reports every change of a field's text, so a screen can recheck its input.
 */
public class EditInputListener implements TextWatcher {
    private final OnCallbackListener listener;

    public EditInputListener(OnCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        listener.onCallBack();
    }

    public interface OnCallbackListener {
        void onCallBack();
    }
}
