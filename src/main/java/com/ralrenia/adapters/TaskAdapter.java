/*
 * Shows TaskModel entries as item_row rows: site name as title, tag name as subtitle, and the
 * date.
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
import com.ralrenia.models.TaskModel;

import java.util.List;

/**
 * Task rows: site name, tag name and date.
 */
public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.MyViewHolder> {

    private final Context context;
    private final List<TaskModel> taskList;

    /**
     * Keeps the caller's list by reference; its size drives getItemCount, so the list must not
     * change without notifying the adapter.
     */
    public TaskAdapter(Context context, List<TaskModel> taskList, FragmentManager fragmentManager) {
        this.context = context;
        this.taskList = taskList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every field is rebound each time, which keeps reused holders from showing an earlier
        // task's text.
        TaskModel model = taskList.get(position);
        holder.title.setText(model.getSiteName());
        holder.subTitle.setText(model.getTagName());
        holder.date.setText(model.getDate());
    }

    @Override
    public int getItemCount() {
        return taskList.size();
    }

    /**
     * Unlike the other item_row adapters, this holder sets no click listener and the adapter
     * offers none, so tapping a task does nothing.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, subTitle, date;

        MyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subTitle = (TextView) itemView.findViewById(R.id.subTitle);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
