/*
 * Shows IoCHub gateway and session state for one screen and turns taps into callback requests. It
 * never starts, stops or opens anything itself. Two flags hold all state: isStartIoCHub from the
 * owner and isOpenSession from whether CurrentOperator holds a session. updateState maps them to
 * the state text and to which buttons are enabled. Results come back through sendMessage to a
 * main-looper Handler, where doHandler changes the flags and repaints. The owner must keep its
 * reference while the dialog is shown, and it learns of the close through onClose.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.IoCHub.IoCHubManager;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

/**
 * The IoCHub gateway panel of a channel screen. The buttons only ask the owner through
 * IoCHubGatewayCallback; the owner reports back through startIoCHubResult, stopIoCHubEnd,
 * openSessionResult and sessionCloseEnd, which may be called from any thread.
 */
public class IoCHubGatewayDialog extends Dialog {

    /**
     * The gateway state is whatever the owner passes; the dialog does not ask IoCHubManager for
     * it.
     */
    public static IoCHubGatewayDialog newInstance(boolean isStartIoCHub, Context context) {
        return new IoCHubGatewayDialog(isStartIoCHub, context);
    }

    // layout
    TextView iocHubStateText, localNodeIDText, copyLocalNodeIDText;
    EditText targetNodeIDEdit, verifyCodeEdit;
    Button startIoCHubBtn, stopIoCHubBtn, openSessionBtn, closeSessionBtn, closeBtn;

    private Context context;
    private IoCHubGatewayCallback ioCHubGatewayCallback;
    private boolean isStartIoCHub; // 网关是否已启动
    private boolean isOpenSession; // 会话是否已打开
    /**
     * Message what codes for myHandler; only START_RESULT and OPEN_SESSION_RESULT read arg1.
     */
    private final int START_RESULT = 0;
    private final int STOP_END = 1;
    private final int OPEN_SESSION_RESULT = 2;
    private final int SESSION_CLOSE_END = 3;

    IoCHubGatewayDialog(boolean isStartIoCHub, Context context) {
        super(context);

        this.context = context;
        this.isStartIoCHub = isStartIoCHub;
        // Read once at construction; after that, session changes reach the dialog only through
        // openSessionResult and sessionCloseEnd.
        this.isOpenSession = CurrentOperator.getSessionBean() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iochub_gateway_layout);

        bindView();

        showView();

