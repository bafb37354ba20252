/*
 * Lists EventListModel names in the shared item_row layout and reports taps, by position, to an
 * optional listener.
 */
package com.ralrenia.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrenia.R;
import com.ralrenia.models.EventListModel;

import java.util.List;

/**
 * Event rows: the event's name.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.MyViewHolder> {

    private final Context context;
    private final List<EventListModel> eventList;
    private OnItemClickListener mItemClickListener;

    public EventAdapter(Context context, List<EventListModel> eventList, FragmentManager fragmentManager) {
        this.context = context;
        this.eventList = eventList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.title.setText(eventList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            // item_row also serves the inbox and task lists. Only the title is used here, so the
            // subtitle and date views are hidden once when the holder is built and stay hidden as
            // it is reused.
            itemView.findViewById(R.id.subTitle).setVisibility(View.GONE);
            itemView.findViewById(R.id.date).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps before SetOnItemClickListener is called do nothing. The position comes from
            // getAdapterPosition, which is -1 (NO_POSITION) for a row on its way out.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
