/*
 * Shows a four-way format choice for one direction of one channel, with the current value
 * preselected from that channel's bean in CurrentOperator. onCreate must set the layout before
 * binding views. It then fills the title and checked button from model and channel, and only then
 * wires the buttons. The result leaves only through a callback that the owner sets before the user
 * taps confirm. The owner applies it to the bean, since this dialog never writes it.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

/**
 * Picks the receive (model 0) or send (model 1) format of a channel: HEX, UTF-8, GBK or ASCII.
 * It only reads the channel's bean and reports the choice through FormatConfigCallback.
 */
public class FormatConfigDialog extends Dialog {

    /**
     * Model and channel are fixed at creation and read in onCreate, so the bean is read when the
     * dialog is shown, not when it is built.
     */
    public static FormatConfigDialog newInstance(Context context, int model, int channel) {
        return new FormatConfigDialog(context, model, channel);
    }

    // layout
    TextView formatTitleText;
    RadioButton hexRadioBtn, utfRadioBtn, gbkRadioBtn, asciiRadioBtn;
    Button cancelBtn, confirmBtn;

    private FormatConfigCallback formatConfigCallback;
    private int model; // 0：接收格式，1：发送格式
    private int channel; // 当前处在哪个通道

    /**
     * Only stores the arguments, because no view exists until onCreate has called setContentView.
     */
    FormatConfigDialog(Context context, int model, int channel) {
        super(context);

        this.model = model;
        this.channel = channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindView, since findViewById finds nothing until the layout is set.
        setContentView(R.layout.format_config_layout);

        bindView();

        // Needs bound views, and it reads the bean at show time, so a format changed since the
        // last show is what appears checked.
        showView();

        setClickedListener();
    }

    private void bindView() {
        formatTitleText = findViewById(R.id.formatTitleText);
        hexRadioBtn = findViewById(R.id.hexRadioBtn);
        utfRadioBtn = findViewById(R.id.utfRadioBtn);
        gbkRadioBtn = findViewById(R.id.gbkRadioBtn);
        asciiRadioBtn = findViewById(R.id.asciiRadioBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void showView() {
        // Any model other than 0 gets the send title, matching getCurrentFormat, which reads the
        // send format for any model but 0.
        if (model == 0) {
            formatTitleText.setText(R.string.format_config_receive_title);
        } else {
            formatTitleText.setText(R.string.format_config_send_title);
        }

        // Any other format leaves every radio button unchecked.
        int format = getCurrentFormat();
        if (format == Global.HEX) {
            hexRadioBtn.setChecked(true);
        } else if (format == Global.UTF) {
            utfRadioBtn.setChecked(true);
        } else if (format == Global.GBK) {
            gbkRadioBtn.setChecked(true);
        } else if (format == Global.ASCII) {
            asciiRadioBtn.setChecked(true);
        }
    }

    private void setClickedListener() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends nothing to the callback.
                FormatConfigDialog.this.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    private void confirm() {
        // Minus one marks no selection. If more than one button were checked, the first in HEX,
        // UTF, GBK, ASCII order would win.
        int format = -1;
        if (hexRadioBtn.isChecked()) {
            format = Global.HEX;
        } else if (utfRadioBtn.isChecked()) {
            format = Global.UTF;
        } else if (gbkRadioBtn.isChecked()) {
            format = Global.GBK;
        } else if (asciiRadioBtn.isChecked()) {
            format = Global.ASCII;
        }

        // With nothing checked the dialog closes without a callback.
        if (format != -1 && formatConfigCallback != null) {
            formatConfigCallback.onFormatResult(model, format);
        }

        FormatConfigDialog.this.dismiss();
    }

    /**
     * The format the channel's current bean holds for this model; channel must be 0 to 5.
     */
    private int getCurrentFormat() {
        int format = -1;

        // An unknown channel leaves minus one, which matches no format, so showView checks no
        // button and confirm still needs a choice.
        if (channel == Global.TCP_CLIENT_CHANNEL) {
            format = model == 0 ? CurrentOperator.getTcpClientBean().getReceiveFormat() : CurrentOperator.getTcpClientBean().getSendFormat();
        }
        else if (channel == Global.TCP_SERVER_CHANNEL) {
            format = model == 0 ? CurrentOperator.getTcpServerBean().getReceiveFormat() : CurrentOperator.getTcpServerBean().getSendFormat();
        }
        else if (channel == Global.UDP_CLIENT_CHANNEL) {
            format = model == 0 ? CurrentOperator.getUdpClientBean().getReceiveFormat() : CurrentOperator.getUdpClientBean().getSendFormat();
        }
        else if (channel == Global.UDP_SERVER_CHANNEL) {
            format = model == 0 ? CurrentOperator.getUdpServerBean().getReceiveFormat() : CurrentOperator.getUdpServerBean().getSendFormat();
        }
        else if (channel == Global.UDP_MULTICAST_CHANNEL) {
            format = model == 0 ? CurrentOperator.getUDPMulticastBean().getReceiveFormat() : CurrentOperator.getUDPMulticastBean().getSendFormat();
        }
        else if (channel == Global.IoCHub_CLIENT_CHANNEL) {
            format = model == 0 ? CurrentOperator.getSessionBean().getReceiveFormat() : CurrentOperator.getSessionBean().getSendFormat();
        }

        return format;
    }

    /**
     * Without a callback, confirm only closes the dialog.
     */
    public void setFormatConfigCallback(FormatConfigCallback formatConfigCallback) {
        this.formatConfigCallback = formatConfigCallback;
    }

    /**
     * Invoked on the main thread from the confirm click, before the dialog is dismissed.
     */
    public interface FormatConfigCallback {
        // model: 0：接收格式、1：发送格式；format: Global.HEX、UTF、GBK、ASCII
        void onFormatResult(int model, int format);
    }
}
