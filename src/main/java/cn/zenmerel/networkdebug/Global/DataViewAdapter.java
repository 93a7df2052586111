/*
 * Shows a list of DataBean log entries as RecyclerView rows inflated from data_item_layout. Each
 * row shows the time followed by "->", then the host and the data. The host and data text colour
 * comes from the entry's type. The adapter keeps a reference to the list it was given rather than
 * a copy, so the owner must notify it when that list changes.
 */
package cn.zenmerel.networkdebug.Global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.R;

import java.util.List;

/**
 * 日志适配器
 */
public class DataViewAdapter extends RecyclerView.Adapter<DataViewAdapter.ViewHolder> {

    /**
     * Looks up the three TextViews once per inflated row, so later rebinds reuse them without a
     * new findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView host;
        TextView data;

        public ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            host = view.findViewById(R.id.host);
            data = view.findViewById(R.id.data);
        }
    }

    private List<DataBean> dataBeanList;
    private Context context;

    public DataViewAdapter(List<DataBean> dataBeanList, Context context) {
        this.dataBeanList = dataBeanList;
        this.context = context;
    }

    @Override
    public DataViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the item's layout params be resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_item_layout, parent, false);
        return new DataViewAdapter.ViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForColors")
    @Override
    public void onBindViewHolder(@NonNull DataViewAdapter.ViewHolder holder, int position) {
        DataBean dataBean = dataBeanList.get(position);
        // A time string "t" is shown as "t->", which joins it to the host text that follows.
        holder.date.setText(String.format("%s->", dataBean.getDate()));
        holder.host.setText(dataBean.getHost());
        holder.data.setText(dataBean.getData());
        int type = dataBean.getType();
        // Only types 0 to 3 set a colour. Because holders are recycled, a row with any other type
        // keeps whatever colour its holder last had.
        if (type == Global.SEND) {
            holder.host.setTextColor(context.getResources().getColor(R.color.send_data));
            holder.data.setTextColor(context.getResources().getColor(R.color.send_data));
        } else if (type == Global.RECEIVE) {
            holder.host.setTextColor(context.getResources().getColor(R.color.receive_data));
            holder.data.setTextColor(context.getResources().getColor(R.color.receive_data));
        } else if(type == Global.FAILED){
            holder.host.setTextColor(context.getResources().getColor(R.color.failed));
            holder.data.setTextColor(context.getResources().getColor(R.color.failed));
        }else if(type == Global.SUCCESS){
            holder.host.setTextColor(context.getResources().getColor(R.color.success));
            holder.data.setTextColor(context.getResources().getColor(R.color.success));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so the count follows the shared list at the time RecyclerView
        // asks.
        return dataBeanList.size();
    }
}
