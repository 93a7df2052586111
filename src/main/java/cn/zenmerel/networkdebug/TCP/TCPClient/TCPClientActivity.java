/*
 * Screen listing the saved TCP client entries from CurrentOperator's list. It offers a button to
 * create an entry, a right-swipe menu to modify or delete one, and a tap to open the communication
 * screen for one. The adapter is given that same list, so each add, remove or replace done here is
 * followed by notifyDataSetChanged to redraw. Creating and modifying both go through
 * TCPClientCreateDialog, whose results come back to one callback that rejects an entry matching an
 * existing remote host, remote port and local port. onCreate finds the views and builds the
 * adapter before the recycler view is wired to it.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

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

public class TCPClientActivity extends AppCompatActivity implements TCPClientAdapter.TCPClientAdapterCallback {
    TextView empty;
    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    FloatingActionButton floatingActionButton;
    private TCPClientAdapter tcpClientAdapter;
    /**
     * Builds the swipe menu for each row with two items on the right side, modify first and delete
     * second, so their positions are 0 and 1 in the click listener below.
     */
    private SwipeMenuCreator swipeMenuCreator=new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            int menuWidth=getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem modifyMenuItem=new SwipeMenuItem(TCPClientActivity.this)
                    .setText(getResources().getString(R.string.modify))
                    .setBackground(R.color.item_modify_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(menuWidth);
            SwipeMenuItem deleteMenuItem=new SwipeMenuItem(TCPClientActivity.this)
                    .setText(getResources().getString(R.string.delete))
                    .setBackground(R.color.item_delete_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(menuWidth);
            swipeRightMenu.addMenuItem(modifyMenuItem);
            swipeRightMenu.addMenuItem(deleteMenuItem);
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener=new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // Closes the menu first so the row does not stay swiped open behind the dialog or
            // after the removal.
            menuBridge.closeMenu();
            // The row's position is used as the index into the shared list, which the adapter
            // shows in list order.
            int adapterPosition=menuBridge.getAdapterPosition();
            int menuPosition=menuBridge.getPosition();
            if (menuPosition==0){
                // Opens the dialog in modify mode with the row index and its current bean; that
                // index comes back in onModifyResult.
                TCPClientCreateDialog tcpClientCreateDialog=TCPClientCreateDialog.newInstance(TCPClientActivity.this,Global.MODIFY,adapterPosition, CurrentOperator.getTCPClientBeanList().get(adapterPosition));
                tcpClientCreateDialog.setTcpClientCreateCallback(tcpClientCreateCallback);
                tcpClientCreateDialog.setCancelable(false);
                tcpClientCreateDialog.show();
            }else if (menuPosition==1){
                CurrentOperator.getTCPClientBeanList().remove(adapterPosition);
                tcpClientAdapter.notifyDataSetChanged();
            }
        }
    };

    private TCPClientCreateDialog.TCPClientCreateCallback tcpClientCreateCallback=new TCPClientCreateDialog.TCPClientCreateCallback() {
        @Override
        public void onCreateResult(TCPClientBean tcpClientBean) {
            // A null bean from the dialog is ignored and leaves the list unchanged.
            if (tcpClientBean!=null){
                if (checkTCPClientExist(tcpClientBean)){
                    ToastUtil.show(TCPClientActivity.this,getResources().getString(R.string.tcp_client_exist));
                    return;
                }
                CurrentOperator.getTCPClientBeanList().add(tcpClientBean);
                tcpClientAdapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onModifyResult(int index,TCPClientBean tcpClientBean) {
            if (tcpClientBean!=null){
                // The entry being edited is taken out before the duplicate check so it cannot
                // match itself. For example, renaming an entry with host a, port 80 and local port
                // 0 finds no other match, so the new bean replaces it. If another entry matches,
                // the backup goes back at the same index and a notice is shown.
                TCPClientBean tcpClientBeanBackup=CurrentOperator.getTCPClientBeanList().get(index);
                CurrentOperator.getTCPClientBeanList().remove(index);
                if (checkTCPClientExist(tcpClientBean)){
                    CurrentOperator.getTCPClientBeanList().add(index,tcpClientBeanBackup);
                    ToastUtil.show(TCPClientActivity.this,getResources().getString(R.string.tcp_client_exist));
                }else {
                    CurrentOperator.getTCPClientBeanList().add(index,tcpClientBean);
                }
                tcpClientAdapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onCopyResult(boolean result) {
            // A false result is silent; only a successful copy shows a toast.
            if (result){
                ToastUtil.show(TCPClientActivity.this,getResources().getString(R.string.copy_text_success));
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        bindView();
        initView();
        initialize();
        setClickedListener();
        setSwipeMenuRecyclerView();
    }

    private void bindView() {
        empty = findViewById(R.id.empty);
        toolbar = findViewById(R.id.activityToolbar);
        swipeMenuRecyclerView = findViewById(R.id.swipeMenuRecyclerView);
        floatingActionButton = findViewById(R.id.floatingActionButton);
    }

    private void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.tcp_client_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        empty.setText(getResources().getString(R.string.no_tcp_client_notice));
    }

    /**
     * The adapter keeps the list reference it is given here, which is why the callbacks can change
     * the list and only need notifyDataSetChanged afterwards.
     */
    private void initialize() {
        tcpClientAdapter=new TCPClientAdapter(CurrentOperator.getTCPClientBeanList(),this);
    }

    private void setClickedListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTCPClient();
            }
        });
    }

    private void setSwipeMenuRecyclerView() {
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        setRecyclerView();
    }

    private void setRecyclerView() {
        swipeMenuRecyclerView.setAdapter(tcpClientAdapter);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        swipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void createTCPClient(){
        // With no network connection only a notice is shown, and its buttons do nothing; the
        // create dialog opens only when a connection is present.
        if (!SystemUtil.checkConnectNetwork(this)){
            AlertDialogUtil.show(
                    getResources().getString(R.string.notice),
                    getResources().getString(R.string.current_network_error),
                    Global.NOTICE,
                    TCPClientActivity.this,
                    new AlertDialogUtil.AlertDialogCallback() {
                        @Override
                        public void onCancel() {

                        }
                        @Override
                        public void onConfirm() {

                        }
                    });
        }else {
            // Create mode passes index 0 and no bean; the result comes back in onCreateResult.
            TCPClientCreateDialog tcpClientCreateDialog =TCPClientCreateDialog.newInstance(TCPClientActivity.this,Global.CREATE,0,null);
            tcpClientCreateDialog.setTcpClientCreateCallback(tcpClientCreateCallback);
            tcpClientCreateDialog.setCancelable(false);
            tcpClientCreateDialog.show();
        }
    }

    @Override
    public void onChooseTCPClient(TCPClientBean tcpClientBean) {
        // Hands the chosen bean over through CurrentOperator rather than the Intent, which carries
        // no extras.
        CurrentOperator.setTcpClientBean(tcpClientBean);
        Intent intent=new Intent(TCPClientActivity.this,TCPClientCommActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Every menu item is reported as handled.
        return true;
    }

    /**
     * Duplicate test used for both create and modify: the remote host is compared ignoring case,
     * and the remote and local ports must be equal, while the name and other settings are ignored.
     * For example, Example.com:80 with local port 0 matches example.com:80 with local port 0. An
     * empty list returns false at once.
     */
    private boolean checkTCPClientExist(TCPClientBean tcpClientBean){
        if (CurrentOperator.getTCPClientBeanList().isEmpty()){
            return false;
        }
        for (TCPClientBean currentBean:CurrentOperator.getTCPClientBeanList()){
            if (currentBean.getRemoteHost().equalsIgnoreCase(tcpClientBean.getRemoteHost())&&
                    currentBean.getRemotePort()==tcpClientBean.getRemotePort()&&
                    currentBean.getLocalPort()==tcpClientBean.getLocalPort()){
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
