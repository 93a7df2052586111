/*
 * Lists the UDP server configurations kept in CurrentOperator's shared list and lets the user add
 * them through UDPServerCreateDialog, edit or delete them from a swipe menu, or tap one to open
 * UDPServerCommActivity. The adapter is built on that same list object, so each add, remove or
 * replace here is followed by notifyDataSetChanged. Create and modify results come back through
 * udpServerCreateCallback, and both reject a host and port pair already in the list.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.AlertDialogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class UDPServerActivity extends AppCompatActivity implements UDPServerAdapter.UDPServerAdapterCallback {

    TextView empty;

    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    FloatingActionButton floatingActionButton;

    private UDPServerAdapter udpServerAdapter;

    /**
     * Both items go into the right-hand menu in this order, so menu position 0 is modify and 1 is
     * delete in the click listener below.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem modify = new SwipeMenuItem(UDPServerActivity.this)
                    .setText(getResources().getString(R.string.modify))
                    .setBackground(R.color.item_modify_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);
            SwipeMenuItem delete = new SwipeMenuItem(UDPServerActivity.this)
                    .setText(getResources().getString(R.string.delete))
                    .setBackground(R.color.item_delete_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);
            rightMenu.addMenuItem(modify);
            rightMenu.addMenuItem(delete);
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The menu is closed before the list may change under it.
            menuBridge.closeMenu();
            int adapterPosition = menuBridge.getAdapterPosition();
            int menuPosition = menuBridge.getPosition();
            if(menuPosition == 0){
                UDPServerBean serverBean = CurrentOperator.getUDPServerBeanList().get(adapterPosition);
                // Mode 1 opens the dialog for editing. onModifyResult receives the adapter position
                // back.
                UDPServerCreateDialog udpServerCreateDialog = UDPServerCreateDialog.newInstance(UDPServerActivity.this, Global.MODIFY, adapterPosition, serverBean);
                udpServerCreateDialog.setUdpServerCreateCallback(udpServerCreateCallback);
                udpServerCreateDialog.setCancelable(false);
                udpServerCreateDialog.show();
            }else if(menuPosition == 1){
                // Removes by adapter position from the shared list, so the row and the stored
                // entry stay in step once the adapter is notified.
                CurrentOperator.getUDPServerBeanList().remove(adapterPosition);
                udpServerAdapter.notifyDataSetChanged();
            }
        }
    };

    private UDPServerCreateDialog.UDPServerCreateCallback udpServerCreateCallback = new UDPServerCreateDialog.UDPServerCreateCallback() {
        @Override
        public void onCreateResult(UDPServerBean udpServerBean) {
            // A null bean is ignored; a bean whose host and port match an existing entry is
            // reported with a toast and not added.
            if(udpServerBean != null){
                if(checkUDPServerExist(udpServerBean)){
                    ToastUtil.show(UDPServerActivity.this, getResources().getString(R.string.udp_server_exist));
                }else{
                    CurrentOperator.getUDPServerBeanList().add(udpServerBean);
                    udpServerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onModifyResult(int position, UDPServerBean udpServerBean) {
            if(udpServerBean != null){
                UDPServerBean oldUDPServerBean = CurrentOperator.getUDPServerBeanList().get(position);
                CurrentOperator.getUDPServerBeanList().remove(position);
                if(checkUDPServerExist(udpServerBean)){
                    CurrentOperator.getUDPServerBeanList().add(position, oldUDPServerBean);
                    ToastUtil.show(UDPServerActivity.this, getResources().getString(R.string.udp_server_exist));
                }else{
                    CurrentOperator.getUDPServerBeanList().add(position, udpServerBean);
                }
                udpServerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCopyResult(boolean result) {
            // Only a successful copy shows a toast; a failed one shows nothing.
            if(result){
                ToastUtil.show(UDPServerActivity.this, getResources().getString(R.string.copy_text_success));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order because initView and the listeners use the views found by
        // bindView, and setSwipeMenuRecyclerView attaches the adapter that initialize creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        bindView();
        initView();
        initialize();
        setClickedListener();
        setSwipeMenuRecyclerView();
    }

    private void bindView(){
        empty = findViewById(R.id.empty);
        toolbar = findViewById(R.id.activityToolbar);
        swipeMenuRecyclerView = findViewById(R.id.swipeMenuRecyclerView);
        floatingActionButton = findViewById(R.id.floatingActionButton);
    }

    private void initView(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.udp_server_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        empty.setText(getResources().getString(R.string.no_udp_server_notice));
    }

    private void initialize(){
        // Passes the shared list itself, so the adapter sees every change made through
        // CurrentOperator once notified.
        udpServerAdapter = new UDPServerAdapter(CurrentOperator.getUDPServerBeanList(), this);
    }

    private void setClickedListener(){
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createUDPServer();
            }
        });
    }

    private void createUDPServer(){
         // The dialog opens only when SystemUtil reports a connected network; otherwise a notice
         // is shown whose buttons do nothing further.
         if(SystemUtil.checkConnectNetwork(UDPServerActivity.this)){
             // Create mode carries no existing bean; the new one comes back through
             // onCreateResult.
             UDPServerCreateDialog udpServerCreateDialog = UDPServerCreateDialog.newInstance(UDPServerActivity.this, Global.CREATE, 0, null);
             udpServerCreateDialog.setUdpServerCreateCallback(udpServerCreateCallback);
             udpServerCreateDialog.setCancelable(false);
             udpServerCreateDialog.show();
         }else{
             AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.current_network_error), Global.NOTICE,
                     this, new AlertDialogUtil.AlertDialogCallback() {
                         @Override
                         public void onCancel() {

                         }

                         @Override
                         public void onConfirm() {

                         }
                     });
         }
    }

    private void setSwipeMenuRecyclerView(){
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);

        setRecyclerView();
    }

    private void setRecyclerView(){
        swipeMenuRecyclerView.setAdapter(udpServerAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        swipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onChooseUDPServer(UDPServerBean udpServerBean) {
        // The chosen bean is stored in the shared CurrentOperator state before the next screen
        // starts.
        CurrentOperator.setUdpServerBean(udpServerBean);
        startActivity(new Intent(UDPServerActivity.this, UDPServerCommActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true; only the home arrow closes the
        // screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    /**
     * Two entries count as the same server when their local hosts match ignoring case and their
     * ports are equal, e.g. "FE80::1" port 5000 and "fe80::1" port 5000; names are not compared.
     */
    private boolean checkUDPServerExist(UDPServerBean udpServerBean){
        if(CurrentOperator.getUDPServerBeanList().isEmpty()){
            return false;
        }

        for(UDPServerBean serverBean : CurrentOperator.getUDPServerBeanList()){
            if(serverBean.getLocalHost().equalsIgnoreCase(udpServerBean.getLocalHost()) && serverBean.getLocalPort() == udpServerBean.getLocalPort()){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
