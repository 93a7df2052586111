/*
 * Lets the user choose how received data is handled on one connection channel: one of two display
 * modes, counting mode, or saving to a named text file. On creation it binds its views and checks
 * the radio button matching the channel's stored ShowConfigBean mode. The file-name row is shown,
 * prefilled with any stored name, only when the stored mode is save-to-file, the literal 3.
 * Listeners toggle that row and fill the name with a time stamp on refresh. On confirm the dialog
 * validates the name, passes mode, name and file name to ShowConfigCallback, and dismisses.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowConfigDialog extends Dialog {

    public static ShowConfigDialog newInstance(Context context, int channel) {
        return new ShowConfigDialog(context, channel);
    }

    // layout
    RadioButton showEndRadioBtn, showClearRadioBtn, saveFileRadioBtn, countingModeRadioBtn;
    EditText fileNameEdit;
    TextView refreshText;
    Button cancelBtn, confirmBtn;
    RelativeLayout fileNameRelativeLayout;

    private Context context;
    private ShowConfigCallback showConfigCallback;
    /**
     * One of the Global channel constants; it selects which connection's beans are read.
     */
    private int channel;

    ShowConfigDialog(Context context, int channel) {
        super(context);

        this.context = context;
        this.channel = channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_config_layout);

        bindView();

        showView();

        setClickedListener();
    }

    private void bindView() {
        showEndRadioBtn = findViewById(R.id.showEndRadioBtn);
        showClearRadioBtn = findViewById(R.id.showClearRadioBtn);
        saveFileRadioBtn = findViewById(R.id.saveFileRadioBtn);
        countingModeRadioBtn = findViewById(R.id.countingModeRadioBtn);
        fileNameEdit = findViewById(R.id.fileNameEdit);
        refreshText = findViewById(R.id.refreshText);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
        fileNameRelativeLayout = findViewById(R.id.fileNameRelativeLayout);
    }

    private void showView() {
        ShowConfigBean bean = getShowConfigBean();


        // Save-to-file is matched against the literal 3, the same value confirm reports for it.
        int model = bean.getModel();
        if(model == Global.SHOW_1000_END) {
            showEndRadioBtn.setChecked(true);
        }
        else if (model == Global.SHOW_1000_CLEAR) {
            showClearRadioBtn.setChecked(true);
        }
        else if (model == 3) {
            saveFileRadioBtn.setChecked(true);

            fileNameRelativeLayout.setVisibility(View.VISIBLE);

            // A null stored name leaves the edit box with its layout default.
            if(bean.getFileName() != null) {
                fileNameEdit.setText(bean.getFileName());
            }
        }
        else if(model == Global.COUNTING_MODE) {
            countingModeRadioBtn.setChecked(true);
        }
    }

    private void setClickedListener() {
        // radio button
        saveFileRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    fileNameRelativeLayout.setVisibility(View.VISIBLE);
                }
                else {
                    fileNameRelativeLayout.setVisibility(View.GONE);
                }
            }
        });

        // text
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces any typed name with a time-of-day stamp.
                fileNameEdit.setText(getRandomName());
            }
        });

        // button
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses without telling the callback anything.
                ShowConfigDialog.this.dismiss();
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
     * Builds a name from the current time of day in the default locale; 14:05:09.042 gives
     * "140509042". With no date part, the same time on different days yields the same name.
     */
    private String getRandomName() {
        long curDate = System.currentTimeMillis();
        Date date =new Date(curDate);
        SimpleDateFormat format = new SimpleDateFormat("HHmmssSSS");
        return format.format(date);
    }

    /**
     * Without a callback the dialog stays open. A failed check shows a toast and returns, keeping
     * the dialog open. A name "log1" becomes the file name "log1.txt".
     */
    private void confirm() {

        if (showConfigCallback == null) {
            return;
        }

        if(showEndRadioBtn.isChecked()) {
            showConfigCallback.onConfigResult(Global.SHOW_1000_END, null, null);
        }
        else if(showClearRadioBtn.isChecked()) {
            showConfigCallback.onConfigResult(Global.SHOW_1000_CLEAR, null, null);
        }
        else if(countingModeRadioBtn.isChecked()) {
            showConfigCallback.onConfigResult(Global.COUNTING_MODE, null, null);
        }
        else if(saveFileRadioBtn.isChecked()) {
            if(fileNameEdit.getText().length() == 0) {
                ToastUtil.show(context, context.getResources().getString(R.string.save_file_name_not_input));
                return;
            }

            String saveName = fileNameEdit.getText().toString();
            String fileName = String.format("%s.txt", saveName);

            // 判断接收保存文件路径和发送文件路径是否一致，如果一致，不进行接收发送操作
            SendConfigBean bean = getSendConfigBean();
            // The comparison is skipped when no send path is stored and otherwise ignores case, so
            // "LOG1.TXT" in the send path blocks the name "log1".
            if(bean.getPath() != null) {
                String saveFile = String.format("/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Record/%s", fileName);
                if(bean.getPath().equalsIgnoreCase(saveFile)) {
                    ToastUtil.show(context, context.getResources().getString(R.string.file_cannot_be_operated_simultaneously));
                    return;
                }
            }


            // Save mode is the only mode that passes a name: the bare name typed by the user and
            // the same name with ".txt" added.
            showConfigCallback.onConfigResult(3, saveName, fileName);
        }

        // Also reached when no radio button is checked, in which case the dialog closes without a
        // callback.
        ShowConfigDialog.this.dismiss();
    }


    /**
     * Returns null when the channel matches no branch; the mapping is the same one
     * getSendConfigBean uses.
     */
    private ShowConfigBean getShowConfigBean() {
        ShowConfigBean bean = null;

        if(channel == Global.TCP_CLIENT_CHANNEL) {
            bean = CurrentOperator.getTcpClientBean().getShowConfigBean();
        }
        else if(channel == Global.TCP_SERVER_CHANNEL) {
            bean = CurrentOperator.getTcpServerBean().getShowConfigBean();
        }
        else if(channel == Global.UDP_CLIENT_CHANNEL) {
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
     * Registers the ShowConfigCallback; despite the method name, no separate receive callback
     * exists.
     */
    public void setReceiveConfigCallback(ShowConfigCallback showConfigCallback) {
        this.showConfigCallback = showConfigCallback;
    }

    public interface ShowConfigCallback {
        // mode: 1：末尾刷新、2：清空内容、3：保存在文件中、4：计数模式
        void onConfigResult(int mode, String saveName, String fileFullName);
    }
    /**
     * Only delegates to Dialog.dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
