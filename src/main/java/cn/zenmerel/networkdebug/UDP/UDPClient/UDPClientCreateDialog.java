/*
 * Shows a dialog for entering or editing a UDP client's settings (name, target host and port,
 * local port mode, IP version and local address) and returns them as a UDPClientBean. onCreate
 * binds the views and attaches one shared list to the spinner's adapter. It then fills the form
 * with defaults for Global.CREATE or from the given bean for Global.MODIFY. Listeners are attached
 * only after that, so the initial setChecked calls trigger none of them. Switching between IPv4
 * and IPv6 refills the local address list, and the random/specified choice locks or unlocks the
 * local port field. Confirm validates the entries and passes a new bean to the callback as a
 * create or modify result, then dismisses the dialog.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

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
import java.util.Random;

public class UDPClientCreateDialog extends Dialog {
    EditText clientName;
    EditText clientTargetHost;
    EditText clientTargetPort;
    EditText clientLocalPort;
    RadioButton random;
    RadioButton specified;
    Button cancel;
    Button confirm;

    RadioButton ipv4Radio;
    RadioButton ipv6Radio;
    Spinner serverLocalHostSpinner;
    ImageView copyHostImageView;
    private ArrayAdapter<String> localHostAdapter;
    private List<String> localHostList;

    /**
     * Either Global.CREATE or Global.MODIFY; it decides how the form is filled and which callback
     * confirm() calls. Any other value leaves the form unfilled, and confirm() then closes without
     * delivering a bean.
     */
    private int currentStates;
    /**
     * Passed back unchanged with onModifyResult so the receiver can tell which entry was edited.
     */
    private int currentPosition;
    private Context context;
    private final String ipMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    /**
     * Source of the form values in MODIFY mode; it is only read, because confirm() builds a new
     * bean rather than changing this one.
     */
    private UDPClientBean udpClientBean;

    public static UDPClientCreateDialog newInstance(Context context, int currentStates, int currentPosition, UDPClientBean udpClientBean) {
        return new UDPClientCreateDialog(context, currentStates, currentPosition, udpClientBean);
    }

    public UDPClientCreateDialog(Context context, int currentStates, int currentPosition, UDPClientBean udpClientBean) {
        super(context);
        this.context = context;
        this.currentStates = currentStates;
        this.currentPosition = currentPosition;
        this.udpClientBean = udpClientBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.udp_client_create_layout);

        bindView();

        initVariable();

        if (currentStates == Global.CREATE) {
            initView();
        } else if (currentStates == Global.MODIFY) {
            showView();
        }

        setClickedListener();
    }

    private void bindView() {
        clientName = findViewById(R.id.clientName);
        clientTargetHost = findViewById(R.id.clientTargetHost);
        clientTargetPort = findViewById(R.id.clientTargetPort);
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
        localHostList = new ArrayList<>();
        // The adapter wraps localHostList itself, so the spinner's entries change by editing that
        // list and calling notifyDataSetChanged, and spinner positions index the same list.
        localHostAdapter = new ArrayAdapter<>(context, R.layout.spinner_style, localHostList);
        serverLocalHostSpinner.setAdapter(localHostAdapter);
    }

    private void showView() {
        clientName.setText(udpClientBean.getClientName());
        clientTargetHost.setText(udpClientBean.getTargetHost());
        clientTargetPort.setText(String.format("%d", udpClientBean.getTargetPort()));
        // The local port field is editable only for a specified port; the stored port number is
        // shown either way.
        if (udpClientBean.isRandom()) {
            random.setChecked(true);
            clientLocalPort.setEnabled(false);
        } else {
            specified.setChecked(true);
            clientLocalPort.setEnabled(true);
        }
        clientLocalPort.setText(String.format("%d", udpClientBean.getLocalPort()));
        if (udpClientBean.getIpProtocol() == Global.IPV4_PROTOCOL) {
            ipv4Radio.setChecked(true);
            showIpv4Address();
        } else {
            ipv6Radio.setChecked(true);
            showIpv6Address();
        }
        // The stored address starts selected, or the first if it is no longer listed.
        serverLocalHostSpinner.setSelection(Math.max(0, localHostList.indexOf(udpClientBean.getLocalHost())));
    }

    private void initView() {
        // New clients default to a random local port and IPv4, with the port field locked.
        random.setChecked(true);
        specified.setChecked(false);
        clientLocalPort.setEnabled(false);
        ipv4Radio.setChecked(true);
        showIpv4Address();
    }

    private void setClickedListener() {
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
        // Null when the spinner has no entries, for example when no local address was found, so
        // nothing is copied.
        String selectedItem = (String) serverLocalHostSpinner.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        if (SystemUtil.copyTextToClipboard(context, selectedItem)) {
            if (udpClientCreateCallback != null) {
                udpClientCreateCallback.onCopyResult(true);
            }
        } else {
            if (udpClientCreateCallback != null) {
                udpClientCreateCallback.onCopyResult(false);
            }
        }
    }

    private void confirm() {
        // checkConfigEmpty() shows its own message for the first empty field, so nothing more is
        // reported here.
        if (!checkConfigEmpty()) {
            return;
        }

        String name = clientName.getText().toString();
        String host = clientTargetHost.getText().toString();
        // 检查目标主机
        if (getIPProtocol() == Global.IPV4_PROTOCOL) {
            // 检查 ipv4 地址
            if (!host.matches(ipMatch)) {
                ToastUtil.show(context, context.getResources().getString(R.string.target_host_not_match));
                return;
            }
        }
        // checkConfigEmpty() has already ruled out an empty field here.
        int port = Integer.parseInt(clientTargetPort.getText().toString());
        // Ports up to 1024 and above 65535 are refused, so accepted target ports are 1025 to 65535.
        if (port <= 1024 || port > 65535) {
            ToastUtil.show(context, context.getResources().getString(R.string.target_port_not_match));
            return;
        }
        int localPort = 0;
        boolean isRandom = false;
        // A random port is drawn fresh on each confirm and skips the range checks below, since
        // getRandomPort() stays inside 1025 to 65535.
        if (random.isChecked()) {
            localPort = getRandomPort();
            isRandom = true;
        } else if (specified.isChecked()) {
            localPort = Integer.parseInt(clientLocalPort.getText().toString());
            // A specified port uses the same 1025 to 65535 range as the target port, and 10000 is
            // also refused with the same message.
            if (localPort <= 1024 || localPort > 65535) {
                ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
                return;
            }
            // 指定的本地端口不能是 10000
            if (localPort == 10000) {
                ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
                return;
            }
        }

        // Without a callback nothing is delivered and the dialog stays open. With one, the bean
        // carries the local address and IP version selected at this moment.
        if (udpClientCreateCallback != null) {
            UDPClientBean bean = new UDPClientBean(name, host, port, localPort, getServerIpAddress(), getIPProtocol());
            bean.setRandom(isRandom);
            if (currentStates == Global.CREATE) {
                udpClientCreateCallback.onCreateResult(bean);
            } else if (currentStates == Global.MODIFY) {
                udpClientCreateCallback.onModifyResult(currentPosition, bean);
            }
            dismissDialog();
        }
    }

    private boolean checkConfigEmpty() {
        // Fields are checked in form order, and the first empty one ends the check. The local port
        // counts only when a specified port is chosen, since a random one is generated.
        if (clientName.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_name_empty));
            return false;
        }
        if (clientTargetHost.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_target_host_empty));
            return false;
        }
        if (clientTargetPort.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.client_target_port_empty));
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

    private void showIpv4Address() {
        localHostList.clear();
        // Notified right after clearing so the spinner drops its previous entries even when no
        // IPv4 address is returned.
        localHostAdapter.notifyDataSetChanged();
        if (SystemUtil.getLocalIPV4Address(context) != null) {
            localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
            localHostAdapter.notifyDataSetChanged();
        }
    }

    private void showIpv6Address() {
        localHostList.clear();
        localHostList.addAll(SystemUtil.getLocalIPV6Address());
        localHostAdapter.notifyDataSetChanged();
    }

    public static boolean isValidIPv6(String ipString) {
        return Patterns.IP_ADDRESS.matcher(ipString).matches();
    }

    private String getServerIpAddress() {
        // With no local addresses, an empty host is returned instead of indexing into the list.
        if (localHostList.isEmpty()) {
            return "";
        }
        int selectedItemPosition = serverLocalHostSpinner.getSelectedItemPosition();
        return localHostList.get(selectedItemPosition);
    }

    private int getIPProtocol() {
        if (ipv4Radio.isChecked()) {
            return Global.IPV4_PROTOCOL;
        }
        return Global.IPV6_PROTOCOL;
    }

    private void dismissDialog() {
        dismiss();
    }

    public int getRandomPort() {
        Random random = new Random();
        // nextInt(25000) yields 0 to 24999, so the port falls between 30000 and 54999; a draw of
        // 1234 gives 31234.
        return random.nextInt(25000) + 30000;
    }

    /**
     * Receives the dialog's results; onCreateResult or onModifyResult is called just before the
     * dialog dismisses itself.
     */
    public interface UDPClientCreateCallback {
        void onCopyResult(boolean result);

        void onCreateResult(UDPClientBean udpClientBean);

        void onModifyResult(int position, UDPClientBean udpClientBean);
    }

    /**
     * Set this before the user interacts; until then, copy reports nothing and confirm validates
     * without delivering or closing.
     */
    public void setUdpClientCreateCallback(UDPClientCreateCallback udpClientCreateCallback) {
        this.udpClientCreateCallback = udpClientCreateCallback;
    }

    private UDPClientCreateCallback udpClientCreateCallback;
}
