/*
 * Shows InboxModel messages in item_row rows, with the sender as title, the subject as subtitle
 * and the date, and passes taps to an optional click listener by adapter position.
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
import com.ralrenia.models.InboxModel;

import java.util.List;

/**
 * Inbox rows: sender, subject and date of each message.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.MyViewHolder> {

    private final Context context;
    private final List<InboxModel> dataList;
    private OnItemClickListener mItemClickListener;

    /**
     * Keeps the caller's list itself, so changes made to it appear after a notify call on this
     * adapter.
     */
    public InboxAdapter(Context context, List<InboxModel> dataList, FragmentManager fragmentManager) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // All three views are set on every bind, so a reused holder never keeps text from its
        // previous message.
        InboxModel model = dataList.get(position);
        holder.title.setText(model.getSender());
        holder.subTitle.setText(model.getSubject());
        holder.date.setText(model.getDate());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, subTitle, date;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            date = (TextView) itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A listener may be set at any time after construction, since the holder looks it up
            // on each tap. A position of -1 (NO_POSITION) can reach it if the row is mid-removal.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
