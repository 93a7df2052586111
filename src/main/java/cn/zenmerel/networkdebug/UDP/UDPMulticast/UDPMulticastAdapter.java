/*
 * Binds each UDPMulticastBean in the list it is given to a row showing a fixed icon, the bean's
 * name and its host:port, and reports a row tap to the callback supplied at construction.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.R;

import java.util.List;
import java.util.Locale;

public class UDPMulticastAdapter extends RecyclerView.Adapter<UDPMulticastAdapter.ViewHolder> {
    /**
     * The adapter keeps the list reference passed in and reads it on every count and bind, so
     * changes to that list show once the owner calls a notify method.
     */
    private List<UDPMulticastBean> udpMulticastBeanList;

    private UDPMulticastAdapterCallback udpMulticastAdapterCallback;

    public UDPMulticastAdapter(List<UDPMulticastBean> udpMulticastBeanList, UDPMulticastAdapterCallback udpMulticastAdapterCallback) {
        this.udpMulticastBeanList = udpMulticastBeanList;
        this.udpMulticastAdapterCallback = udpMulticastAdapterCallback;
    }

    public interface UDPMulticastAdapterCallback {
        /**
         * 选择了某一个UDP组播
         *
         * @param udpMulticastBean 选择的UDP组播Bean
         */
        void onChooseUDPMulticast(UDPMulticastBean udpMulticastBean);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView multicastName;
        TextView remoteAddress;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.icon);
            multicastName = view.findViewById(R.id.name);
            remoteAddress = view.findViewById(R.id.address);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.main_item_layout, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final UDPMulticastBean bean = udpMulticastBeanList.get(position);

        holder.imageView.setImageResource(R.drawable.udp_mult_item);
        holder.multicastName.setText(bean.getName());
        holder.remoteAddress.setText(String.format(Locale.getDefault(),"%s:%d",
                bean.getMulticastHost(), bean.getMulticastPort()));

        // 点击条目，通知选择了该UDP组播
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback a tap does nothing.
                if (null != udpMulticastAdapterCallback) {
                    udpMulticastAdapterCallback.onChooseUDPMulticast(bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return udpMulticastBeanList.size();
    }
}
