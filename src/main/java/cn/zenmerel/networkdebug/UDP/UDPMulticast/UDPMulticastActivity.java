/*
 * Shows the shared list of UDP multicast entries in a swipeable list and lets the user add, edit,
 * delete and open them. The floating button opens UDPMulticastCreateDialog in create mode, and the
 * swipe menu opens it in modify mode. Both report back through udpMulticastCreateCallback, which
 * rejects an entry whose host (ignoring case) and port already appear, then changes the
 * CurrentOperator list and calls notifyDataSetChanged. Tapping a row comes back through
 * onChooseUDPMulticast, which stores the bean in CurrentOperator and starts
 * UDPMulticastCommActivity.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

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

public class UDPMulticastActivity extends AppCompatActivity implements UDPMulticastAdapter.UDPMulticastAdapterCallback {
    /**
     * Built in initialize over the CurrentOperator list; every add, remove or replace in this
     * class is followed by notifyDataSetChanged on it so the rows are rebound.
     */
    private UDPMulticastAdapter udpMulticastAdapter;

    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    TextView empty;
    FloatingActionButton floatingActionButton;

    /**
     * Gives each row two swipe items of the same width, modify then delete; the order of the
     * addMenuItem calls fixes the menu positions 0 and 1 that swipeMenuItemClickListener switches
     * on.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu customSwipeMenu, SwipeMenu productSwipeMenu, int viewType) {
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            SwipeMenuItem updateItem = new SwipeMenuItem(UDPMulticastActivity.this)
                    .setText(getResources().getString(R.string.modify))
                    .setBackground(R.color.item_modify_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);
            SwipeMenuItem deleteItem = new SwipeMenuItem(UDPMulticastActivity.this)
                    .setText(getResources().getString(R.string.delete))
                    .setBackground(R.color.item_delete_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);
            productSwipeMenu.addMenuItem(updateItem);
            productSwipeMenu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
            menuBridge.closeMenu();

            // 当前item在Adapter中的position。
            int adapterPosition = menuBridge.getAdapterPosition();

            // 菜单在Item中的Position。
            int menuPosition = menuBridge.getPosition();

            // Position 0 is the modify item and 1 the delete item, as added in swipeMenuCreator.
            // Modify passes the row index and its bean to the dialog so onModifyResult can put the
            // edited bean back at the same index.
            if (menuPosition == 0) {
                // 修改
                // 获取对应的Bean
                UDPMulticastBean udpMulticastBean = CurrentOperator.getUDPMulticastBeanList().get(adapterPosition);
                UDPMulticastCreateDialog udpMulticastCreateDialog = UDPMulticastCreateDialog
                        .newInstance(UDPMulticastActivity.this, Global.MODIFY, adapterPosition, udpMulticastBean);
                udpMulticastCreateDialog.setUdpMulticastCreateCallback(udpMulticastCreateCallback);
                udpMulticastCreateDialog.setCancelable(false);
                udpMulticastCreateDialog.show();
            } else if (menuPosition == 1) {
                // 删除
                CurrentOperator.getUDPMulticastBeanList().remove(adapterPosition);
                // Delete removes by index right away, with no confirmation step.
                udpMulticastAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * UDP组播创建Callback
     */
    private UDPMulticastCreateDialog.UDPMulticastCreateCallback udpMulticastCreateCallback = new UDPMulticastCreateDialog.UDPMulticastCreateCallback() {
        @Override
        public void onCreateResult(UDPMulticastBean udpMulticastBean) {
            // A null bean changes nothing. A new bean is appended only when no entry already has
            // the same host, ignoring case, and port; otherwise the list stays as it was and a
            // toast is shown.
            if (null != udpMulticastBean) {
                // 检查是否存在
                if (checkUDPMulticastExist(udpMulticastBean)) {
                    ToastUtil.show(UDPMulticastActivity.this, getResources().getString(R.string.udp_multicast_exist));
                } else {
                    // 添加进去
                    CurrentOperator.getUDPMulticastBeanList().add(udpMulticastBean);
                    udpMulticastAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onModifyResult(int position, UDPMulticastBean udpMulticastBean) {
            if (null != udpMulticastBean) {
                UDPMulticastBean oldBean = CurrentOperator.getUDPMulticastBeanList().get(position);
                CurrentOperator.getUDPMulticastBeanList().remove(position);
                if (checkUDPMulticastExist(udpMulticastBean)) {
                    CurrentOperator.getUDPMulticastBeanList().add(position, oldBean);
                    ToastUtil.show(UDPMulticastActivity.this, getResources().getString(R.string.udp_multicast_exist));
                } else {
                    CurrentOperator.getUDPMulticastBeanList().add(position, udpMulticastBean);
                }
                udpMulticastAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        // The order matters: initView uses the views bindView finds, and setRecyclerView attaches
        // the adapter that initialize creates, after the swipe creator and item listener are
        // registered.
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
        // The action bar here is the toolbar registered on the line above; home-as-up shows the
        // back arrow that onOptionsItemSelected handles.
        getSupportActionBar().setTitle(getResources().getString(R.string.udp_multicast_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        empty.setText(getResources().getString(R.string.no_udp_multicast_notice));
    }

    private void initialize() {
        udpMulticastAdapter = new UDPMulticastAdapter(CurrentOperator.getUDPMulticastBeanList(), this);
    }

    private void setClickedListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUDPMulticast();
            }
        });
    }


    private void setSwipeMenuRecyclerView() {
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        setRecyclerView();
    }

    private void setRecyclerView() {
        swipeMenuRecyclerView.setAdapter(udpMulticastAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // 分割符
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this, RecyclerView.VERTICAL));
        swipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void createUDPMulticast() {
        // Without a network connection only a notice dialog with empty callbacks is shown and no
        // create dialog opens. In create mode the position and bean arguments are not read,
        // because the dialog fills no fields from them and calls onCreateResult.
        if (!SystemUtil.checkConnectNetwork(this)) {
            AlertDialogUtil.show(getResources().getString(R.string.notice),
                    getResources().getString(R.string.current_network_error),
                    Global.NOTICE,
                    UDPMulticastActivity.this,
                    new AlertDialogUtil.AlertDialogCallback() {
                        @Override
                        public void onConfirm() {

                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            UDPMulticastCreateDialog udpMulticastCreateDialog = UDPMulticastCreateDialog
                    .newInstance(UDPMulticastActivity.this, Global.CREATE, 0, null);
            udpMulticastCreateDialog.setUdpMulticastCreateCallback(udpMulticastCreateCallback);
            // With cancelable off, back press and outside touches do not close the dialog; it
            // closes only through its own cancel and confirm buttons.
            udpMulticastCreateDialog.setCancelable(false);
            udpMulticastCreateDialog.show();
        }
    }

    @Override
    public void onChooseUDPMulticast(UDPMulticastBean bean) {
        // 获得UDP组播，跳转至通信界面
        CurrentOperator.setUdpMulticastBean(bean);
        // The intent carries no extras, so the chosen entry reaches the next screen only through
        // the bean stored in CurrentOperator above.
        Intent openCommIntent = new Intent(this, UDPMulticastCommActivity.class);
        startActivity(openCommIntent);
    }

    /**
     * 检查界面列表信息中是否已经存在
     */
    private boolean checkUDPMulticastExist(UDPMulticastBean udpMulticastBean) {
        // Scans the list and returns true at the first entry whose host equals the given one
        // ignoring case and whose port is equal; names are not compared. For a random-port entry
        // the port compared is the one already drawn, so the same host with a different random
        // port is not a duplicate.
        if (CurrentOperator.getUDPMulticastBeanList().isEmpty()) {
            return false;
        } else {
            for (UDPMulticastBean multicastBean : CurrentOperator.getUDPMulticastBeanList()) {
                if (multicastBean.getMulticastHost().equalsIgnoreCase(udpMulticastBean.getMulticastHost())
                        && multicastBean.getMulticastPort() == udpMulticastBean.getMulticastPort()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true; only home finishes the activity, then falls through to the
        // default break.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
