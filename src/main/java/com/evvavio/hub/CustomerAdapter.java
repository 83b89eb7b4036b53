/*
 * Shows a list of strings as mail_item rows, each with its text, a delete button and a background
 * that marks the one selected position. The caller's TextView switches between the skip and
 * Continue labels depending on whether any entry is non-blank. Row clicks and deletions go to an
 * ItemClickInterface set through setItemClickListener. TextSwitcher forwards edited text to the
 * context, which must implement SaveEditListener.
 */
package com.evvavio.hub;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavio.vsxsetup.R;

import java.util.List;

public class CustomerAdapter extends ArrayAdapter<String> {

    private Context mContext;
    /**
     * The value -1 matches no position, so no row is highlighted until setSelected is called.
     */
    private int mSelectedPos = -1;
    private List<String> _data;
    /**
     * Label updated by text edits and by deletions.
     */
    private TextView _skip;

    public void setSelected(int pos) {
        mSelectedPos = pos;
    }

    private int layoutId = R.layout.mail_item;

    public CustomerAdapter(Context context, List<String> data, TextView skip) {
        super(context, R.layout.mail_item, data);
        _data = data;
        _skip = skip;
        this.mContext = context;
    }

    /**
     * TextWatcher for one EditText; that EditText's tag must hold the row position as a decimal
     * integer string.
     */
    class TextSwitcher implements TextWatcher {
        private EditText mHolder;

        public TextSwitcher(EditText holder) {
            mHolder = holder;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cast throws ClassCastException if the context given to the constructor does not
            // implement SaveEditListener.
            SaveEditListener saveEditListener = ((SaveEditListener) mContext);
            if (s != null) {
                saveEditListener.SaveEdit(Integer.parseInt(mHolder.getTag().toString()), s.toString());
            }

            // Recomputed from _data after each edit, so it reflects whatever the listener stored.
            if (hasNonBlankEntry()) {
                _skip.setText(R.string.Continue);
            } else {
                _skip.setText(R.string.skip);
            }
        }
    }

    /**
     * True as soon as one entry has a non-space character: ["", "  "] gives false and ["", "x"]
     * gives true; an empty list gives false.
     */
    private boolean hasNonBlankEntry() {
        for (String entry : _data) {
            if (!entry.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private ItemClickInterface mItemClickListener;

    interface ItemClickInterface {
        public void delBtnOnclick();
        public void itemOnclick(int position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        View emailView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);

        final ImageButton imageButton = emailView.findViewById(R.id.img_del);
        final TextView tv = emailView.findViewById(R.id.email_tv);
        final RelativeLayout bgLayout = emailView.findViewById(R.id.root_bg);
        tv.setText(_data.get(position));

        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setItemClickListener must have been called before a row is clicked, or this call
                // throws NullPointerException.
                mItemClickListener.itemOnclick(position);
            }
        });

        if (mSelectedPos == position) {
            bgLayout.setBackgroundResource(R.drawable.bg_sel_edit_email);
        } else {
            bgLayout.setBackgroundResource(R.drawable.bg_edit_email);
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured when the row was built; notifyDataSetChanged
                // rebuilds the rows so the captured positions match the list again.
                _data.remove(position);
                notifyDataSetChanged();
                mItemClickListener.delBtnOnclick();
                // Only resets the label to skip; a deletion never sets Continue.
                if (!hasNonBlankEntry()) {
                    _skip.setText(R.string.skip);
                }
            }
        });

        return emailView;
    }

    public void setItemClickListener(ItemClickInterface listener) {
        mItemClickListener = listener;
    }

    public interface SaveEditListener {
        void SaveEdit(int position, String val);
    }
}
