/*
 * RecyclerView adapter that shows each TCP client bean as a row with a fixed icon, the client name
 * and its remote host:port. It reports a tapped row's bean through a callback. It keeps the list
 * reference passed in, so the owner changes that list and then calls notifyDataSetChanged.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.R;

import java.util.List;
import java.util.Locale;

public class TCPClientAdapter extends RecyclerView.Adapter<TCPClientAdapter.ViewHolder> {
    private List<TCPClientBean> tcpClientBeanList;
    private TCPClientAdapterCallback tcpClientAdapterCallback;

    public TCPClientAdapter(List<TCPClientBean> tcpClientBeanList, TCPClientAdapterCallback tcpClientAdapterCallback) {
        this.tcpClientBeanList = tcpClientBeanList;
        this.tcpClientAdapterCallback=tcpClientAdapterCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_layout,parent,false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final so the click listener, which is reset on every bind, reports the bean
        // bound to this row at that time.
        final TCPClientBean tcpClientBean =tcpClientBeanList.get(position);
        holder.imageView.setImageResource(R.drawable.tcp_client_item);
        holder.clientName.setText(tcpClientBean.getClientName());
        holder.remoteAddress.setText(String.format(Locale.getDefault(),"%s:%d",tcpClientBean.getRemoteHost(),tcpClientBean.getRemotePort()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback, taps do nothing.
                if (tcpClientAdapterCallback!=null){
                    tcpClientAdapterCallback.onChooseTCPClient(tcpClientBean);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return tcpClientBeanList.size();
    }

    public interface TCPClientAdapterCallback{
        void onChooseTCPClient(TCPClientBean tcpClientBean);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView clientName;
        TextView remoteAddress;
        public ViewHolder(View itemView) {
            super(itemView);
            imageView=itemView.findViewById(R.id.icon);
            clientName=itemView.findViewById(R.id.name);
            remoteAddress=itemView.findViewById(R.id.address);
        }
    }
}
