/*
 * Lists the clients the UDP server is talking to as radio buttons and hands the one the user picks
 * to a registered callback. The constructor stores the current address and the client list.
 * onCreate then inflates the layout, finds the views, builds one button per client and finally
 * attaches the listeners. The chosen address lives in chooseSocketAddress: initView presets it to
 * the entry equal to the current address, and the checked-change listener replaces it when the
 * user taps another button. Confirm passes whatever it holds to the callback, so the callback must
 * be set before then to receive anything.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;

import java.net.SocketAddress;
import java.util.List;

public class UDPServerChooseClientDialog extends Dialog {

    private Context context;
    private SocketAddress socketAddress;
    /**
     * Held by reference from the caller; initView builds one button per entry, and
     * getSocketAddress searches it again when the user picks a button.
     */
    private List<SocketAddress> commList;
    /**
     * Address passed to the callback on confirm; it stays null if the list is empty, or if no
     * entry equals socketAddress and the user picks nothing.
     */
    private SocketAddress chooseSocketAddress;
    RadioGroup radioGroup;
    Button cancelBtn;
    Button confirmBtn;
    TextView emptyNoticeTextView;
    LinearLayout radioLayout;
    private UDPServerChooseClientCallback chooseClientCallback;

    public interface UDPServerChooseClientCallback{
        void onChooseResult(SocketAddress socketAddress);
    }

    public static UDPServerChooseClientDialog newInstance(Context context, SocketAddress socketAddress,
                                                       List<SocketAddress> commList){
        return new UDPServerChooseClientDialog(context, socketAddress, commList);
    }

    public UDPServerChooseClientDialog(Context context, SocketAddress socketAddress, List<SocketAddress> commList) {
        super(context);
        this.context = context;
        this.socketAddress = socketAddress;
        this.commList = commList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_client_layout);
        // Views are looked up first because initView fills them. Listeners are attached last, so
        // the preselection made in initView never reaches the checked-change listener.
        bindView();
        initView();
        setClickedListener();
    }

    private void bindView(){
        radioGroup = findViewById(R.id.radioGroup);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        emptyNoticeTextView = findViewById(R.id.emptyNoticeTextView);
        radioLayout = findViewById(R.id.radioLayout);
    }

    private void initView(){
        if(commList.isEmpty()){
            emptyNoticeTextView.setVisibility(View.VISIBLE);
            radioLayout.setVisibility(View.GONE);
            emptyNoticeTextView.setText(context.getResources().getString(R.string.current_not_comm_client));
        }else{
            emptyNoticeTextView.setVisibility(View.GONE);
            radioLayout.setVisibility(View.VISIBLE);
            for(SocketAddress socketAddress: commList){
                RadioButton item = new RadioButton(context);
                item.setTextColor(context.getResources().getColor(R.color.black));
                item.setText(SystemUtil.getHost(socketAddress));
                radioGroup.addView(item, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // socketAddress is compared with equals against every entry, so it must be
                // non-null whenever the list has entries. The listener is not attached yet, so the
                // preselected address is stored here directly rather than through it.
                if(this.socketAddress.equals(socketAddress)){
                    this.chooseSocketAddress = socketAddress;
                    item.setChecked(true);
                }
            }
        }
    }

    private void setClickedListener(){
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the id of the checked button. The buttons get no explicit id, so this
                // relies on RadioGroup giving added children their ids.
                RadioButton radioButton = findViewById(checkedId);
                // The button's text is its only link back to an address, so the choice is
                // recovered by searching commList for an entry with the same text.
                String address = radioButton.getText().toString();
                chooseSocketAddress = getSocketAddress(address);
                LogUtil.udpServerLog("选择客户端：" + address);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a registered callback the choice is dropped, but the dialog still
                // closes.
                if(chooseClientCallback != null){
                    chooseClientCallback.onChooseResult(chooseSocketAddress);
                }
                dismiss();
            }
        });
    }

    /**
     * Matches by "host:port" text, ignoring case, and returns the first hit, so two clients of one
     * host on different ports stay apart. Returns null if none matches.
     */
    private SocketAddress getSocketAddress(String address){
        for(SocketAddress socketAddress: commList){
            if(SystemUtil.getHost(socketAddress).equalsIgnoreCase(address)){
                return socketAddress;
            }
        }
        return null;
    }

    public void setChooseClientCallback(UDPServerChooseClientCallback chooseClientCallback){
        this.chooseClientCallback = chooseClientCallback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
