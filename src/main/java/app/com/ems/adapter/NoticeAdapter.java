/*
 * Binds a list of NoticeItem to notice rows showing title and creation date, and passes a tapped
 * row's item to the listener. The list is the one given to the constructor; addData appends a
 * further page to it and redraws all rows. Binding reattaches the click handler each time, so a
 * recycled holder always reports the item at its current position.
 */
package app.com.ems.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.model.NoticeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice rows with the title and the date. Tapping a row hands its NoticeItem to the listener.
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The caller's list itself, not a copy, so addData also changes the list the caller passed in.
     */
    private ArrayList<NoticeItem> mItems;
    private OnRecyclerViewItemClickListener mListener;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View v, NoticeItem data);
    }

    public NoticeAdapter(Context context, ArrayList<NoticeItem> items) {
        mContext = context;
        mItems = items;
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Appends the next page after the rows already shown and redraws the list.
     */
    public void addData(List<NoticeItem> items) {
        // New rows go after the existing ones; notifyDataSetChanged rebinds every visible row
        // rather than only the inserted range.
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_notice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click handler captures this position's item, not whatever the recycled
        // holder showed before.
        final NoticeItem item = mItems.get(position);
        holder.tv_notice_title.setText(item.title);
        holder.tv_notice_date.setText(item.created);
        // Set on every bind because holders are reused for other positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_notice_title;
        TextView tv_notice_date;

        ViewHolder(View itemView) {
            super(itemView);
            tv_notice_title = (TextView) itemView.findViewById(R.id.tv_notice_title);
            tv_notice_date = (TextView) itemView.findViewById(R.id.tv_notice_date);
        }
    }
}
