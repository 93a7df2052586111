/*
 * Lets the user pick one of the connected clients, each shown by its host text, and passes the
 * choice to a callback when Confirm is pressed. The client list and the channel to preselect come
 * in through the constructor; onCreate builds one radio button per client and checks the one equal
 * to that channel. A change of selection is mapped from the button's text back to a channel, and
 * Cancel closes the dialog without calling the callback.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;

import java.nio.channels.SocketChannel;
import java.util.List;

public class TCPServerChooseClientDialog extends Dialog {

    RadioGroup radioGroup;
    Button cancelBtn;
    Button confirmBtn;
    TextView emptyNoticeTextView;
    LinearLayout radioLayout;

    private Context context;

    /**
     * socketChannel is the client checked when the dialog opens; chooseChannel is what Confirm
     * reports, and it starts null until a match or a selection sets it.
     */
    private SocketChannel socketChannel;
    private SocketChannel chooseChannel;
    private List<SocketChannel> acceptClientList;

    private TCPServerChooseClientCallback chooseClientCallback;

    public static TCPServerChooseClientDialog newInstance(Context context, SocketChannel socketChannel,
                                                          List<SocketChannel> acceptClientList) {
        return new TCPServerChooseClientDialog(context, socketChannel, acceptClientList);
    }

    public TCPServerChooseClientDialog(@NonNull Context context, SocketChannel socketChannel,
                                       List<SocketChannel> acceptClientList) {
        super(context);
        this.context = context;
        this.socketChannel = socketChannel;
        this.acceptClientList = acceptClientList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.choose_client_layout);
        bindView();
        initView();
        setClickedListener();
    }

    private void bindView() {
        radioGroup = findViewById(R.id.radioGroup);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        emptyNoticeTextView = findViewById(R.id.emptyNoticeTextView);
        radioLayout = findViewById(R.id.radioLayout);
    }

    private void initView() {
        // An empty list shows the notice and hides the radio area, so Confirm then reports null.
        if (acceptClientList.isEmpty()) {
            emptyNoticeTextView.setVisibility(View.VISIBLE);
            radioLayout.setVisibility(View.GONE);
            emptyNoticeTextView.setText(context.getResources().getString(R.string.no_client_accept_notice));
        } else {
            emptyNoticeTextView.setVisibility(View.GONE);
            radioLayout.setVisibility(View.VISIBLE);
            RadioButton radioButton;
            // The loop variable hides the field, hence this.socketChannel below; that field must
            // not be null when the list is non-empty, since equals is called on it.
            for (SocketChannel socketChannel : acceptClientList) {
                radioButton = new RadioButton(context);
                radioButton.setTextColor(context.getResources().getColor(R.color.black));
                radioButton.setText(SystemUtil.getHost(socketChannel));
                radioGroup.addView(radioButton, RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                if (this.socketChannel.equals(socketChannel)) {
                    // Set here directly because the change listener is attached later in
                    // setClickedListener, so this setChecked does not reach it.
                    chooseChannel = socketChannel;
                    radioButton.setChecked(true);
                }
            }
        }
    }

    private void setClickedListener() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The checked button's text is matched back to a channel; when two clients show
                // the same host text, the first one in list order is chosen.
                RadioButton radioButton = findViewById(checkedId);
                String chooseClient = radioButton.getText().toString();
                chooseChannel = getSocketChannel(chooseClient);
                LogUtil.tcpServerLog("选择客户端：" + chooseClient);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm passes chooseChannel even when it is null and closes the dialog whether
                // or not a callback is set.
                if (null != chooseClientCallback)
                    chooseClientCallback.onChooseResult(chooseChannel);

                dismiss();
            }
        });
    }

    private SocketChannel getSocketChannel(String client) {
        // Compares each client's host text with client ignoring case, in list order, and returns
        // the first match, or null when none matches.
        for (SocketChannel socketChannel : acceptClientList) {
            if (SystemUtil.getHost(socketChannel).equalsIgnoreCase(client)) {
                return socketChannel;
            }
        }

        return null;
    }

    public void setChooseClientCallback(TCPServerChooseClientCallback chooseClientCallback) {
        this.chooseClientCallback = chooseClientCallback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Receives the chosen channel, or null when nothing was chosen.
     */
    public interface TCPServerChooseClientCallback {
        void onChooseResult(SocketChannel socketChannel);
    }
}
