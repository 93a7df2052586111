/*
 * Dialog that collects a TCP server's name, local address and port, used both to create a new
 * server and to edit an existing one, as chosen by currentStates. onCreate binds the views,
 * attaches an empty spinner adapter, fills the form with defaults or from the given bean, and only
 * then attaches listeners. The spinner's backing list is refilled with IPv4 or IPv6 local
 * addresses whenever the protocol radio changes. Confirm validates the inputs, builds a fresh
 * TCPServerBean and hands it to the registered callback, which also hears copy results.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TCPServerCreateDialog extends Dialog {
    private Context context;
    /**
     * currentStates is compared against Global.CREATE and Global.MODIFY. currentPosition is only
     * passed back through onModifyResult, so the caller knows which entry to replace.
     */
    private int currentStates, currentPosition;
    private final String ipMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    /**
     * The bean being edited. Only showView reads it, and showView runs only in MODIFY mode, so it
     * may be null in CREATE mode.
     */
    private TCPServerBean tcpServerBean;

    /**
     * Backing list for localHostAdapter. It is cleared and refilled in place, so the ArrayAdapter,
     * which holds this same list, shows the new entries after notifyDataSetChanged.
     */
    private List<String> localHostList;
    private ArrayAdapter<String> localHostAdapter;

    /**
     * Stays null until setTcpServerCreateCallback is called; every use checks for null first.
     */
    private TCPServerCreateCallback tcpServerCreateCallback;

    EditText serverName;
    EditText serverLocalPort;

    RadioButton random;
    RadioButton specified;

    Spinner serverLocalHostSpinner;
    RadioButton ipv4Radio;
    RadioButton ipv6Radio;

    ImageView copyHostImageView;

    Button cancel;
    Button confirm;

    public static TCPServerCreateDialog newInstance(Context context, int currentStates, int currentPosition, TCPServerBean tcpServerBean) {
        return new TCPServerCreateDialog(context, currentStates, currentPosition, tcpServerBean);
    }

    public TCPServerCreateDialog(@NonNull Context context, int currentStates, int currentPosition, TCPServerBean tcpServerBean) {
        super(context);
        this.context = context;
        this.currentStates = currentStates;
        this.currentPosition = currentPosition;
        this.tcpServerBean = tcpServerBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tcp_server_create_layout);
        // bindView must run first, because every later step dereferences the views it finds.
        bindView();
        initVariable();
        if (currentStates == Global.CREATE) {
            initView();
        } else if (currentStates == Global.MODIFY) {
            showView();
        }
        // Listeners are attached last, so the setChecked calls in initView and showView do not
        // fire them. That is why those methods load the address list themselves.
        setClickedListener();
    }

    private void bindView() {
        serverName = findViewById(R.id.serverName);
        serverLocalPort = findViewById(R.id.serverLocalPort);

        random = findViewById(R.id.random);
        specified = findViewById(R.id.specified);

        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.confirm);

        serverLocalHostSpinner = findViewById(R.id.serverLocalHostSpinner);
        ipv4Radio = findViewById(R.id.ipv4Radio);
        ipv6Radio = findViewById(R.id.ipv6Radio);

        copyHostImageView = findViewById(R.id.copyHostImageView);
    }

    private void initVariable() {
        localHostList = new ArrayList<>();
        localHostAdapter = new ArrayAdapter<>(context, R.layout.spinner_style, localHostList);
        serverLocalHostSpinner.setAdapter(localHostAdapter);
    }

    /**
     * Fills the form from tcpServerBean in MODIFY mode. It checks the stored protocol's radio and
     * loads the matching address list explicitly, because no listener is attached yet. The stored
     * port is always shown, but the field is disabled when the bean is marked random.
     */
    private void showView() {
        serverName.setText(tcpServerBean.getServerName());
        if (tcpServerBean.getIpProtocol() == Global.IPV4_PROTOCOL) {
            ipv4Radio.setChecked(true);
            showIpv4Address();
        } else if (tcpServerBean.getIpProtocol() == Global.IPV6_PROTOCOL) {
            ipv6Radio.setChecked(true);
            showIpv6Address();
        }
        // Formats the stored port as a decimal string, e.g. 34567 becomes "34567".
        serverLocalPort.setText(String.format(Locale.getDefault(), "%d", tcpServerBean.getLocalPort()));
        if (tcpServerBean.isRandom()) {
            random.setChecked(true);
            serverLocalPort.setEnabled(false);
        } else {
            specified.setChecked(true);
            serverLocalPort.setEnabled(true);
        }
    }

    /**
     * Defaults for CREATE mode are a random port with the port field disabled and IPv4 selected.
     * If the address lookup returns null the spinner stays empty, and confirm later refuses with
     * the empty-host toast.
     */
    private void initView() {
        random.setChecked(true);
        specified.setChecked(false);
        serverLocalPort.setEnabled(false);
        ipv4Radio.setChecked(true);
        if (SystemUtil.getLocalIPV4Address(context) != null) {
            localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
            localHostAdapter.notifyDataSetChanged();
        }
    }

    private void setClickedListener() {
        ipv4Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button acts; the unchecked event fired for the other
                // button is ignored.
                if (isChecked) {
                    showIpv4Address();
                }
            }
        });

        ipv6Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showIpv6Address();
                }
            }
        });

        copyHostImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLocalHost();
            }
        });

        // These listeners also act only when checked. Which button ends up checked decides whether
        // the port field is editable and whether confirm draws a random port.
        random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serverLocalPort.setEnabled(false);
                }
            }
        });

        specified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serverLocalPort.setEnabled(true);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void copyLocalHost() {
        // getSelectedItem is null when the spinner has no items, e.g. when no address was found.
        // In that case nothing is copied and no callback fires.
        String hostText = (String) serverLocalHostSpinner.getSelectedItem();
        if (hostText == null) {
            return;
        }
        // The clipboard result reaches the callback either way: true on success, false otherwise.
        if (SystemUtil.copyTextToClipboard(context, hostText)) {
            if (tcpServerCreateCallback != null) {
                tcpServerCreateCallback.onCopyResult(true);
            }
        } else {
            if (tcpServerCreateCallback != null) {
                tcpServerCreateCallback.onCopyResult(false);
            }
        }
    }

    /**
     * Refills the spinner with the IPv4 addresses from SystemUtil. The list is cleared and the
     * adapter notified first, so a null lookup leaves an empty spinner rather than the previous
     * IPv6 entries.
     */
    private void showIpv4Address() {
        localHostList.clear();
        localHostAdapter.notifyDataSetChanged();
        if (SystemUtil.getLocalIPV4Address(context) != null) {
            localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
            localHostAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the spinner contents with the IPv6 addresses from SystemUtil and notifies the
     * adapter once, after the refill.
     */
    private void showIpv6Address() {
        localHostList.clear();
        localHostList.addAll(SystemUtil.getLocalIPV6Address());
        localHostAdapter.notifyDataSetChanged();
    }

    /**
     * Validates and reads the form, then reports the result. A random port is drawn at confirm
     * time, so each confirm produces a new random value. The dialog closes only after a callback
     * has received the bean; with no callback set it stays open.
     */
    private void confirm() {
        if (!checkConfigEmpty()) {
            return;
        }
        String serverName = this.serverName.getText().toString();
        // checkConfigEmpty has already rejected an empty address list, so the spinner has a
        // selected item here.
        String localHost = serverLocalHostSpinner.getSelectedItem().toString();
        boolean isRandom = false;
        int localPort = 0;
        if (random.isChecked()) {
            isRandom = true;
            localPort = getRandomPort();
        } else if (specified.isChecked()) {
            localPort = Integer.parseInt(this.serverLocalPort.getText().toString());
            // Ports of 1024 and below or above 65535 are rejected: 1024 fails, 1025 passes.
            if (localPort <= 1024 || localPort > 65535) {
                ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
                return;
            }
        }
        if (tcpServerCreateCallback != null) {
            // A new bean is built instead of editing tcpServerBean in place, so the caller decides
            // whether to replace the old entry.
            final TCPServerBean tcpServerBean = new TCPServerBean(serverName, localHost, localPort, getIPProtocol());
            tcpServerBean.setRandom(isRandom);
            if (currentStates == Global.CREATE) {
                tcpServerCreateCallback.onCreateResult(tcpServerBean);
            } else if (currentStates == Global.MODIFY) {
                tcpServerCreateCallback.onModifyResult(currentPosition, tcpServerBean);
            }
            dismissDialog();
        }
    }

    /**
     * Returns true only when all required fields are filled. The checks run in the order name,
     * host, port; the first one that fails shows its toast and returns false. The port is required
     * only in specified mode, because random mode draws one.
     */
    private boolean checkConfigEmpty() {
        if (this.serverName.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.server_name_empty));
            return false;
        }
        if (getServerIpAddress().equals("")) {
            ToastUtil.show(context, context.getResources().getString(R.string.server_local_host_empty));
            return false;
        }
        if (specified.isChecked() && this.serverLocalPort.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.server_local_port_empty));
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when the address list is empty, which checkConfigEmpty treats as a
     * missing host. Otherwise it returns the list entry at the spinner's selected index.
     */
    private String getServerIpAddress() {
        if (localHostList.isEmpty()) {
            return "";
        } else {
            int currentPosition = serverLocalHostSpinner.getSelectedItemPosition();
            return localHostList.get(currentPosition);
        }
    }

    /**
     * Any state other than the IPv4 radio being checked counts as IPv6.
     */
    private int getIPProtocol() {
        if (ipv4Radio.isChecked()) {
            return Global.IPV4_PROTOCOL;
        } else {
            return Global.IPV6_PROTOCOL;
        }
    }

    private void dismissDialog() {
        dismiss();
    }

    // Picks a port in the range [30000, 55000)
    public int getRandomPort() {
        Random random = new Random();
        // nextInt(25000) yields 0 to 24999, so a draw of 0 gives 30000 and a draw of 24999 gives
        // 54999.
        return random.nextInt(25000) + 30000;
    }

    public void setTcpServerCreateCallback(TCPServerCreateCallback tcpServerCreateCallback) {
        this.tcpServerCreateCallback = tcpServerCreateCallback;
    }

    /**
     * Implemented by the dialog's owner. onCreateResult and onModifyResult receive the newly built
     * bean, the latter together with the position given to the constructor. onCopyResult reports
     * whether the selected address reached the clipboard.
     */
    public interface TCPServerCreateCallback {
        void onCreateResult(TCPServerBean tcpServerBean);

        void onModifyResult(int position, TCPServerBean tcpServerBean);

        void onCopyResult(boolean result);
    }
}
