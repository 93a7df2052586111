/*
 * Shows each UDPServerBean of a list as a row with a fixed icon, the server's name and its
 * "host:port" address, and reports the tapped row's bean through UDPServerAdapterCallback. The
 * list reference is kept as given, so changes its owner makes appear once the adapter is notified.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.R;

import java.util.List;
import java.util.Locale;

public class UDPServerAdapter extends RecyclerView.Adapter<UDPServerAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        TextView name;
        TextView address;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.icon);
            address = itemView.findViewById(R.id.address);
            name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * Shared with the owning screen; getItemCount and onBindViewHolder read it directly.
     */
    private List<UDPServerBean> udpServerBeanList;

    public interface UDPServerAdapterCallback{
        void onChooseUDPServer(UDPServerBean udpServerBean);
    }

    private UDPServerAdapterCallback udpServerAdapterCallback;

    public UDPServerAdapter(List<UDPServerBean> udpServerBeanList, UDPServerAdapterCallback udpServerAdapterCallback){
        this.udpServerBeanList = udpServerBeanList;
        this.udpServerAdapterCallback = udpServerAdapterCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final UDPServerBean udpServerBean = udpServerBeanList.get(position);
        holder.imageView.setImageResource(R.drawable.udp_server_item);
        holder.name.setText(udpServerBean.getName());
        holder.address.setText(String.format(Locale.getDefault(), "%s:%d", udpServerBean.getLocalHost(), udpServerBean.getLocalPort()));
        // The listener captures the bean bound at this position, so after the list changes the row
        // must be rebound, as notifyDataSetChanged does, or a tap reports the old bean.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(udpServerAdapterCallback != null){
                    udpServerAdapterCallback.onChooseUDPServer(udpServerBean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return udpServerBeanList.size();
    }
}
