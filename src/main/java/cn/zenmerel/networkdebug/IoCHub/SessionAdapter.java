/*
 * Shows one list row per SessionBean with its node ID, communication type and state, and reports
 * the bean of a tapped row through SessionAdapterCallback. A full bind reads all three values from
 * the bean. update instead posts a SessionInfo payload, and the payload bind redraws only that
 * row's type and state text. The list given to the constructor is stored as is, so its size is the
 * item count and any change to it needs the usual notify calls.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.R;

import java.util.List;

/**
 * 内容摘要 RecyclerView Adapter
 */

public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.ViewHolder> {


    private List<SessionBean> sessionBeanList;
    private Context context;
    private SessionAdapterCallback sessionAdapterCallback;

    public SessionAdapter(List<SessionBean> sessionBeanList, Context context, SessionAdapterCallback sessionAdapterCallback){
        this.sessionBeanList = sessionBeanList;
        this.context = context;
        this.sessionAdapterCallback = sessionAdapterCallback;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView nodeID;
        TextView type;
        TextView state;

        public ViewHolder(View view){
            super(view);
            nodeID = view.findViewById(R.id.nodeID);
            type=view.findViewById(R.id.type);
            state=view.findViewById(R.id.state);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.session_item_layout,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SessionBean sessionBean = sessionBeanList.get(position);
        holder.nodeID.setText(sessionBean.getNodeID());
        /**
         * 设置当前会话的类型
         */
        int type=sessionBean.getCommType();
        // Type codes: 1 shows the p2p label, 2 the forward label and 3 the lan label; any other
        // value sets no type text.
        if (type == 1) {
            holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.p2p)));
        } else if (type == 2) {
            holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.forward)));
        } else if(type==3){
            holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.lan)));
        }
        /**
         * 设置当前会话的状态
         */
        int state=sessionBean.getState();
        // State 0 is drawn as normal in black and -1 as abnormal in the failed colour; other
        // values leave the text and colour unchanged.
        if(state==0){
            holder.state.setText(String.format("%s%s", context.getResources().getString(R.string.current_state), context.getResources().getString(R.string.normal)));
            holder.state.setTextColor(context.getResources().getColor(R.color.black));
        } else if(state==-1){
            holder.state.setText(String.format("%s%s", context.getResources().getString(R.string.current_state), context.getResources().getString(R.string.abnormal)));
            holder.state.setTextColor(context.getResources().getColor(R.color.failed));
        }
        /**
         * 设置点击事件
         */
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null!=sessionAdapterCallback){
                    sessionAdapterCallback.onChooseSession(sessionBean);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position,  List<Object> payloads) {
        // An empty payload list means a full rebind; a non-empty one comes from update.
        if(payloads.isEmpty()){
            onBindViewHolder(holder,position);
        } else {
            // Only the first payload is read, and a payload bind leaves the node ID and click
            // listener as the last full bind set them.
            if(null!=payloads.get(0)&&payloads.get(0) instanceof SessionInfo){
                SessionInfo sessionInfo= (SessionInfo) payloads.get(0);
                /**
                 * 设置当前会话的类型
                 */
                int type= sessionInfo.getType();
                if (type == 1) {
                    holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.p2p)));
                } else if (type == 2) {
                    holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.forward)));
                } else if(type==3){
                    holder.type.setText(String.format("%s%s", context.getResources().getString(R.string.comm_type), context.getResources().getString(R.string.lan)));
                }
                /**
                 * 设置当前会话的状态
                 */
                int state=sessionInfo.getState();
                if(state==0){
                    holder.state.setText(String.format("%s%s", context.getResources().getString(R.string.current_state), context.getResources().getString(R.string.normal)));
                    holder.state.setTextColor(context.getResources().getColor(R.color.black));
                } else if(state==-1){
                    holder.state.setText(String.format("%s%s", context.getResources().getString(R.string.current_state), context.getResources().getString(R.string.abnormal)));
                    holder.state.setTextColor(context.getResources().getColor(R.color.failed));
                }
            }

        }
    }

    public void update(int position,int type,int state){
        // Only the row is repainted and sessionBeanList is left unchanged, so a later full bind
        // draws the type and state from the SessionBean again, not these values.
        notifyItemChanged(position,new SessionInfo(type,state));
    }

    @Override
    public int getItemCount() {
        return sessionBeanList.size();
    }

    public interface SessionAdapterCallback{
        void onChooseSession(SessionBean sessionBean);
    }

    /**
     * Carries the values that update passes to the partial bind.
     */
    private class SessionInfo{
        int type;
        int state;

        public SessionInfo(int type, int state) {
            this.type = type;
            this.state = state;
        }

        public int getType() {
            return type;
        }

        public int getState() {
            return state;
        }
    }
}
