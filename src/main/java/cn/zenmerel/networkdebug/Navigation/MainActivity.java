/*
 * Builds the home list from three parallel arrays indexed by row position. An activity, its name
 * and its icon must sit at the same index, and getItemCount uses only toolActivities. onCreate
 * sets up the toolbar and list, hides the layout's floating button and empty view, then checks a
 * boolean in private preferences. If consent was not stored, it shows a non-cancelable consent
 * dialog. The options menu routes to ApplicationFunction helpers, an asset text notice and the
 * privacy notice.
 */
package cn.zenmerel.networkdebug.Navigation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.IoCHub.IoCHubActivity;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.TCP.TCPClient.TCPClientActivity;
import cn.zenmerel.networkdebug.TCP.TCPServer.TCPServerActivity;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientActivity;
import cn.zenmerel.networkdebug.UDP.UDPMulticast.UDPMulticastActivity;
import cn.zenmerel.networkdebug.UDP.UDPServer.UDPServerActivity;
import cn.zenmerel.networkdebug.Utils.AlertDialogUtil;
import cn.zenmerel.privacynotice.NoticeLayer;

/**
 * The launcher: lists the six tools, in Global's channel order, and opens each one's list screen.
 * The privacy consent is asked on every start until it is agreed; declining closes the app.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Preferences file and key of the stored consent; renaming either makes every user see the
     * consent dialog again.
     */
    private static final String PREFERENCES = "privacy";
    private static final String AGREED = "agreed";

    private final Class<?>[] toolActivities = {TCPClientActivity.class, TCPServerActivity.class,
            UDPClientActivity.class, UDPServerActivity.class, UDPMulticastActivity.class, IoCHubActivity.class};
    private final int[] toolNames = {R.string.tcp_client_title, R.string.tcp_server_title,
            R.string.udp_client_title, R.string.udp_server_title, R.string.udp_multicast_title, R.string.IoCHub_client};
    private final int[] toolIcons = {R.drawable.tcp_client_item, R.drawable.tcp_server_item,
            R.drawable.udp_client_item, R.drawable.udp_server_item, R.drawable.udp_mult_item, R.drawable.iochub_item};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        Toolbar toolbar = findViewById(R.id.activityToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        // The layout's floating button and empty view have no use on this screen, so both are
        // hidden.
        findViewById(R.id.floatingActionButton).setVisibility(View.GONE);
        findViewById(R.id.empty).setVisibility(View.GONE);

        RecyclerView recyclerView = findViewById(R.id.swipeMenuRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(new ToolAdapter());

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // The default is false, so a first start or cleared app data shows the dialog.
        if (!preferences.getBoolean(AGREED, false)) {
            PrivacyPolicyDialog privacyPolicyDialog = PrivacyPolicyDialog.newInstance(this);
            // Not cancelable, so the only ways out are the two choices reported through the
            // callback.
            privacyPolicyDialog.setCancelable(false);
            privacyPolicyDialog.setPrivacyPolicyCallback(new PrivacyPolicyDialog.PrivacyPolicyCallback() {
                @Override
                public void privacyPolicyEnable(boolean enable) {
                    if (enable) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so a later onCreate in the same process already sees the
                        // flag.
                        preferences.edit().putBoolean(AGREED, true).apply();
                    } else {
                        // Nothing is stored on decline, so the next start asks again.
                        finish();
                    }
                }
            });
            privacyPolicyDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Opens the serial port app when it is installed; otherwise its install is started.
        if (id == R.id.serialPort) {
            if (ApplicationFunction.isInstall(this)) {
                ApplicationFunction.jumpToWCHSerialPortApp(this);
            } else {
                ApplicationFunction.installWCHSerialPort(this);
            }
        } else if (id == R.id.share) {
            ApplicationFunction.shareApplication(this);
        } else if (id == R.id.remark) {
            ApplicationFunction.remarkApplication(this);
        } else if (id == R.id.feedback) {
            ApplicationFunction.feedBackApplication(this);
        } else if (id == R.id.functions) {
            // Both callbacks are empty, so the dialog only shows the asset text and closes on
            // either button.
            AlertDialogUtil.show(getResources().getString(R.string.functions),
                    ApplicationFunction.readFileFromAsset(this), Global.NOTICE, this,
                    new AlertDialogUtil.AlertDialogCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                        }
                    });
        } else if (id == R.id.privacyNotice) {
            NoticeLayer.getInstance().showPrivacyNotice(this, getResources().getString(R.string.privacy),
                    PrivacyPolicyActivity.privacyUrl);
        }
        // Returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    private class ToolAdapter extends RecyclerView.Adapter<ToolAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A final copy for the listener. The listener is replaced on every bind, so a recycled
            // row opens the tool of its current position.
            final Class<?> activity = toolActivities[position];
            holder.icon.setImageResource(toolIcons[position]);
            holder.name.setText(getResources().getString(toolNames[position]));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, activity));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count comes from toolActivities alone, so toolNames and toolIcons must be at
            // least as long.
            return toolActivities.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView name;

            ViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                name = itemView.findViewById(R.id.name);
            }
        }
    }
}
