/*
 * Adapts a list of strings to rows that each show one string in a single text view, inflated from
 * the mail_item2 layout.
 */
package com.evvavio.hub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvavio.vsxsetup.R;

import java.util.List;

public class MailListAdapter extends ArrayAdapter<String> {

    private int layoutId;
    private Context mContext;
    private List<String> _data;
    public MailListAdapter(Context context, List<String> data) {
        super(context, R.layout.mail_item2, data);
        mContext = context;
        layoutId = R.layout.mail_item2;
        this._data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;

        // A new row view is inflated on every call; convertView is not reused.
        itemView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);

        TextView addressTv = itemView.findViewById(R.id.et_address);

        addressTv.setText(_data.get(position));
        // The row index is stored as the text view's tag.
        addressTv.setTag(position);

        return itemView;
    }

}
