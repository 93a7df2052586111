/*
 * Collects a target node ID and an optional secret, can fill the node ID from a LAN scan, checks
 * both, and hands them to an OpenSessionCallback. The button listeners post message codes to a
 * Handler, and doHandler turns each code into showing or hiding one non-cancelable progress dialog
 * that the scan and open phases share. A scan clears both device lists and shows progress; the
 * scan callback then fills the lists and posts LAN_SCAN_STOP, which attaches the adapter to the
 * spinner. After onSessionOpen the progress dialog stays up until the owner calls openSessionEnd.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.zenmerel.iochublibrary.callback.LANScanCallback;
import cn.zenmerel.iochublibrary.lan.LANDevice;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class OpenSessionDialog extends Dialog {
    Spinner lanDeviceSpinner;
    Button lanScanBtn;
    Button openSessionBtn;
    EditText targetNodeID;
    EditText targetSecret;
    Button closeBtn;
    private Context context;
    private ArrayAdapter<String> lanDeviceAdapter;
    private List<LANDevice> lanDeviceInfoList;
    private List<String> deviceList;
    /**
     * When false, openSession accepts only a node ID that appears in the last LAN scan's results;
     * when true, the ID is not checked against the scan.
     */
    private boolean isStart;
    private ProgressDialog progressDialog;
    /**
     * Message codes for myHandler, each mapped to one branch of doHandler: the two START codes
     * show the progress dialog and the other two hide it.
     */
    private final int LAN_SCAN_START=0;
    private final int LAN_SCAN_STOP=1;
    private final int OPEN_SESSION_START=2;
    private final int OPEN_SESSION_END=3;
    private OpenSessionCallback openSessionCallback;
    public static OpenSessionDialog newInstance(boolean isStart, Context context){
        return new OpenSessionDialog(isStart, context);
    }

    OpenSessionDialog(boolean isStart, Context context) {
        super(context);
        this.context = context;
        this.isStart = isStart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindView looks up views, and the views must be bound
        // before setClickedListener attaches listeners to them.
        setContentView(R.layout.open_session_layout);
        bindView();
        init();
        setClickedListener();
    }

    private void bindView() {
        lanDeviceSpinner=findViewById(R.id.lanDeviceSpinner);
        lanScanBtn=findViewById(R.id.lanScanBtn);
        openSessionBtn=findViewById(R.id.openSessionBtn);
        targetNodeID=findViewById(R.id.targetNodeID);
        targetSecret=findViewById(R.id.targetSecret);
        closeBtn=findViewById(R.id.closeBtn);
    }

    private void init() {
        deviceList=new ArrayList<>();
        lanDeviceInfoList=new ArrayList<>();
        // The adapter wraps deviceList itself, so what the spinner shows is whatever that list
        // holds when it is notified or set as the adapter again.
        lanDeviceAdapter=new ArrayAdapter<>(context, R.layout.spinner_style, deviceList);
        progressDialog=new ProgressDialog(context);
    }

    private void setClickedListener() {
        lanDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override//选中某个选项后回调该方法，position为该选项的下标
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a scanned device copies its node ID into the input field, because
                // openSession reads the ID only from that text field.
                String lanDevice = parent.getItemAtPosition(position).toString();
                targetNodeID.setText(lanDevice);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        lanScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old results are dropped before scanning so the device list never mixes two
                // scans.
                clearDevices();
                sendMessage(LAN_SCAN_START);
                lanScan();
            }
        });
        openSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSession();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void clearDevices(){
        lanDeviceInfoList.clear();
        deviceList.clear();
        lanDeviceAdapter.notifyDataSetChanged();
    }

    private void lanScan() {
        // The scan callback fills both lists in step: lanDeviceInfoList keeps the LANDevice
        // objects, and deviceList keeps only their node IDs, which the spinner shows and
        // openSession checks against.
        IoCHubManager.scanLanNodes(5000, new LANScanCallback() {
            @Override
            public void onScanResult(ArrayList<LANDevice> devices) {
                lanDeviceInfoList.addAll(devices);
                if(!lanDeviceInfoList.isEmpty()){
                    for(LANDevice device:lanDeviceInfoList){
                        deviceList.add(device.getNodeID());
                    }
                }
                // The stop message is posted whether or not any device answered, so the progress
                // dialog shown at scan start is hidden either way.
                sendMessage(LAN_SCAN_STOP);
            }
        });
    }

    private void openSession() {
        if(!checkInput()){
            return;
        }
        String targetNodeID=this.targetNodeID.getText().toString();
        // An empty secret field becomes null rather than an empty string, so the callback receives
        // null when no secret was typed.
        String targetSecret=null;
        if(this.targetSecret.getText().length()!=0){
            targetSecret=this.targetSecret.getText().toString();
        }
        if(!isStart){
            if(!deviceList.contains(targetNodeID)){
                ToastUtil.show(context,context.getResources().getString(R.string.target_nodeID_not_inLAN));
                return;
            }
        }
        // With no callback set, the click does nothing after validation and no progress is shown.
        if(null!=openSessionCallback){
            // Progress is shown before the callback runs; because it can't be cancelled, the owner
            // has to call openSessionEnd to hide it.
            sendMessage(OPEN_SESSION_START);
            openSessionCallback.onSessionOpen(targetNodeID,targetSecret);
        }
    }

    private boolean checkInput() {
        if(0==targetNodeID.getText().length()){
            ToastUtil.show(context,context.getResources().getString(R.string.not_input_target_nodeID));
            return false;
        }
        // The node ID must be exactly 16 characters, so 15 or 17 fail here. The secret may be 0 to
        // 8 characters, since an empty secret means no secret.
        if(16!=targetNodeID.getText().length()){
            ToastUtil.show(context,context.getResources().getString(R.string.target_nodeID_not_match));
            return false;
        }
        if(targetSecret.getText().length()>8){
            ToastUtil.show(context,context.getResources().getString(R.string.target_secret_not_match));
            return false;
        }
        return true;
    }

    public void openSessionEnd(){
        sendMessage(OPEN_SESSION_END);
    }

    private void sendMessage(int type){
        Message message = new Message();
        message.what = type;
        // Views are changed only in handleMessage, on the looper of the thread that created the
        // dialog, and not on the thread that delivers the scan result.
        myHandler.sendMessage(message);
    }

    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            doHandler(msg);
        }
    };

    private void doHandler(Message msg) {
        switch (msg.what){
            case LAN_SCAN_START:
                setProgress(true,context.getResources().getString(R.string.scanning));
                break;
            case LAN_SCAN_STOP:
                // The adapter is set here rather than in init so the spinner picks up the node IDs
                // the scan callback has just added.
                lanDeviceSpinner.setAdapter(lanDeviceAdapter);
                setProgress(false,null);
                break;
            case OPEN_SESSION_START:
                setProgress(true,context.getResources().getString(R.string.opening));
                break;
            case OPEN_SESSION_END:
                setProgress(false,null);
                break;
        }
    }

    private void setProgress(boolean isShow,String msg){
        if(isShow){
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }

    }

    public void setOpenSessionCallback(OpenSessionCallback callback){
        this.openSessionCallback=callback;
    }

    /**
     * Close only reports to the callback; the dialog is not dismissed here.
     */
    private void close(){
        if(null!=openSessionCallback){
            openSessionCallback.onClose();
        }
    }

    public interface OpenSessionCallback{
        void onSessionOpen(String nodeID,String secret);
        void onClose();
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
