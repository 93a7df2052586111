/*
 * Lets the user choose how data is sent on one connection channel: once, repeatedly at an interval
 * typed into an edit box, or from a chosen file. On creation it binds its views, checks the radio
 * button matching the channel's stored SendConfigBean, and reveals the interval or file row for
 * that mode; its listeners then show and hide those rows as the selection changes. The file itself
 * is picked elsewhere: the dialog asks the callback through onChooseFile and receives the path
 * back through setChooseFile. Confirm validates the selected mode, reports it to the callback and
 * closes.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

public class SendConfigDialog extends Dialog {

    public static SendConfigDialog newInstance(Context context, int channel) {
        return new SendConfigDialog(context, channel);
    }

    // layout
    RadioButton sendSingleRadioBtn, sendIntervalRadioBtn, sendFileRadioBtn;
    EditText sendIntervalEditText;
    TextView chooseFileText, chooseFilePathText;
    Button cancelBtn, confirmBtn;
    RelativeLayout sendIntervalRelativeLayout;
    LinearLayout chooseFileLinearLayout;

    private Context context;
    private SendConfigCallback sendConfigCallback;
    /**
     * Path set by setChooseFile; null means no file is chosen. showView only displays the stored
     * path and never fills this field, so file mode cannot be confirmed until a file is chosen
     * again. close resets it to null.
     */
    private String chooseFile;
    private int channel; // 当前处在哪个通道

    SendConfigDialog(Context context, int channel) {
        super(context);

        this.context = context;
        this.channel = channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_config_layout);

        bindView();

        showView();

        setClickedListener();
    }

    private void bindView() {
        sendSingleRadioBtn = findViewById(R.id.sendSingleRadioBtn);
        sendIntervalRadioBtn = findViewById(R.id.sendIntervalRadioBtn);
        sendFileRadioBtn = findViewById(R.id.sendFileRadioBtn);
        sendIntervalEditText = findViewById(R.id.sendIntervalEditText);
        chooseFileText = findViewById(R.id.chooseFileText);
        chooseFilePathText = findViewById(R.id.chooseFilePathText);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        sendIntervalRelativeLayout = findViewById(R.id.sendIntervalRelativeLayout);
        chooseFileLinearLayout = findViewById(R.id.chooseFileLinearLayout);
    }

    private void showView() {
        // 获取数据
        SendConfigBean bean = getSendConfigBean();

        if(bean.getModel() == Global.SEND_SINGLE) {
            sendSingleRadioBtn.setChecked(true);
        }
        else if(bean.getModel() == Global.SEND_INTERVAL) {
            sendIntervalRadioBtn.setChecked(true);

            // Prefills the box with the stored interval as a decimal integer, so a stored 500
            // appears as "500".
            sendIntervalEditText.setText(String.format("%d", bean.getInterval()));
            sendIntervalRelativeLayout.setVisibility(View.VISIBLE);
        }
        else if(bean.getModel() == 2) {
            sendFileRadioBtn.setChecked(true);

            chooseFilePathText.setText(bean.getPath());
            chooseFileLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setClickedListener() {
        // radio button
        sendIntervalRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    SendConfigBean bean = getSendConfigBean();

                    sendIntervalEditText.setText(String.format("%d", bean.getInterval()));
                    sendIntervalRelativeLayout.setVisibility(View.VISIBLE);
                }
                else {
                    sendIntervalRelativeLayout.setVisibility(View.GONE);
                }
            }
        });

        // Only the interval and file options have extra rows to toggle, so single send needs no
        // listener.
        sendFileRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chooseFileLinearLayout.setVisibility(View.VISIBLE);
                }
                else {
                    chooseFileLinearLayout.setVisibility(View.GONE);
                }
            }
        });

        // text
        chooseFileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File picking is left wholly to the callback; without one the tap does nothing.
                if(sendConfigCallback != null) {
                    sendConfigCallback.onChooseFile();
                }
            }
        });

        // button
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * Without a callback the dialog stays open. Each validation failure shows a toast and returns,
     * keeping the dialog open for correction. If no radio button is checked, nothing is sent and
     * the dialog still closes.
     */
    private void confirm() {
        if(sendConfigCallback == null) {
            return;
        }

        if(sendSingleRadioBtn.isChecked()) {
            sendConfigCallback.onSingleSend();
        }
        else if (sendIntervalRadioBtn.isChecked()) {
            // An empty box gets its own message before parsing is tried.
            if(sendIntervalEditText.getText().length() == 0) {
                ToastUtil.show(context, context.getResources().getString(R.string.send_interval_empty));
                return;
            }

            int interval;
            try {
                interval = Integer.parseInt(sendIntervalEditText.getText().toString());
            } catch (NumberFormatException e) {
                // out of int range or not a number: treated as an invalid interval
                interval = 0;
            }

            // Zero and negative values are rejected along with unparsable text: "-5" and "0" both
            // show the interval error, while "1000" reaches onIntervalSend(1000).
            if(interval <= 0) {
                ToastUtil.show(context, context.getResources().getString(R.string.send_interval_error));
                return;
            }

            sendConfigCallback.onIntervalSend(interval);
        }
        else if (sendFileRadioBtn.isChecked()) {
            // No file has been chosen since the dialog was opened, or since the last close.
            if(chooseFile == null) {
                ToastUtil.show(context, context.getResources().getString(R.string.not_choose_send_file));
                return;
            }

            ShowConfigBean showBean = getShowConfigBean();
            // 判断接收保存文件路径和发送文件路径是否一致，如果一致，不进行接收发送操作
            if(showBean.getCompareFileName() != null) {
                String saveFile = String.format("/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Record/%s", showBean.getCompareFileName());
                // The comparison ignores case, so a receive file name "a.txt" blocks a chosen path
                // ending in "Record/A.TXT".
                if(saveFile.equalsIgnoreCase(chooseFile)) {
                    ToastUtil.show(context, context.getResources().getString(R.string.file_cannot_be_operated_simultaneously));
                    return;
                }
            }

            sendConfigCallback.onFileSend(chooseFile);
        }

        close();
    }

    /**
     * Uses the same channel mapping as getSendConfigBean and returns null when the channel matches
     * no branch.
     */
    private ShowConfigBean getShowConfigBean() {
        ShowConfigBean bean = null;

        if(channel == Global.TCP_CLIENT_CHANNEL) {
            bean = CurrentOperator.getTcpClientBean().getShowConfigBean();
        }
        else if (channel == Global.TCP_SERVER_CHANNEL) {
            bean = CurrentOperator.getTcpServerBean().getShowConfigBean();
        }
        else if (channel == Global.UDP_CLIENT_CHANNEL) {
            bean = CurrentOperator.getUdpClientBean().getShowConfigBean();
        }
        else if (channel == Global.UDP_SERVER_CHANNEL) {
            bean = CurrentOperator.getUdpServerBean().getShowConfigBean();
        }
        else if (channel == Global.UDP_MULTICAST_CHANNEL) {
            bean = CurrentOperator.getUDPMulticastBean().getShowConfigBean();
        }
        else if (channel == Global.IoCHub_CLIENT_CHANNEL) {
            bean = CurrentOperator.getSessionBean().getShowConfigBean();
        }

        return bean;
    }

    private SendConfigBean getSendConfigBean() {
        SendConfigBean bean = null;

        if(channel == Global.TCP_CLIENT_CHANNEL) {
            bean = CurrentOperator.getTcpClientBean().getSendConfigBean();
        }
        else if (channel == Global.TCP_SERVER_CHANNEL) {
            bean = CurrentOperator.getTcpServerBean().getSendConfigBean();
        }
        else if (channel == Global.UDP_CLIENT_CHANNEL) {
            bean = CurrentOperator.getUdpClientBean().getSendConfigBean();
        }
        else if (channel == Global.UDP_SERVER_CHANNEL) {
            bean = CurrentOperator.getUdpServerBean().getSendConfigBean();
        }
        else if (channel == Global.UDP_MULTICAST_CHANNEL) {
            bean = CurrentOperator.getUDPMulticastBean().getSendConfigBean();
        }
        else if (channel == Global.IoCHub_CLIENT_CHANNEL) {
            bean = CurrentOperator.getSessionBean().getSendConfigBean();
        }

        return bean;
    }

    /**
     * A null path clears the selection but leaves the previously shown path text in place.
     */
    public void setChooseFile(String filePath) {
        this.chooseFile = filePath;

        if(chooseFile != null) {
            chooseFilePathText.setText(filePath);
        }

    }

    public void setSendConfigCallback(SendConfigCallback sendConfigCallback) {
        this.sendConfigCallback = sendConfigCallback;
    }

    /**
     * Both cancel and a successful confirm go through here, so onClose fires either way. The
     * chosen file is then forgotten before the dialog dismisses.
     */
    private void close() {
        if (sendConfigCallback != null) {
            sendConfigCallback.onClose();
        }

        chooseFile = null;

        this.dismiss();
    }

    /**
     * Exactly one send method fires per successful confirm, always before onClose. onChooseFile
     * expects the caller to answer with setChooseFile.
     */
    public interface SendConfigCallback {
        void onSingleSend();
        void onIntervalSend(int interval);
        void onFileSend(String file);
        void onChooseFile();
        void onClose();
    }
}
