/*
 * Shows sensor type names as radio buttons in a RecyclerView, with one checked row tracked by its
 * position. The caller sets the checked row with setSelectedSesor and the click listener with
 * setOnItemListener. Only rows bound after those calls pick up the change, so the list must be
 * refreshed to redraw. A click reports only its position, so the listener must update the
 * selection itself.
 */
package com.evvavio.hub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.evvavio.vsxsetup.R;

import java.util.ArrayList;
import java.util.List;

class SensorTypeAdapter extends RecyclerView.Adapter<SensorTypeAdapter.ItemViewHolder>{

    class ItemViewHolder extends RecyclerView.ViewHolder{
        RadioButton rb;
        public ItemViewHolder(View view) {
            super(view);
            rb = view.findViewById(R.id.rb_type);
        }
    }

    private Context context;
    /**
     * Defaults to 0, so the first row is checked until another position is set.
     */
    private int selPosition;
    private boolean isCanLoadMore  = false;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the list it is given, storing that reference
     * directly.
     */
    private List<String> sensorList = new ArrayList<String>();

    SensorTypeAdapter(Context context,List<String> data) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.sensorList = data;
    }

    public void setSelectedSesor(int position){
        this.selPosition = position;
    }

    private OnitemClick mItemListener;

    public void setOnItemListener(OnitemClick itemListener){
        this.mItemListener = itemListener;
    }

    public interface OnitemClick{
        void onItemClick(int position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.sensor_type_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.rb.setText(sensorList.get(position));
        // Both branches set the state because a recycled holder keeps the checked state of the
        // item it showed before.
        if(position == selPosition){
            holder.rb.setChecked(true);
        }else{
            holder.rb.setChecked(false);
        }

        // The listener must be set before binding. A holder bound without one gets no click
        // handler, and a recycled holder keeps its old handler.
        if(mItemListener != null){
            holder.rb.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Reports the position captured when the row was bound.
                    mItemListener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return sensorList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Uses the row position as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

}
