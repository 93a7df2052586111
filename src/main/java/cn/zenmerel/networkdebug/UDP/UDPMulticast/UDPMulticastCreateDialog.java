/*
 * Collects and checks the fields of one multicast entry and hands a new UDPMulticastBean to the
 * registered callback. In create mode the form starts on a random port; in modify mode it is
 * filled from the bean passed in. Confirm runs its checks in order (required fields, host, port,
 * TTL), builds a fresh bean, calls onCreateResult or onModifyResult by mode and then dismisses;
 * cancel dismisses with no callback. setUdpMulticastCreateCallback has to be called first, since
 * with no callback confirm builds nothing and the dialog stays open.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class UDPMulticastCreateDialog extends Dialog {
    private Context context;
    /**
     * 当前状态 0为添加 1为修改
     */
    private int currentStates;
    /**
     * Index of the entry being edited; passed back unchanged through onModifyResult and not read
     * in create mode.
     */
    private int currentPosition;
    /**
     * Read only by showView, so it can be null in create mode.
     */
    private UDPMulticastBean udpMulticastBean;

    EditText multicastName, multicastHost, multicastPort;
    RadioButton random, specified;
    EditText ttlEditText;
    Button cancel, confirm;
    Switch dataLoopBackSwitch;

    private UDPMulticastCreateCallback udpMulticastCreateCallback;
    // IPv4地址匹配表达式
    private final String ipMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
            "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    // IPv6组播地址的正则表达式
    private static final String MULTICAST_IPV6_REGEX =
            "^ff([0-9a-fA-F]{1,2}):([0-9a-fA-F]{0,4}:){0,6}([0-9a-fA-F]{0,4}|:)$";

    public interface UDPMulticastCreateCallback {
        void onCreateResult(UDPMulticastBean udpMulticastBean);

        void onModifyResult(int position, UDPMulticastBean udpMulticastBean);
    }

    public UDPMulticastCreateDialog(Context context, int currentStates, int currentPosition, UDPMulticastBean udpMulticastBean) {
        super(context);
        this.context = context;
        this.currentStates = currentStates;
        this.currentPosition = currentPosition;
        this.udpMulticastBean = udpMulticastBean;
    }

    public static UDPMulticastCreateDialog newInstance(Context context, int currentStates, int currentPosition, UDPMulticastBean udpMulticastBean) {
        return new UDPMulticastCreateDialog(context, currentStates, currentPosition, udpMulticastBean);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udp_multicast_create_layout);

        bindView();
        initVariable();

        // Only modify mode fills the form from udpMulticastBean; create mode just selects random
        // and disables the port field.
        if (currentStates == Global.CREATE) {
            initView();
        } else if (currentStates == Global.MODIFY) {
            showView();
        }

        setClickedListener();
    }

    private void bindView() {
        multicastName = findViewById(R.id.multicastName);
        multicastHost = findViewById(R.id.multicastHost);
        multicastPort = findViewById(R.id.multicastPort);

        random = findViewById(R.id.random);
        specified = findViewById(R.id.specified);

        cancel = findViewById(R.id.cancel);
        confirm = findViewById(R.id.confirm);

        dataLoopBackSwitch = findViewById(R.id.dataLoopBackSwitch);

        ttlEditText = findViewById(R.id.ttlEditText);
    }

    private void initVariable() {
    }

    private void showView() {
        multicastName.setText(udpMulticastBean.getName());
        multicastHost.setText(udpMulticastBean.getMulticastHost());
        multicastPort.setText(String.format(Locale.getDefault(),"%d", udpMulticastBean.getMulticastPort()));
        ttlEditText.setText(String.format(Locale.getDefault(),"%d", udpMulticastBean.getTtl()));

        // In random mode the stored port is shown but the field is disabled, and confirm draws a
        // new random port instead of keeping it.
        if (udpMulticastBean.isRandom()) {
            random.setChecked(true);
            multicastPort.setEnabled(false);
        } else {
            specified.setChecked(true);
            multicastPort.setEnabled(true);
        }

        dataLoopBackSwitch.setChecked(udpMulticastBean.isLoopback());
    }

    private void initView() {
        random.setChecked(true);
        specified.setChecked(false);
        multicastPort.setEnabled(false);
    }

    private void setClickedListener() {
        random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each listener acts only when its own button becomes checked: random disables the
                // port field and specified enables it.
                if (isChecked) {
                    multicastPort.setEnabled(false);
                }
            }
        });

        specified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    multicastPort.setEnabled(true);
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

    /**
     * 确认创建UDP组播
     */
    private void confirm() {
        // Each failed check shows a toast and returns with the dialog still open. A port of 0
        // means random was selected and is replaced by a draw from getRandomPort; -1 means the
        // specified port was rejected.
        if (!checkConfigEmpty()) {
            return;
        }

        String name = multicastName.getText().toString();
        String host = multicastHost.getText().toString();
        boolean loopBack = dataLoopBackSwitch.isChecked();

        if (!validateMulticastHost(host)) {
            ToastUtil.show(context, context.getResources().getString(R.string.multicast_host_not_match));
            return;
        }

        int port = getMulticastPort();
        if (port == -1) {
            ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
            return;
        }

        boolean isRandomPort = false;
        if (port == 0) {
            isRandomPort = true;
            port = getRandomPort();
        }

        int time = getTimeToLive();
        // TTL must be 0 to 255; a non-numeric entry comes back as -1 from getTimeToLive and fails
        // here too. Example: 300 and abc are rejected, 0 and 255 pass.
        if (time > 255 || time < 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.time_to_live_match));
            return;
        }

        // Without a callback nothing is built and the dialog is not dismissed, since dismissal
        // happens in handleCallback.
        if (null != udpMulticastCreateCallback) {
            UDPMulticastBean udpMulticastBean = new UDPMulticastBean(name, port, host, loopBack, time);
            udpMulticastBean.setRandom(isRandomPort);
            handleCallback(udpMulticastBean);
        }
    }

    /**
     * 检查UDP组播目标地址是否正确
     */
    private boolean validateMulticastHost(String host) {
        String lowerHost = host.toLowerCase();
        if (lowerHost.contains(":")) {
            // IPv6
            if (!lowerHost.startsWith("ff")) {
                // IPv6组播地址应以ff开头
                return false;
            } else {
                return isValidMulticastIPv6(lowerHost);
            }
        } else {
            if (lowerHost.matches(ipMatch)) {
                // IPv4
                return isValidMulticastIPv4(lowerHost);
            } else {
                return false;
            }
        }
    }

    /**
     * 返回UDP组播的自定义端口，注意返回-1表示不合法
     */
    private int getMulticastPort() {
        // Returns 0 for random and -1 for invalid input. Otherwise it returns a port from 1025 to
        // 65535: "1024" and "65536" give -1, "1025" gives 1025.
        if (random.isChecked()) {
            return 0;
        } else if (specified.isChecked()) {
            // 检查输入是否是正确的
            try {
                int port = Integer.parseInt(multicastPort.getText().toString());
                if (port <= 1024 || port > 65535) {
                    return -1;
                }
                return port;
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    private int getTimeToLive() {
        try {
            return Integer.parseInt(ttlEditText.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The mode picks which callback runs, and the dialog is dismissed afterwards even when
     * currentStates matches neither value.
     */
    private void handleCallback(UDPMulticastBean udpMulticastBean) {
        if (currentStates == Global.CREATE) {
            // 创建
            udpMulticastCreateCallback.onCreateResult(udpMulticastBean);
        } else if (currentStates == Global.MODIFY) {
            udpMulticastCreateCallback.onModifyResult(currentPosition, udpMulticastBean);
        }

        dismissDialog();
    }

    /**
     * Checks only that required fields are non-empty, in the order name, host, port (only while
     * specified is checked), TTL, and stops at the first empty one with its own toast; content is
     * checked later in confirm.
     */
    private boolean checkConfigEmpty() {
        if (multicastName.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.server_name_empty));
            return false;
        }

        if (multicastHost.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.multicast_local_host_empty));
            return false;
        }

        if (specified.isChecked() && multicastPort.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.server_local_port_empty));
            return false;
        }

        if (ttlEditText.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.time_to_live_empty));
            return false;
        }

        return true;
    }

    private void dismissDialog() {
        this.dismiss();
    }

    public int getRandomPort() {
        // nextInt(25000) yields 0 to 24999, so the port falls in 30000 to 54999.
        return new Random().nextInt(25000) + 30000;
    }

    private boolean isValidMulticastIPv4(String ipAddress) {
        if (ipAddress == null)
            return false;

        long ip = getIpNum(ipAddress);
        long startIp = getIpNum("224.0.0.0");
        long endIp = getIpNum("239.255.255.255");

        return ip != 0 && startIp != 0 && endIp != 0 && ip >= startIp && ip <= endIp;
    }

    private long getIpNum(String ipAddress) {
        // Expects the four numeric parts that ipMatch guarantees; the 256L factors keep the sum in
        // long so a first part up to 255 does not overflow int.
        String[] ip = ipAddress.split("\\.");
        return (Integer.parseInt(ip[0]) * 256L * 256L * 256L) + (Integer.parseInt(ip[1]) * 256L * 256L) + (Integer.parseInt(ip[2]) * 256L) + Integer.parseInt(ip[3]);
    }

    public boolean isValidMulticastIPv6(String ipAddress) {
        try {
            // getByName confirms the text parses to an IPv6 address before the pattern checks the
            // ff form; any exception, or a non-IPv6 result, gives false.
            InetAddress address = InetAddress.getByName(ipAddress);

            // 确保地址是IPv6地址
            if (address instanceof Inet6Address) {
                return Pattern.compile(MULTICAST_IPV6_REGEX).matcher(ipAddress).matches();
            }
        } catch (Exception e) {
            // getByName 可能抛出异常，这里捕获并返回 false
        }
        return false;
    }

    /**
     * The activity sets this right after newInstance in both modes, before the dialog is shown.
     */
    public void setUdpMulticastCreateCallback(UDPMulticastCreateCallback udpMulticastCreateCallback) {
        this.udpMulticastCreateCallback = udpMulticastCreateCallback;
    }
}
