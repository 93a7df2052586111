/*
 * Collects a UDP server's settings: a name, a local address picked from a spinner, a random or
 * typed port, and IPv4 or IPv6. It returns them as a new UDPServerBean through a callback. The
 * dialog opens blank in create mode or prefilled from a given bean in modify mode. localHostList
 * backs the spinner: the IPv4 and IPv6 loaders refill it in place and notify the adapter, and
 * getServerIpAddress reads it by the selected position. confirm validates the form, builds the
 * bean and reports it as a creation or as a change at the stored position. The copy icon copies
 * the selected address and reports the outcome through onCopyResult.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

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

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class UDPServerCreateDialog extends Dialog {

    Button cancel, confirm;
    Spinner serverLocalHostSpinner;
    EditText serverName;
    EditText serverLocalPort;
    RadioButton random;
    RadioButton specified;
    RadioButton ipv4Radio;
    RadioButton ipv6Radio;
    ImageView copyHostImageView;
    private Context context;
    /**
     * The spinner adapter keeps this same list object, so it is cleared and refilled in place
     * rather than replaced, with the adapter notified after each change.
     */
    private List<String> localHostList;
    private ArrayAdapter<String> localHostAdapter;
    private UDPServerCreateCallback udpServerCreateCallback;
    private final String ipMatch = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(" +
            "1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
    private UDPServerBean udpServerBean;
    //0-新建，1-修改
    private int currentStates, currentPosition;


    public static UDPServerCreateDialog newInstance(Context context, int currentStates,
                                                    int currentPosition, UDPServerBean udpServerBean){
        return new UDPServerCreateDialog(context, currentStates, currentPosition, udpServerBean);
    }

    public UDPServerCreateDialog(Context context, int currentStates, int currentPosition,
                                 UDPServerBean udpServerBean) {
        super(context);
        this.context = context;
        this.currentStates = currentStates;
        this.currentPosition = currentPosition;
        this.udpServerBean = udpServerBean;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udp_server_create_layout);
        bindView();
        // initVariable must run before initView or showView, because both fill localHostList
        // through the adapter. Listeners come last, so the radio checks made while filling the
        // form do not fire them.
        initVariable();
        if(currentStates == Global.CREATE){
            initView();
        }else if(currentStates == Global.MODIFY){
            showView();
        }
        setClickedListener();
    }

    private void bindView(){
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

    private void initVariable(){
        localHostList = new ArrayList<>();
        localHostAdapter = new ArrayAdapter<>(context, R.layout.spinner_style, localHostList);
        serverLocalHostSpinner.setAdapter(localHostAdapter);
    }

    private void showView(){
        serverName.setText(udpServerBean.getName());
        if(udpServerBean.getIpProtocol() == Global.IPV4_PROTOCOL){
            ipv4Radio.setChecked(true);
            // The IPv4 listener is not attached yet, so the address list is loaded explicitly
            // after checking the radio; the same holds for IPv6 below.
            showIpv4Address();
        }else if(udpServerBean.getIpProtocol() == Global.IPV6_PROTOCOL){
            ipv6Radio.setChecked(true);
            showIpv6Address();
        }
        // The stored address starts selected, or the first if it is no longer listed.
        serverLocalHostSpinner.setSelection(Math.max(0, localHostList.indexOf(udpServerBean.getLocalHost())));
        // The stored port is shown even for a random-port server; the field is then disabled so it
        // cannot be edited.
        serverLocalPort.setText(String.format("%d", udpServerBean.getLocalPort()));
        if(udpServerBean.isRandom()){
            random.setChecked(true);
            serverLocalPort.setEnabled(false);
        }else{
            specified.setChecked(true);
            serverLocalPort.setEnabled(true);
        }
    }

    private void initView(){
        random.setChecked(true);
        specified.setChecked(false);
        serverLocalPort.setEnabled(false);
        ipv4Radio.setChecked(true);
        // The IPv4 list is loaded here directly for the same reason. If the lookup returns null,
        // the spinner stays empty and checkConfigEmpty later rejects the form.
        if(SystemUtil.getLocalIPV4Address(context) != null){
            localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
            localHostAdapter.notifyDataSetChanged();
        }
    }

    private void setClickedListener(){
        ipv4Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    showIpv4Address();
                }
            }
        });
        ipv6Radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    showIpv6Address();
                }
            }
        });
        copyHostImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyLocalHost();
            }
        });
        // Each listener acts only when its button becomes checked; unchecking does nothing. The
        // port field therefore follows whichever of the two was checked last.
        random.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    serverLocalPort.setEnabled(false);
                }
            }
        });
        specified.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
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

    private void copyLocalHost(){
        String selectHost = (String) serverLocalHostSpinner.getSelectedItem();
        // With an empty spinner nothing is copied and no callback is made.
        if(selectHost == null){
            return;
        }
        if(SystemUtil.copyTextToClipboard(context, selectHost)){
            if(udpServerCreateCallback != null){
                udpServerCreateCallback.onCopyResult(true);
            }
        }else{
            if(udpServerCreateCallback != null){
                udpServerCreateCallback.onCopyResult(false);
            }
        }
    }

    private void showIpv4Address(){
        localHostList.clear();
        // Clearing and notifying first means that if no IPv4 addresses are found, the spinner
        // shows nothing instead of the previous family's addresses.
        localHostAdapter.notifyDataSetChanged();
        if(SystemUtil.getLocalIPV4Address(context) != null){
            localHostList.addAll(SystemUtil.getLocalIPV4Address(context));
            localHostAdapter.notifyDataSetChanged();
        }
    }

    private void showIpv6Address(){
        localHostList.clear();
        localHostList.addAll(SystemUtil.getLocalIPV6Address());
        localHostAdapter.notifyDataSetChanged();
    }

    private void confirm(){
        // Validation runs first, and it also guarantees the spinner has an item, so
        // getSelectedItem below does not return null.
        if(!checkConfigEmpty()){
            return;
        }
        String name = serverName.getText().toString();
        String localIp = serverLocalHostSpinner.getSelectedItem().toString();
        int port = 0;
        boolean isRandom = false;
        // A random port is drawn on every confirm, so saving a random-port server in modify mode
        // gives it a new port rather than the one shown.
        if(random.isChecked()){
            port = getRandomPort();
            isRandom = true;
        }else if(specified.isChecked()){
            port = Integer.parseInt(serverLocalPort.getText().toString());
            // Ports up to 1024 and above 65535 are rejected and the dialog stays open. Example:
            // 1024 fails and 1025 passes.
            if(port <= 1024 || port > 65535){
                ToastUtil.show(context, context.getResources().getString(R.string.local_port_not_match));
                return;
            }
        }
        // Without a callback no bean is reported and the dialog stays open. currentStates decides
        // the report: CREATE sends a new server, and MODIFY sends it together with the position
        // given to the constructor.
        if(udpServerCreateCallback != null){
            UDPServerBean bean = new UDPServerBean(name, localIp, port, getIPProtocol());
            bean.setRandom(isRandom);
            if(currentStates == Global.CREATE){
                udpServerCreateCallback.onCreateResult(bean);
            }else if(currentStates == Global.MODIFY){
                udpServerCreateCallback.onModifyResult(currentPosition, bean);
            }
            dismissDialog();
        }
    }

    /**
     * Returns true only when every required field is filled: the name, a local address, and the
     * port only when specified is checked. The port's range is checked later, in confirm.
     */
    private boolean checkConfigEmpty(){
        if(serverName.getText().length() == 0){
            ToastUtil.show(context, context.getResources().getString(R.string.server_name_empty));
            return false;
        }
        if(getServerIpAddress().equals("")){
            ToastUtil.show(context, context.getResources().getString(R.string.server_local_host_empty));
            return false;
        }
        if(specified.isChecked()){
            if(serverLocalPort.getText().length() == 0){
                ToastUtil.show(context, context.getResources().getString(R.string.server_local_port_empty));
                return false;
            }
        }
        return true;
    }

    private String getServerIpAddress(){
        // An empty list yields the empty string, which checkConfigEmpty treats as a missing
        // address.
        if(localHostList.isEmpty()){
            return "";
        }
        int index = serverLocalHostSpinner.getSelectedItemPosition();
        return localHostList.get(index);
    }

    private int getIPProtocol(){
        // Any state other than IPv4 checked counts as IPv6.
        if(ipv4Radio.isChecked()){
            return Global.IPV4_PROTOCOL;
        }else{
            return Global.IPV6_PROTOCOL;
        }
    }

    private void dismissDialog(){
        this.dismiss();
    }

    //获取随机端口,范围在30000-54999之间
    public int getRandomPort() {
        // nextInt(25000) yields a value from 0 to 24999 before the offset is added; for example, a
        // draw of 5000 gives port 35000.
        return new Random().nextInt(25000) + 30000;
    }

    public interface UDPServerCreateCallback{
        void onCreateResult(UDPServerBean udpServerBean);
        void onModifyResult(int position, UDPServerBean udpServerBean);
        void onCopyResult(boolean result);
    }

    public void setUdpServerCreateCallback(UDPServerCreateCallback udpServerCreateCallback) {
        this.udpServerCreateCallback = udpServerCreateCallback;
    }
}