        setClickedListener();
    }

    private void bindView() {
        iocHubStateText = findViewById(R.id.iocHubStateText);
        localNodeIDText = findViewById(R.id.localNodeIDText);
        copyLocalNodeIDText = findViewById(R.id.copyLocalNodeIDText);
        targetNodeIDEdit = findViewById(R.id.targetNodeIDEdit);
        verifyCodeEdit = findViewById(R.id.verifyCodeEdit);
        startIoCHubBtn = findViewById(R.id.startIoCHubBtn);
        stopIoCHubBtn = findViewById(R.id.stopIoCHubBtn);
        openSessionBtn = findViewById(R.id.openSessionBtn);
        closeSessionBtn = findViewById(R.id.closeSessionBtn);
        closeBtn = findViewById(R.id.closeBtn);
    }

    private void showView() {
        showLocalID();
        updateState();
    }

    /**
     * The local node ID is empty until the gateway has started once.
     */
    private void showLocalID() {
        String localID = IoCHubManager.getLocalID();
        localNodeIDText.setText(localID == null ? "" : localID);
    }

    private void updateState() {
        // An open session takes precedence in the text, so the gateway-started text shows only
        // when no session is held.
        if (isOpenSession) {
            iocHubStateText.setText(R.string.iochub_gateway_session_open);
        } else if (isStartIoCHub) {
            iocHubStateText.setText(R.string.iochub_gateway_start);
        } else {
            iocHubStateText.setText(R.string.iochub_gateway_stop);
        }

        // Start and stop are opposites. Open session needs a started gateway. Close session
        // follows isOpenSession alone, so it stays enabled if the owner reports a session without
        // a started gateway.
        startIoCHubBtn.setEnabled(!isStartIoCHub);
        stopIoCHubBtn.setEnabled(isStartIoCHub);
        openSessionBtn.setEnabled(isStartIoCHub);
        closeSessionBtn.setEnabled(isOpenSession);
    }

    private void setClickedListener() {
        // text
        copyLocalNodeIDText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLocalID();
            }
        });

        // button
        startIoCHubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags change only when the owner reports back, so a request that gets no
                // answer leaves the buttons as they were.
                if (ioCHubGatewayCallback != null) {
                    ioCHubGatewayCallback.onStartIoCHub();
                }
            }
        });

        stopIoCHubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ioCHubGatewayCallback != null) {
                    ioCHubGatewayCallback.onStopIoCHub();
                }
            }
        });

        openSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSession();
            }
        });

        closeSessionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ioCHubGatewayCallback != null) {
                    ioCHubGatewayCallback.onCloseSession();
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * A missing local ID counts as a failed copy.
     */
    private void copyLocalID() {
        String localID = IoCHubManager.getLocalID();
        // Short-circuit, so the clipboard is not touched when there is no ID yet.
        boolean result = localID != null && SystemUtil.copyTextToClipboard(context, localID);
        if (ioCHubGatewayCallback != null) {
            ioCHubGatewayCallback.onCopyResult(result);
        }
    }

    private void openSession() {
        // A failed check has already shown its toast, so nothing is sent to the owner.
        if (!checkInput()) {
            return;
        }
        // Exactly 16 characters here, as checkInput demanded.
        String nodeId = targetNodeIDEdit.getText().toString();
        // An empty verify code is passed on as null, never as "".
        String password = null;
        if (verifyCodeEdit.getText().length() != 0) {
            password = verifyCodeEdit.getText().toString();
        }
        if (ioCHubGatewayCallback != null) {
            ioCHubGatewayCallback.onOpenSession(nodeId, password);
        }
    }

    /**
     * Node ID must be exactly 16 characters; empty gets its own message. Verify code may be 0 to 8
     * characters.
     */
    private boolean checkInput() {
        if (targetNodeIDEdit.getText().length() == 0) {
            ToastUtil.show(context, context.getResources().getString(R.string.not_input_target_nodeID));
            return false;
        }
        // Counts characters of the edit text. For example, 15 or 17 characters both get the
        // mismatch message, and only 16 passes.
        if (targetNodeIDEdit.getText().length() != 16) {
            ToastUtil.show(context, context.getResources().getString(R.string.target_nodeID_not_match));
            return false;
        }
        // Eight characters pass and nine fail. Zero passes and becomes null in openSession.
        if (verifyCodeEdit.getText().length() > 8) {
            ToastUtil.show(context, context.getResources().getString(R.string.target_secret_not_match));
            return false;
        }
        return true;
    }

    public void startIoCHubResult(boolean result) {
        sendMessage(START_RESULT, result);
    }

    public void stopIoCHubEnd() {
        // The two end messages carry no outcome, so false is passed and doHandler ignores it for
        // them.
        sendMessage(STOP_END, false);
    }

    public void openSessionResult(boolean result) {
        sendMessage(OPEN_SESSION_RESULT, result);
    }

    public void sessionCloseEnd() {
        sendMessage(SESSION_CLOSE_END, false);
    }

    private void sendMessage(int type, boolean result) {
        Message message = new Message();
        message.what = type;
        // The boolean travels as 1 or 0 in arg1; for example true becomes 1 and doHandler reads it
        // back as true.
        message.arg1 = result ? 1 : 0;
        // Messages are handled in the order they were sent, on the main thread, so a stop reported
        // after a start is applied after it.
        myHandler.sendMessage(message);
    }

    /**
     * Bound to the main looper, so results reported from IoCHub's thread update the views there.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            doHandler(msg);
        }
    };

    private void doHandler(Message msg) {
        // Only 1 means success; the end messages always carry 0.
        boolean result = msg.arg1 == 1;
        switch (msg.what) {
            case START_RESULT:
                if (result) {
                    isStartIoCHub = true;
                    // The local ID exists only after a successful start, so it is fetched again
                    // here. A failed start leaves every flag unchanged.
                    showLocalID();
                }
                break;
            case STOP_END:
                // Stopping the gateway also closes the session.
                isStartIoCHub = false;
                isOpenSession = false;
                break;
            case OPEN_SESSION_RESULT:
                // A failure keeps any session that was already open.
                if (result) {
                    isOpenSession = true;
                }
                break;
            case SESSION_CLOSE_END:
                isOpenSession = false;
                break;
        }
        // Runs for every message, so the text and buttons always match the flags afterwards.
        updateState();
    }

    public void setIoCHubGatewayCallback(IoCHubGatewayCallback ioCHubGatewayCallback) {
        this.ioCHubGatewayCallback = ioCHubGatewayCallback;
    }

    private void close() {
        // The owner is told before dismiss, so it can drop its reference. The gateway and the
        // session are left as they are.
        if (ioCHubGatewayCallback != null) {
            ioCHubGatewayCallback.onClose();
        }

        this.dismiss();
    }

    /**
     * Every method is called on the main thread from a click and returns nothing; outcomes come
     * back through the four public result methods.
     */
    public interface IoCHubGatewayCallback {
        void onStartIoCHub();
        void onStopIoCHub();
        void onOpenSession(String nodeId, String password);
        void onCloseSession();
        void onClose();
        void onCopyResult(boolean result);
    }
}
