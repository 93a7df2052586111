/*
 * Shows the saved TCP server entries from CurrentOperator as a swipeable list, adds an entry
 * through the floating button, edits or removes one through a row's swipe menu, and opens a tapped
 * entry in TCPServerCommActivity. The adapter is built on the list returned by
 * CurrentOperator.getTCPServerBeanList(), and each callback below changes the list from that same
 * getter and then calls notifyDataSetChanged so the rows match it. New and edited entries come
 * back from TCPServerCreateDialog through tcpServerCreateCallback, and both paths refuse an entry
 * whose name, host and port equal a stored one.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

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

public class TCPServerActivity extends AppCompatActivity implements TCPServerAdapter.TCPServerAdapterCallback {

    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    FloatingActionButton floatingActionButton;
    TextView empty;
    private TCPServerAdapter tcpServerAdapter;

    /**
     * The call order matters: bindView fills the view fields that initView and the listeners use,
     * and initialize creates the adapter before setSwipeMenuRecyclerView attaches it to the list.
     */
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
        // getSupportActionBar returns the toolbar's bar here only because setSupportActionBar ran
        // on the line before.
        getSupportActionBar().setTitle(getResources().getString(R.string.tcp_server_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        empty.setText(getResources().getString(R.string.no_tcp_server_notice));
    }

    private void initialize() {
        // The adapter keeps the list reference given here and reads it on every bind, so it shows
        // whatever that list holds when it is notified.
        tcpServerAdapter = new TCPServerAdapter(CurrentOperator.getTCPServerBeanList(), this);
    }

    private void setClickedListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createTCPServer();
            }
        });
    }

    private void createTCPServer() {
        // With no network connection only a notice dialog opens and both of its callbacks do
        // nothing. Otherwise the create dialog opens with Global.CREATE, index 0 and no entry, and
        // setCancelable(false) keeps the back key and outside touches from closing it.
        if (!SystemUtil.checkConnectNetwork(this)) {
            AlertDialogUtil.show(getResources().getString(R.string.notice),
                    getResources().getString(R.string.current_network_error), Global.NOTICE, this,
                    new AlertDialogUtil.AlertDialogCallback() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            TCPServerCreateDialog dialog = TCPServerCreateDialog.newInstance(this, Global.CREATE, 0, null);
            dialog.setTcpServerCreateCallback(tcpServerCreateCallback);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private void setSwipeMenuRecyclerView() {
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        setRecyclerView();
    }

    private void setRecyclerView() {
        swipeMenuRecyclerView.setAdapter(tcpServerAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        swipeMenuRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * 创建侧滑菜单
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // Both buttons share one 80dp width in pixels and fill the row height.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem modifyItem = new SwipeMenuItem(TCPServerActivity.this)
                    .setText(getResources().getString(R.string.modify))
                    .setBackground(R.color.item_modify_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);
            SwipeMenuItem deleteItem = new SwipeMenuItem(TCPServerActivity.this)
                    .setText(getResources().getString(R.string.delete))
                    .setBackground(R.color.item_delete_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);

            // The add order fixes the button positions that swipeMenuItemClickListener tests:
            // modify is 0 and delete is 1.
            rightMenu.addMenuItem(modifyItem);
            rightMenu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The open menu is closed first, then the pressed button is mapped by its index. The
            // adapter position is used directly as the list index because the adapter shows the
            // list in order; e.g. pressing delete on the third row removes element 2.
            menuBridge.closeMenu();
            int adapterPosition = menuBridge.getAdapterPosition();
            int menuPosition = menuBridge.getPosition();
            if (menuPosition == 0) {
                //Modify
                TCPServerCreateDialog dialog = TCPServerCreateDialog.newInstance(TCPServerActivity.this,
                        Global.MODIFY, adapterPosition,
                        CurrentOperator.getTCPServerBeanList().get(adapterPosition));
                dialog.setTcpServerCreateCallback(tcpServerCreateCallback);
                dialog.setCancelable(false);
                dialog.show();
            } else if (menuPosition == 1) {
                //Delete
                CurrentOperator.getTCPServerBeanList().remove(adapterPosition);
                // notifyDataSetChanged redraws every row, so the rows below the removed one are
                // bound again at their new positions.
                tcpServerAdapter.notifyDataSetChanged();
            }
        }
    };

    private TCPServerCreateDialog.TCPServerCreateCallback tcpServerCreateCallback = new TCPServerCreateDialog.TCPServerCreateCallback() {
        @Override
        public void onCreateResult(TCPServerBean tcpServerBean) {
            // A null result adds nothing, and a duplicate only shows a toast and leaves the list
            // as it is.
            if (null != tcpServerBean) {
                if (checkTCPServerExist(tcpServerBean)) {
                    //服务器已存在
                    ToastUtil.show(TCPServerActivity.this,
                            getResources().getString(R.string.tcp_server_exist));
                    return;
                }

                CurrentOperator.getTCPServerBeanList().add(tcpServerBean);
                tcpServerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onModifyResult(int index, TCPServerBean tcpServerBean) {
            if (null != tcpServerBean) {
                // The edited entry is removed before the duplicate check so that it cannot match
                // itself; e.g. changing entry 1's port from 8080 to 8081 is compared only with the
                // other entries. On a match the old entry goes back at the same index, otherwise
                // the new one takes that slot, so the list keeps its length and order either way.
                TCPServerBean oldTCPServerBean = CurrentOperator.getTCPServerBeanList().get(index);
                CurrentOperator.getTCPServerBeanList().remove(index);
                if (checkTCPServerExist(tcpServerBean)) {
                    //服务器已存在，恢复原来的服务器信息
                    CurrentOperator.getTCPServerBeanList().add(index, oldTCPServerBean);
                    ToastUtil.show(TCPServerActivity.this,
                            getResources().getString(R.string.tcp_server_exist));
                } else {
                    //替换为新的服务器信息
                    CurrentOperator.getTCPServerBeanList().add(index, tcpServerBean);
                }

                tcpServerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCopyResult(boolean result) {
            // Only a successful copy shows a toast; false shows nothing.
            if (result) {
                ToastUtil.show(TCPServerActivity.this,
                        getResources().getString(R.string.copy_text_success));
            }
        }
    };

    /**
     * 检测服务端是否已经存在
     */
    private boolean checkTCPServerExist(TCPServerBean tcpServerBean) {
        // Two entries count as the same when their names match ignoring case, their hosts are
        // equal (TextUtils.equals also treats two nulls as equal) and their ports are equal; e.g.
        // "Srv" and "srv" on the same host and port 8080 match, but not if one uses port 8081. The
        // isEmpty test only skips the loop, since an empty list gives false either way.
        boolean resultCheck = false;
        if (!CurrentOperator.getTCPServerBeanList().isEmpty()) {
            for (TCPServerBean curTcpServerBean : CurrentOperator.getTCPServerBeanList()) {
                if (curTcpServerBean.getServerName().equalsIgnoreCase(tcpServerBean.getServerName()) &&
                        TextUtils.equals(curTcpServerBean.getLocalHost(), tcpServerBean.getLocalHost()) &&
                        curTcpServerBean.getLocalPort() == tcpServerBean.getLocalPort()) {
                    resultCheck = true;
                    break;
                }
            }
        }
        return resultCheck;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow (android.R.id.home) closes the screen, and returning true
        // marks every item as handled, so the superclass never sees any of them.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return true;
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

    @Override
    public void onChooseTCPServer(TCPServerBean tcpServerBean) {
        // The Intent carries no extras; the chosen entry reaches the next screen only through
        // CurrentOperator, so it is stored before startActivity.
        CurrentOperator.setTcpServerBean(tcpServerBean);
        Intent intent = new Intent(this, TCPServerCommActivity.class);
        startActivity(intent);
    }
}
