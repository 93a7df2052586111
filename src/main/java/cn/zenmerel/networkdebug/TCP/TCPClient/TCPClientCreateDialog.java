/*
 * Dialog for entering or editing a TCP client's settings: name, remote host and port, a local port
 * that is random or typed, the IP version, and a local address chosen from a spinner. onCreate
 * binds the views, sets up the spinner adapter, fills defaults for Global.CREATE or the given
 * bean's values for Global.MODIFY, and then attaches listeners. On confirm, the fields are
 * validated, a new TCPClientBean is built and handed to onCreateResult or
 * onModifyResult(currentPosition, …), and the dialog is dismissed. The callback has to be set
 * through setTcpClientCreateCallback, because without it confirm reports nothing and leaves the
 * dialog open, and copy results are dropped.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TCPClientCreateDialog extends Dialog {
    EditText clientName;
    EditText clientRemoteHost;
    EditText clientRemotePort;
    EditText clientLocalPort;
    RadioButton random;
    RadioButton specified;
    Button cancel;
    Button confirm;
    ImageView copyHostImageView;
    Spinner serverLocalHostSpinner;
    RadioButton ipv4Radio;
    RadioButton ipv6Radio;

    private ArrayAdapter<String> localHostAdapter;
    private List<String> localHostList;

    private Context context;
    /**
     * Global.CREATE or Global.MODIFY. It chooses between initView() and showView() and decides
     * which callback confirm() uses. Any other value leaves the fields unset, and confirm() then
     * dismisses without reporting.
     */
    private int currentStates;
    /**
     * Only passed back through onModifyResult so the caller knows which entry to replace.
     */
    private int currentPosition;

    /**
     * Only read by showView(), so it is needed in MODIFY mode alone.
     */
    private TCPClientBean tcpClientBean;

    private TCPClientCreateCallback tcpClientCreateCallback;

    private final String ipMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." + "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";

    public TCPClientCreateDialog(Context context, int currentStates, int currentPosition, TCPClientBean tcpClientBean) {
        super(context);

        this.context = context;

        this.currentStates = currentStates;
        this.currentPosition = currentPosition;
        this.tcpClientBean = tcpClientBean;
    }

    public static TCPClientCreateDialog newInstance(Context context, int currentStates, int currentPosition, TCPClientBean tcpClientBean) {
        return new TCPClientCreateDialog(context, currentStates, currentPosition, tcpClientBean);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tcp_client_create_layout);
        // bindView() must run first because initVariable() sets the adapter on the spinner. Both
        // must precede initView()/showView(), which fill localHostList through that adapter.
        bindView();
        initVariable();

        if (currentStates == Global.CREATE) {
            initView();
        } else if (currentStates == Global.MODIFY) {
            showView();
        }

        // Listeners are attached after the initial setChecked calls, so those calls do not fire
        // them; initView()/showView() set the port field and address list themselves.
        setClickedListener();
    }

    private void bindView() {
        clientName = findViewById(R.id.clientName);
        clientRemoteHost = findViewById(R.id.clientRemoteHost);
        clientRemotePort = findViewById(R.id.clientRemotePort);
        clientLocalPort = findViewById(R.id.clientLocalPort);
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
        localHostList = new ArrayList<String>();
        // The adapter is backed by localHostList itself, so list changes show up once
        // notifyDataSetChanged() is called.
        localHostAdapter = new ArrayAdapter<String>(context, R.layout.spinner_style, localHostList);
        serverLocalHostSpinner.setAdapter(localHostAdapter);
    }

    private void showView() {
        clientName.setText(tcpClientBean.getClientName());

        if (tcpClientBean.getIpProtocol() == Global.IPV4_PROTOCOL) {
            ipv4Radio.setChecked(true);
            showIpv4Address();
        } else {
            ipv6Radio.setChecked(true);
            showIpv6Address();
        }

        if (tcpClientBean.isRandom()) {
            random.setChecked(true);
            clientLocalPort.setEnabled(false);
        } else {
            specified.setChecked(true);
            clientLocalPort.setEnabled(true);
        }

        clientRemoteHost.setText(tcpClientBean.getRemoteHost());
        clientRemotePort.setText(String.format(Locale.getDefault(), "%d", tcpClientBean.getRemotePort()));
        // The stored local port is shown even in random mode, where the field is disabled.
        clientLocalPort.setText(String.format(Locale.getDefault(), "%d", tcpClientBean.getLocalPort()));
    }

    private void initView() {
        random.setChecked(true);
        specified.setChecked(false);
        clientLocalPort.setEnabled(false);

        ipv4Radio.setChecked(true);
        showIpv4Address();
    }

    private void setClickedListener() {
        // Each listener only acts when its button becomes checked, so the local port field's
        // enabled state follows whichever of random/specified was checked last. The same pattern
        // makes the address list follow the chosen IP version.
        random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    clientLocalPort.setEnabled(false);
                }
            }
        });

        specified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    clientLocalPort.setEnabled(true);
                }
            }
        });

        ipv4Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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

    /**
     * Copies the selected spinner address. getSelectedItem() is null when the list is empty, and
     * then nothing is copied or reported.
     */
    private void copyLocalHost() {
        String host = (String) serverLocalHostSpinner.getSelectedItem();
        if (host == null) {
            return;
        }

        if (SystemUtil.copyTextToClipboard(context, host)) {
            if (tcpClientCreateCallback != null) {
                tcpClientCreateCallback.onCopyResult(true);
            }
        } else {
            if (tcpClientCreateCallback != null) {
                tcpClientCreateCallback.onCopyResult(false);
            }
        }
    }

    private void showIpv4Address() {
        // The spinner is emptied and refreshed first, so it shows no stale addresses when the
        // lookup returns null.
        localHostList.clear();
        localHostAdapter.notifyDataSetChanged();

        if (SystemUtil.getLocalIPV4Address(context) == null) {
            return;
        }

        localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
        localHostAdapter.notifyDataSetChanged();
    }

    private void showIpv6Address() {
        localHostList.clear();
        localHostList.addAll(SystemUtil.getLocalIPV6Address());
        localHostAdapter.notifyDataSetChanged();
    }

    /**
     * Returns whether the whole string matches Android's Patterns.IP_ADDRESS.
     */
    public static boolean isValidIPv6(String ip) {
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * 校验配置并回调创建或修改结果
     */
    private void confirm() {
        if (!checkConfigEmpty()) {
            return;
        }

        String clientName = this.clientName.getText().toString();

        String remoteHost = this.clientRemoteHost.getText().toString();
        // Only an IPv4 remote host is format-checked; with IPv6 selected, any non-empty text is
        // accepted.
        if (getIPProtocol() == Global.IPV4_PROTOCOL) {
            if (!remoteHost.matches(ipMatch)) {
                ToastUtil.show(context, context.getResources().getString(R.string.remote_host_not_match));
                return;
            }
        }

        int remotePort = Integer.parseInt(this.clientRemotePort.getText().toString());
        // Ports 0–1024 and above 65535 are rejected, for the remote port here and the local port
        // below.
        if (remotePort <= 1024 || remotePort > 65535) {
            ToastUtil.show(context, context.getResources().getString(R.string.remote_port_not_match));
            return;
        }

        // Stays 0 only if neither random nor specified is checked.
        int localPort = 0;
        if (random.isChecked()) {
            // A new random port is drawn on each confirm and is not shown in the field.
            localPort = getRandomPort();
        } else if (specified.isChecked()) {
            localPort = Integer.parseInt(this.clientLocalPort.getText().toString());
            if (localPort <= 1024 || localPort > 65535) {
                ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
                return;
            }
        }

        // The bean is built only when a callback exists; otherwise the dialog stays open with its
        // input.
        if (tcpClientCreateCallback != null) {
            TCPClientBean tcpClientBean = new TCPClientBean(clientName, remoteHost, remotePort, localPort, getServerIpAddress(), getIPProtocol());
            // Records the port mode so showView() can restore the radio choice when the client is
            // edited.
            tcpClientBean.setRandom(random.isChecked());

            if (currentStates == Global.CREATE) {
                tcpClientCreateCallback.onCreateResult(tcpClientBean);
            } else if (currentStates == Global.MODIFY) {
                tcpClientCreateCallback.onModifyResult(currentPosition, tcpClientBean);
            }

            dismissDialog();
        }
    }

    /**
     * Checks the fields in order and toasts only the first empty one. The local port is required
     * only in specified mode.
     */
    private boolean checkConfigEmpty() {
        if (clientName.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_name_empty));
            return false;
        }

        if (clientRemoteHost.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_remote_host_empty));
            return false;
        }

        if (clientRemotePort.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_remote_port_empty));
            return false;
        }

        if (specified.isChecked()) {
            if (clientLocalPort.getText().length() == 0) {
                ToastUtil.show(context, context.getResources().getString(R.string.client_local_port_empty));
                return false;
            }
        }

        return true;
    }

    /**
     * Returns "" when no local address was found; otherwise it returns the spinner's selected
     * entry, looked up in the same list that backs the adapter.
     */
    private String getServerIpAddress() {
        if (localHostList.isEmpty()) {
            return "";
        }

        int position = serverLocalHostSpinner.getSelectedItemPosition();

        return localHostList.get(position);
    }

    /**
     * Anything other than a checked IPv4 button counts as IPv6.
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

    /**
     * nextInt(25000) yields 0–24999, so the port is 30000–54999, inside the 1025–65535 range that
     * typed ports must meet.
     */
    public int getRandomPort() {
        Random random = new Random();
        return 30000 + random.nextInt(25000);
    }

    public void setTcpClientCreateCallback(TCPClientCreateCallback tcpClientCreateCallback) {
        this.tcpClientCreateCallback = tcpClientCreateCallback;
    }

    /**
     * onCopyResult comes from the copy icon, and onCreateResult/onModifyResult come from a
     * successful confirm.
     */
    public interface TCPClientCreateCallback {
        void onCreateResult(TCPClientBean tcpClientBean);
        void onCopyResult(boolean result);

        void onModifyResult(int position, TCPClientBean tcpClientBean);
    }
}
