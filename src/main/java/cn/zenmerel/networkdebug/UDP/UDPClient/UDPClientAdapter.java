/*
 * RecyclerView adapter that draws each UDPClientBean of the list it was given as a row with a
 * fixed UDP client icon, the client name and the target as host:port, and forwards row taps to the
 * callback. It keeps the caller's list reference, so the owner changes that list and then calls
 * notifyDataSetChanged to refresh the rows.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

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

public class UDPClientAdapter extends RecyclerView.Adapter<UDPClientAdapter.ViewHolder> {
    private List<UDPClientBean> udpClientBeanList;

    private UDPClientAdapterCallback udpClientAdapterCallback;

    public UDPClientAdapter(List<UDPClientBean> udpClientBeanList, UDPClientAdapterCallback udpClientAdapterCallback) {
        this.udpClientBeanList = udpClientBeanList;
        this.udpClientAdapterCallback = udpClientAdapterCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final UDPClientBean udpClientBean = udpClientBeanList.get(position);
        holder.imageView.setImageResource(R.drawable.udp_client_item);
        holder.clientName.setText(udpClientBean.getClientName());
        holder.remoteAddress.setText(String.format(Locale.getDefault(), "%s:%d",
                udpClientBean.getTargetHost(), udpClientBean.getTargetPort()));
        // The listener captures the bean bound at this moment and is replaced on each bind, so a
        // recycled row reports its new item. A null callback makes taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (udpClientAdapterCallback != null) {
                    udpClientAdapterCallback.onChooseUDPClient(udpClientBean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return udpClientBeanList.size();
    }

    /**
     * Holds the three views of main_item_layout, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        TextView clientName;

        TextView remoteAddress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.icon);

            clientName = itemView.findViewById(R.id.name);

            remoteAddress = itemView.findViewById(R.id.address);
        }
    }

    public interface UDPClientAdapterCallback {
        void onChooseUDPClient(UDPClientBean udpClientBean);
    }
}
