/*
 * Binds DrawerModel items to item_drawer rows and forwards row clicks to a listener set after
 * construction. Each holder reads the adapter's listener at click time, so a listener set later
 * still takes effect, and clicks made before then are ignored.
 */
package com.ralrenia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenia.R;
import com.ralrenia.models.DrawerModel;

import java.util.List;

/**
 * Drawer rows; row 0 is the header with the subtitle, the others show their icon.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.MyViewHolder> {

    private final LayoutInflater inflater;
    private final List<DrawerModel> data;
    private OnItemClickListener mItemClickListener;

    public DrawerAdapter(Context context, List<DrawerModel> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.item_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DrawerModel current = data.get(position);
        holder.title.setText(current.getTitle());
        holder.subTitle.setText(current.getSubTitle());
        // A null subtitle hides the view so the row takes no space for it; the text is still set
        // first.
        holder.subTitle.setVisibility(current.getSubTitle() == null ? View.GONE : View.VISIBLE);
        // An icon id of 0 means no icon. The view is hidden in that case and made visible again
        // otherwise, because holders are reused across rows.
        if (current.getIcons() != 0) {
            holder.icon.setImageResource(current.getIcons());
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, subTitle;
        ImageView icon;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row is being
                // removed when tapped, and the listener receives that value as it is.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
