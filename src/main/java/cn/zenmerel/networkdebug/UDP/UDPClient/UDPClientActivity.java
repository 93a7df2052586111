/*
 * Screen listing the saved UDP client configurations held in CurrentOperator's shared list. The
 * adapter is given that same list, so every add, replace or remove done here is followed by
 * notifyDataSetChanged. The floating button opens UDPClientCreateDialog in CREATE mode once a
 * network check passes. Each row's swipe menu offers modify, which reopens the dialog in MODIFY
 * mode with the row's position, and delete. Dialog results come back through
 * udpClientCreateCallback, which rejects duplicates, and tapping a row stores the chosen client in
 * CurrentOperator before opening UDPClientCommActivity.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class UDPClientActivity extends AppCompatActivity implements UDPClientAdapter.UDPClientAdapterCallback {
    /**
     * Built in initialize from the shared list and attached in setRecyclerView, so initialize must
     * run before setSwipeMenuRecyclerView.
     */
    private UDPClientAdapter udpClientAdapter;

    TextView empty;
    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    FloatingActionButton floatingActionButton;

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
        // getSupportActionBar is only read after setSupportActionBar has installed the toolbar as
        // the action bar.
        getSupportActionBar().setTitle(getResources().getString(R.string.udp_client_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        empty.setText(getResources().getString(R.string.no_udp_client_notice));
    }

    private void initialize() {
        udpClientAdapter = new UDPClientAdapter(CurrentOperator.getUDPClientBeanList(), this);
    }

    private void setClickedListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUDPClient();
            }
        });
    }

    private void createUDPClient() {
        // With no connected network only a notice is shown. Its callbacks do nothing, so the
        // create dialog is not opened.
        if (!SystemUtil.checkConnectNetwork(this)) {
            AlertDialogUtil.show(getResources().getString(R.string.notice),
                    getResources().getString(R.string.current_network_error),
                    Global.NOTICE, this, new AlertDialogUtil.AlertDialogCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return;
        }
        final UDPClientCreateDialog dialog = UDPClientCreateDialog.newInstance(this, Global.CREATE, 0, null);
        dialog.setUdpClientCreateCallback(udpClientCreateCallback);
        // setCancelable(false) stops back presses and outside touches from dismissing the dialog,
        // so only the dialog's own code can close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shared by the create dialog and every modify dialog opened from the swipe menu.
     */
    private UDPClientCreateDialog.UDPClientCreateCallback udpClientCreateCallback = new UDPClientCreateDialog.UDPClientCreateCallback() {
        @Override
        public void onCreateResult(UDPClientBean udpClientBean) {
            // A null bean is ignored. A bean that matches an existing entry by target host, target
            // port and local port is rejected with a toast; any other bean is appended.
            if (udpClientBean != null) {
                if (checkUDPClientExist(udpClientBean)) {
                    ToastUtil.show(UDPClientActivity.this,
                            getResources().getString(R.string.udp_client_exist));
                    return;
                }
                CurrentOperator.getUDPClientBeanList().add(udpClientBean);
                udpClientAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onModifyResult(int position, UDPClientBean udpClientBean) {
            if (udpClientBean != null) {
                // Take the old entry out so it is not counted as a duplicate of the modified one
                UDPClientBean oldBean = CurrentOperator.getUDPClientBeanList().get(position);
                CurrentOperator.getUDPClientBeanList().remove(position);
                // Example: with the list [A, B], modifying B at position 1 to A's host and ports
                // removes B, finds A, puts B back at 1 and shows a toast. A non-matching edit puts
                // the new bean at 1 instead.
                if (checkUDPClientExist(udpClientBean)) {
                    CurrentOperator.getUDPClientBeanList().add(position, oldBean);
                    ToastUtil.show(UDPClientActivity.this,
                            getResources().getString(R.string.udp_client_exist));
                }else {
                    CurrentOperator.getUDPClientBeanList().add(position, udpClientBean);
                }
                udpClientAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCopyResult(boolean result) {
            // A failed copy is silent; only a successful copy shows a toast.
            if (result) {
                ToastUtil.show(UDPClientActivity.this, getResources().getString(R.string.copy_text_success));
            }
        }
    };

    private void setSwipeMenuRecyclerView() {
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);
        setRecyclerView();
    }

    private void setRecyclerView() {
        swipeMenuRecyclerView.setAdapter(udpClientAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        swipeMenuRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Both menu items share this width and fill the row height.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);

            SwipeMenuItem modifyItem = new SwipeMenuItem(UDPClientActivity.this)
                    .setText(getResources().getString(R.string.modify))
                    .setBackground(R.color.item_modify_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);

            SwipeMenuItem deleteItem = new SwipeMenuItem(UDPClientActivity.this)
                    .setText(getResources().getString(R.string.delete))
                    .setBackground(R.color.item_delete_color)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setWidth(width);

            // The order in which items are added sets the menu positions read in
            // swipeMenuItemClickListener: modify is 0 and delete is 1.
            swipeRightMenu.addMenuItem(modifyItem);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            menuBridge.closeMenu();
            // adapterPosition indexes the shared list directly, because the adapter shows that
            // list in order.
            int adapterPosition = menuBridge.getAdapterPosition();
            int menuPosition = menuBridge.getPosition();
            if (menuPosition == 0) {
                // Opens the dialog in MODIFY mode with the row's current bean; onModifyResult
                // replaces the entry at the position it receives.
                final UDPClientCreateDialog dialog =
                        UDPClientCreateDialog.newInstance(UDPClientActivity.this, Global.MODIFY,
                                adapterPosition, CurrentOperator.getUDPClientBeanList().get(adapterPosition));
                dialog.setUdpClientCreateCallback(udpClientCreateCallback);
                dialog.setCancelable(false);
                dialog.show();
            } else if (menuPosition == 1) {
                // Delete takes effect immediately, without a confirmation step.
                CurrentOperator.getUDPClientBeanList().remove(adapterPosition);
                udpClientAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onChooseUDPClient(UDPClientBean udpClientBean) {
        // The chosen bean is handed over through CurrentOperator; the Intent carries no extras.
        CurrentOperator.setUdpClientBean(udpClientBean);
        startActivity(new Intent(this, UDPClientCommActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home (up) item closes the screen, but true is returned for every item, marking
        // it as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Linear scan of the shared list, matching on target host ignoring case plus equal target and
     * local ports. Client name, local host and protocol are not compared, so "Example.com":9000
     * with local port 9001 matches "example.com":9000 with local port 9001 even under different
     * names.
     */
    private boolean checkUDPClientExist(UDPClientBean udpClientBean) {
        if (CurrentOperator.getUDPClientBeanList().isEmpty()) {
            return false;
        }
        for (UDPClientBean item : CurrentOperator.getUDPClientBeanList()) {
            if (item.getTargetHost().equalsIgnoreCase(udpClientBean.getTargetHost()) &&
                    item.getTargetPort() == udpClientBean.getTargetPort() &&
                    item.getLocalPort() == udpClientBean.getLocalPort()) {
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
