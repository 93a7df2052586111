/*
 * Dialog that shows the current IoCHub engine settings and builds a new InitConfig from the user's
 * edits. onCreate inflates the layout, binds the widgets, fills them from
 * IoCHubManager.getConfig() and wires the two buttons. If reading the config throws
 * IoCHubException, the dialog dismisses itself during creation. Confirm rejects any empty numeric
 * field, parses the six numbers, builds an InitConfig, hands it to the registered
 * ConfigParameterCallback and closes the dialog; Cancel only closes it. The callback has to be
 * registered before Confirm is pressed, or the built config is not delivered.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.zenmerel.iochublibrary.config.InitConfig;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import java.util.Locale;

/**
 * 启动海贝网络引擎的时候有一些配置的属性
 */
public class ConfigParameterDialog extends Dialog {

    CheckBox dataLzo, deviceBond, TLS, DTLS;
    CheckBox clearAll;
    Button confirmBtn, cancelBtn;
    EditText maxConnSize, operatorTime, singleDataSize, socketWndSize;
    EditText sendBufferSize, receiveBufferSize, socketWndTimeout;

    private boolean isClear;
    private Context context;

    /**
     * The constructor is package-private, so code in other packages creates the dialog through
     * this factory.
     */
    public static ConfigParameterDialog newInstance(boolean isClear, Context context){
        return new ConfigParameterDialog(isClear, context);
    }

    ConfigParameterDialog(boolean isClear, Context context) {
        super(context);
        this.context = context;
        this.isClear = isClear;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before bindView: findViewById searches this inflated layout, and without it
        // every field would be null.
        setContentView(R.layout.config_parameter_layout);

        // bindView has to come first, because both showView and the listener setup dereference the
        // bound fields.
        bindView();
        showView();
        setClickedListener();
    }

    private void bindView() {
        dataLzo = findViewById(R.id.dataLzo);
        deviceBond = findViewById(R.id.deviceBond);
        TLS = findViewById(R.id.TLS);
        DTLS = findViewById(R.id.DTLS);
        clearAll = findViewById(R.id.clearAll);
        maxConnSize = findViewById(R.id.maxConnSize);
        operatorTime = findViewById(R.id.operatorTime);
        singleDataSize = findViewById(R.id.singleDataSize);
        socketWndSize = findViewById(R.id.socketWndSize);
        sendBufferSize = findViewById(R.id.sendBufferSize);
        receiveBufferSize = findViewById(R.id.receiveBufferSize);
        socketWndTimeout = findViewById(R.id.socketWndTimeout);
        cancelBtn = findViewById(R.id.cancelBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    private void showView() {
        InitConfig initConfig = null;
        try {
            // The returned config is only read here to fill the fields; confirm builds a fresh
            // InitConfig rather than changing it.
            initConfig = IoCHubManager.getConfig();
        } catch (IoCHubException e) {
            dismiss();
            // The return stops the null initConfig from being dereferenced after the dialog has
            // dismissed itself.
            return;
        }

        dataLzo.setChecked(initConfig.isSupportCompress());
        deviceBond.setChecked(initConfig.isOpenDeviceLock());
        // %d without the grouping flag prints, for example, 65536 with no separators, so confirm
        // can parse the same text back with Integer.parseInt.
        maxConnSize.setText(String.format(Locale.getDefault(), "%d", initConfig.getMaxConnSize()));
        socketWndSize.setText(String.format(Locale.getDefault(), "%d", initConfig.getSocketWndSize()));
        singleDataSize.setText(String.format(Locale.getDefault(), "%d", initConfig.getSendSizePerPackage()));
        sendBufferSize.setText(String.format(Locale.getDefault(), "%d", initConfig.getSendBufferSize()));
        receiveBufferSize.setText(String.format(Locale.getDefault(), "%d", initConfig.getReceiveBufferSize()));
        socketWndTimeout.setText(String.format(Locale.getDefault(), "%d", initConfig.getSocketWndTimeout()));
    }

    private void setClickedListener() {
        // Cancel closes the dialog without building a config or calling the callback.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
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
        // checkEmpty has already shown a toast for the first empty field, so confirm just stops
        // here and the dialog stays open.
        if(!checkEmpty()){
            return;
        }
        InitConfig.Builder builder = new InitConfig.Builder();

        // checkEmpty only tests for empty text. A value like " 5", or 3000000000 (above
        // 2147483647), is not an int: it is refused with a toast and the dialog stays open.
        InitConfig initConfig;
        try {
            // The fields are parsed in order, and the first one that is not an int stops the whole
            // build, so no partial config reaches the callback.
            initConfig = builder.supportCompress(dataLzo.isChecked())
                    .openDeviceLock(deviceBond.isChecked())
                    .maxConnSize(Integer.parseInt(maxConnSize.getText().toString()))
                    .socketWndSize(Integer.parseInt(socketWndSize.getText().toString()))
                    .sendSizePerPackage(Integer.parseInt(singleDataSize.getText().toString()))
                    .sendBufferSize(Integer.parseInt(sendBufferSize.getText().toString()))
                    .receiveBufferSize(Integer.parseInt(receiveBufferSize.getText().toString()))
                    .socketWndTimeout(Integer.parseInt(socketWndTimeout.getText().toString()))
                    .build();
        } catch (NumberFormatException e) {
            ToastUtil.show(context, context.getResources().getString(R.string.config_parameter_not_int));
            return;
        }

        // With no callback set, the built config is dropped, yet the dialog still closes.
        if (null != configParameterCallback) {
            configParameterCallback.onConfig(initConfig);
        }
        dismiss();
    }

    /**
     * Checks the same six fields that confirm parses, in the same order, and reports only the
     * first empty one. For example, if both maxConnSize and socketWndTimeout are empty, only the
     * maxConnSize message is shown.
     */
    private boolean checkEmpty() {
        if (maxConnSize.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.open_session_max_empty));
            return false;
        } if(socketWndSize.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.send_window_size_empty));
            return false;
        } if(singleDataSize.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.single_data_size_empty));
            return false;
        } if(sendBufferSize.getText().length() == 0){
            ToastUtil.show(context, context.getResources().getString(R.string.send_buffer_size_empty));
            return false;
        } if(receiveBufferSize.getText().length() == 0){
            ToastUtil.show(context, context.getResources().getString(R.string.receive_buffer_size_empty));
            return false;
        } if(socketWndTimeout.getText().length() == 0){
            ToastUtil.show(context, context.getResources().getString(R.string.socket_window_timeout_empty));
            return false;
        }
        return true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Null until setConfigParameterCallback runs; confirm checks for null before calling it.
     */
    private ConfigParameterCallback configParameterCallback;

    public void setConfigParameterCallback(ConfigParameterCallback configParameterCallback) {
        this.configParameterCallback = configParameterCallback;
    }

    /**
     * Receives the config only after every field has passed both the empty check and int parsing.
     */
    public interface ConfigParameterCallback {
        void onConfig(InitConfig initConfig);
    }
}
