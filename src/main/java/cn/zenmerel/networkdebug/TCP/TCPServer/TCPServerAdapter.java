/*
 * Binds each TCP server entry to a row that shows an icon, the entry's name and its "host:port"
 * address, and passes a tapped row's entry to the callback given at construction. It reads its
 * list on every bind and count, so the owner's changes to that list appear after a notify call.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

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

public class TCPServerAdapter extends RecyclerView.Adapter<TCPServerAdapter.ViewHolder> {

    private List<TCPServerBean> tcpServerBeanList;

    private TCPServerAdapterCallback tcpServerAdapterCallback;

    public TCPServerAdapter(List<TCPServerBean> tcpServerBeanList, TCPServerAdapterCallback tcpServerAdapterCallback) {
        // The list is stored as given, not copied, so the rows follow any edits the owner makes to
        // that same object.
        this.tcpServerBeanList = tcpServerBeanList;
        this.tcpServerAdapterCallback = tcpServerAdapterCallback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // final lets the click listener below capture the entry bound at this position; e.g. row
        // 3's listener passes element 3 as it was when the row was bound.
        final TCPServerBean tcpServerBean = tcpServerBeanList.get(position);
        holder.imageView.setImageResource(R.drawable.tcp_server_item);
        holder.serverName.setText(tcpServerBean.getServerName());
        // Host "h" with port 8080 is shown as "h:8080"; %d uses the default locale's digits.
        holder.localAddress.setText(String.format(Locale.getDefault(), "%s:%d",
                tcpServerBean.getLocalHost(), tcpServerBean.getLocalPort()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback a tap does nothing.
                if (null != tcpServerAdapterCallback)
                    tcpServerAdapterCallback.onChooseTCPServer(tcpServerBean);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tcpServerBeanList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView serverName;
        TextView localAddress;
        ImageView imageView;

        /**
         * The three child views are looked up once, when the row is created, and each later bind
         * reuses them.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.icon);
            serverName = itemView.findViewById(R.id.name);
            localAddress = itemView.findViewById(R.id.address);
        }
    }

    public interface TCPServerAdapterCallback {
        void onChooseTCPServer(TCPServerBean tcpServerBean);
    }

}
