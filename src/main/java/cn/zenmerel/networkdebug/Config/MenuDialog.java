/*
 * Shows a full-width bottom sheet for the connection channel given at construction, with buttons
 * to cancel, toggle the debug mode, export the log and share the log. onCreate inflates the
 * layout, then binds the buttons, styles the window, labels the toggle from the channel's stored
 * debug mode, and finally attaches listeners; each step needs the views found by the one before.
 * Each action button reports through the optional MenuDialogCallback and then dismisses. The
 * dialog only reads the stored mode and hands the new mode to the callback.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

public class MenuDialog  extends Dialog {

    public static MenuDialog newInstance(Context context, int channel) {
        return new MenuDialog(context, channel);
    }

    // layout
    Button cancel, debugModel, logExport, logShare;

    private Context context;
    private MenuDialogCallback menuDialogCallback;
    /**
     * One of the Global channel constants; it picks which connection bean getModel reads the debug
     * mode from.
     */
    private int channel;

    public MenuDialog(Context context, int channel) {
        super(context);
        this.context = context;
        this.channel = channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_dialog_layout);

        // initialize layout data
        bindView();
        initView();
        setView();
        setBtnClickedListener();
    }

    private void bindView() {
        cancel = findViewById(R.id.cancel);
        debugModel = findViewById(R.id.debugModel);
        logExport = findViewById(R.id.logExport);
        logShare = findViewById(R.id.logShare);
    }

    private void initView() {

        // Window settings must be applied after setContentView. Zero decor padding plus
        // MATCH_PARENT width lets the sheet span the screen edge to edge at the bottom.
        Window dialogWindow = getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.windowAnimations = R.style.bottom_dialog_style;
        lp.gravity = Gravity.BOTTOM; // 底部居中
        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawableResource(R.color.white);

    }

    private void setView() {
        // Only 0 and 1 relabel the toggle; any other stored value leaves the button with the text
        // from the layout.
        int debugModel = getModel();

        if(debugModel == 0) {
            this.debugModel.setText(context.getResources().getString(R.string.model_listen));
        }
        else if (debugModel == 1) {
            this.debugModel.setText(context.getResources().getString(R.string.model_debug));
        }
    }

    private void setBtnClickedListener() {
        // 取消
        this.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuDialog.this.dismiss();
            }
        });

        // 切换模式
        this.debugModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new mode is decided from the current label, not from the stored bean: the
                // listen label gives 1 and switches the label to debug, while any other label
                // gives 0 and switches it to listen.
                int debugModel = 0;
                if(!MenuDialog.this.debugModel.getText().equals(context.getResources().getString(R.string.model_debug))
                        && MenuDialog.this.debugModel.getText().equals(context.getResources().getString(R.string.model_listen))) {
                    debugModel = 1;
                }

                // The callback is optional; without it the label still flips but nothing receives
                // the new mode.
                if (menuDialogCallback != null) {
                    menuDialogCallback.onDebugModel(debugModel);
                }

                if(debugModel == 0) {
                    MenuDialog.this.debugModel.setText(context.getResources().getString(R.string.model_listen));
                }
                else if (debugModel == 1) {
                    MenuDialog.this.debugModel.setText(context.getResources().getString(R.string.model_debug));
                }

                MenuDialog.this.dismiss();
            }
        });

        // 日志导出
        this.logExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialogCallback != null) {
                    menuDialogCallback.onExportLog();
                }

                MenuDialog.this.dismiss();
            }
        });

        // 日志分享
        this.logShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuDialogCallback != null) {
                    menuDialogCallback.onShareLog();
                }

                MenuDialog.this.dismiss();
            }
        });
    }

    /**
     * Maps the channel to its current bean in CurrentOperator; a channel matching none of the six
     * branches yields 0.
     */
    private int getModel() {
        int model = 0;
        if(this.channel == Global.TCP_CLIENT_CHANNEL) {
            model = CurrentOperator.getTcpClientBean().getDebugModelBean().getDebugModel();
        }
        else if (this.channel == Global.TCP_SERVER_CHANNEL) {
            model = CurrentOperator.getTcpServerBean().getDebugModelBean().getDebugModel();
        }
        else if (this.channel == Global.UDP_CLIENT_CHANNEL) {
            model = CurrentOperator.getUdpClientBean().getDebugModelBean().getDebugModel();
        }
        else  if (this.channel == Global.UDP_SERVER_CHANNEL) {
            model = CurrentOperator.getUdpServerBean().getDebugModelBean().getDebugModel();
        }
        else if (this.channel == Global.IoCHub_CLIENT_CHANNEL) {
            model = CurrentOperator.getSessionBean().getDebugModelBean().getDebugModel();
        }
        else if (this.channel == Global.UDP_MULTICAST_CHANNEL) {
            model = CurrentOperator.getUDPMulticastBean().getDebugModelBean().getDebugModel();
        }

        return model;
    }

    public void setMenuDialogCallback(MenuDialogCallback menuDialogCallback) {
        this.menuDialogCallback = menuDialogCallback;
    }

    /**
     * onDebugModel receives only 0 or 1 from the toggle. Every callback runs before the dialog
     * dismisses itself.
     */
    public interface MenuDialogCallback {
        void onDebugModel(int debugModel);
        void onExportLog();
        void onShareLog();
    }


    /**
     * Only delegates to Dialog.dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
