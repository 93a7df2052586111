/*
 * Runs an IoCHub client screen that starts the IoCHub library, opens peer sessions by node ID and
 * lists them in a swipeable list. Menu actions, the floating button and dialog callbacks call into
 * IoCHubManager, and library events arrive through buildConnectCallback, which changes
 * sessionBeanList. Screen changes are posted as message codes to myHandler, whose doHandler
 * refreshes the menu, title, floating button and adapter. The flags isStart and isFinish decide
 * which menu items show and whether the de-initialisation path also finishes the activity.
 * initIoCHub runs once in onCreate, and onDestroy detaches the library callback.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.config.InitConfig;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.AlertDialogUtil;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IoCHubActivity extends AppCompatActivity {
    TextView empty;
    Toolbar toolbar;
    SwipeMenuRecyclerView swipeMenuRecyclerView;
    FloatingActionButton floatingActionButton;
    /**
     * Set to true only by a successful start report and back to false by stop() or close();
     * setMenu, createSession and setBack read it.
     */
    private boolean isStart = false;
    private boolean isClear = false;
    /**
     * When true, the DE_INIT message finishes the activity once the library is torn down; setBack
     * sets it just before close().
     */
    private boolean isFinish = false;
    /**
     * The open-session dialog currently shown, or null; library callbacks use it to end the
     * dialog's waiting state.
     */
    private OpenSessionDialog openSessionDialog;
    private Menu menu;
    /**
     * Backing list shared with sessionAdapter; library callbacks and the worker threads in stop(),
     * close() and the swipe menu all change it, and UI refreshes go through myHandler.
     */
    private List<SessionBean> sessionBeanList;
    private SessionAdapter sessionAdapter;
    private IoCHubClientCommActivity ioCHubClientCommActivity;
    /**
     * Message codes sent to myHandler and switched on in doHandler; each must stay distinct from
     * the others.
     */
    private final int INIT_FAILED = 0;
    private final int START_SUCCESS = 1;
    private final int START_FAILED = 2;
    private final int OPEN_SESSION_SUCCESS = 3;
    private final int UPDATE_COMM_TYPE = 4;
    private final int UPDATE_SESSION_STATE = 5;
    private final int CLOSE_SESSION = 6;
    private final int STOP = 7;
    private final int DE_INIT = 8;
    private final int UPDATE_ALL_SESSION_STATE = 9;

    /**
     * The steps run in this order because the views must be bound before they are set up, and the
     * adapter from initVariable must exist before setRecyclerView attaches it. The library starts
     * last, after the list and listeners are ready for its callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        bindView();

        initView();

        initVariable();

        setSwipeMenuRecyclerView();

        setClickedListener();

        initIoCHub();

    }

    /*----------------------------------------初始化-----------------------------------------*/
    private void bindView() {

        empty = findViewById(R.id.empty);
        toolbar = findViewById(R.id.activityToolbar);
        swipeMenuRecyclerView = findViewById(R.id.swipeMenuRecyclerView);
        floatingActionButton = findViewById(R.id.floatingActionButton);

    }

    private void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.IoCHub_client));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        empty.setText(getResources().getString(R.string.current_not_open_session));
        // Hidden until the library reports a local node ID (getLocalNodeID) or a successful start.
        floatingActionButton.setVisibility(View.GONE);
    }

    /**
     * The adapter holds the same list instance that the callbacks change, so notifyDataSetChanged
     * on it shows every add and remove.
     */
    private void initVariable() {

        /*实例化集合*/
        sessionBeanList = new ArrayList<>();
        /*实例化适配器,传递参数列表*/
        sessionAdapter = new SessionAdapter(sessionBeanList, this, sessionAdapterCallback);


    }

    /**
     * The creator and click listener are field initialisers, so they already exist when onCreate
     * reaches here.
     */
    private void setSwipeMenuRecyclerView() {
        /*设置侧滑控件*/
        //设置侧拉菜单
        swipeMenuRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        //每个item点击事件
        swipeMenuRecyclerView.setSwipeMenuItemClickListener(swipeMenuItemClickListener);

        setRecyclerView();
    }

    private void setRecyclerView() {
        // 绑定适配器，否则控件显示不出来
        swipeMenuRecyclerView.setAdapter(sessionAdapter);
        //创建默认的线性LayoutManager，并把布局设置成垂直方向
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //控件的分割线
        swipeMenuRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        //给recyclerView设置layout管理
        swipeMenuRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.iochub_main_menu, menu);
        // Kept so setMenu can toggle items later; setMenu needs this method to have run first.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch still falls through to the superclass call, so the selection is always
        // passed on after being handled.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setBack();
        } else if (id == R.id.start) {
            start();
        } else if (id == R.id.stop) {
            stop();
        } else if (id == R.id.config) {
            configParameter();
        } else if (id == R.id.sessionModel) {
            setSessionModel();
        } else if (id == R.id.natType) {
            getCurrentNatType();
        } else if (id == R.id.version) {
            getCurrentVersion();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Start and config show only while stopped, and stop and NAT type only while started;
     * sessionModel and version stay as the menu resource defines them.
     */
    private void setMenu() {
        menu.findItem(R.id.start).setVisible(!isStart);
        menu.findItem(R.id.config).setVisible(!isStart);
        menu.findItem(R.id.stop).setVisible(isStart);
        menu.findItem(R.id.natType).setVisible(isStart);
    }

    private void setClickedListener() {
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSession();
            }
        });
    }

    /**
     * With no network, only a notice dialog appears and no session dialog opens.
     */
    private void createSession() {
        if (!SystemUtil.checkConnectNetwork(this)) {
            AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.current_network_error), Global.NOTICE, this, new AlertDialogUtil.AlertDialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            // Any earlier dialog reference is dropped and a fresh dialog is built, so callbacks
            // always refer to the dialog just shown.
            if (openSessionDialog != null) {
                openSessionDialog = null;
            }
            // isStart is passed so the dialog knows whether the library is running.
            openSessionDialog = OpenSessionDialog.newInstance(isStart, this);
            openSessionDialog.setOpenSessionCallback(openSessionCallback);
            openSessionDialog.setCancelable(false);
            openSessionDialog.show();
        }
    }

    /**
     * Returns false when a session to the same node ID is already listed (a case-sensitive match)
     * or the library throws. True only means the request was accepted; the outcome arrives later
     * in onSessionOpenSuccess or onSessionOpenFailure.
     */
    private boolean sessionOpen(String nodeId, String pwd) {

        if (!sessionBeanList.isEmpty()) {
            for (SessionBean sessionBean : sessionBeanList) {
                if (sessionBean.getNodeID().equals(nodeId)) {
                    ToastUtil.show(this, "当前会话已存在");
                    return false;
                }
            }
        }
        try {
            IoCHubManager.sessionOpen(nodeId, pwd);
        } catch (IoCHubException e) {
            // The exception's code is turned into readable text through
            // IoCHubManager.getErrorInfo.
            ToastUtil.show(this, "打开会话异常：" + IoCHubManager.getErrorInfo(e.getErrorCode()));
            return false;
        }
        return true;
    }

    /**
     * De-initialises the library and then detaches the callback, so library events after teardown
     * no longer reach this screen.
     */
    private void stopIoCHub() {
        IoCHubManager.deInitIoCHub();
        IoCHubManager.setBuildConnectCallback(null);
    }

    private void start() {
        // Without a network, start is not attempted; the result of a real start comes back
        // asynchronously through onStartResult.
        if (!SystemUtil.checkConnectNetwork(this)) {
            AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.current_network_error), Global.NOTICE, this, new AlertDialogUtil.AlertDialogCallback() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            IoCHubManager.startIoCHub();
        }
    }

    /**
     * Runs on a worker thread and hands the UI refresh to myHandler with STOP. Unlike close(),
     * this calls stopIoCHub on the library rather than de-initialising it and leaves
     * buildConnectCallback attached.
     */
    private void stop() {
        Runnable clearRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so setMenu shows the stopped menu when the STOP message is
                // handled.
                isStart = false;
                closeSession();
                IoCHubManager.stopIoCHub();
                sendMessage(STOP);
            }
        };
        new Thread(clearRunnable).start();
    }

    /**
     * Each listed session is closed in the library first, and the list is cleared in one step
     * afterwards, so the loop never iterates a list that it is also shrinking.
     */
    private void closeSession() {
        if (sessionBeanList.isEmpty()) return;
        for (SessionBean sessionBean : sessionBeanList) {
            IoCHubManager.sessionClose(sessionBean.getSessionID());
        }
        sessionBeanList.clear();
    }

    private void configParameter() {
        // The dialog reports the chosen settings through configParameterCallback, which applies
        // them in setIoCHubConfig.
        ConfigParameterDialog configParameterDialog = ConfigParameterDialog.newInstance(isClear, this);
        configParameterDialog.setConfigParameterCallback(configParameterCallback);
        configParameterDialog.setCancelable(false);
        configParameterDialog.show();
    }

    private void setSessionModel() {
        SessionModelDialog sessionModelDialog = SessionModelDialog.newInstance(this);
        sessionModelDialog.setSessionModelCallBack(sessionModelCallBack);
        sessionModelDialog.setCancelable(false);
        sessionModelDialog.show();
    }

    /**
     * Each known code maps to one string resource appended to the NAT type label. Any code other
     * than 0–4, 16 or 17 shows no toast at all.
     */
    private void getCurrentNatType() {
        int type = IoCHubManager.getNATType();
        if (type == 0) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.asymmetric)));
        } else if (type == 1) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.full_cone_nat)));
        } else if (type == 2) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.restricted_cone_nat)));
        } else if (type == 3) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.port_restricted_cone_nat)));
        } else if (type == 4) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.fixed_ip)));
        } else if (type == 16) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.symmetry)));
        } else if (type == 17) {
            ToastUtil.show(this, String.format("%s%s", getResources().getString(R.string.current_nat_type), getResources().getString(R.string.no_support_udp)));
        }
    }

    private void getCurrentVersion() {
        String version = IoCHubManager.getSDKVersion();
        // Shown as the version label, a colon, then the version string the SDK returns.
        ToastUtil.show(this, String.format("%s:%s", getResources().getString(R.string.current_version), version));
    }

    /**
     * A return of 0 means success; any other value is an error code that getErrorInfo turns into
     * text.
     */
    private void setIoCHubConfig(InitConfig initConfig) {
        int res = IoCHubManager.setConfig(initConfig);
        if (res == 0) {
            ToastUtil.show(this, "配置成功");
        } else {
            ToastUtil.show(this, "配置失败:" + IoCHubManager.getErrorInfo(res));
        }
    }

    /**
     * Same convention as setIoCHubConfig: 0 means the access mode was applied, and anything else
     * is an error code.
     */
    private void setSessionMode(AccessMode accessMode) {
        int res = IoCHubManager.setAccessMode(accessMode);
        if (res == 0) {
            ToastUtil.show(this, "修改会话模式成功");
        } else {
            ToastUtil.show(this, "修改会话模式失败:" + IoCHubManager.getErrorInfo(res));
        }
    }

    /**
     * The title and floating button change only when the library returns a non-null ID; otherwise
     * the default title and hidden button stay.
     */
    private void getLocalNodeID() {
        String id = IoCHubManager.getLocalID();
        if (id != null) {
            getSupportActionBar().setTitle(id);
            floatingActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * init must run first, because the local ID is read from the library it initialises.
     */
    private void initIoCHub() {
        init();
        getLocalNodeID();
    }

    /**
     * A failed init is only reported. The callback is still attached, so later events can reach
     * this screen.
     */
    private void init() {
        if (!IoCHubManager.initIoCHub()) {
            ToastUtil.show(this, "初始化IoCHubLibrary失败");
        }
        IoCHubManager.setBuildConnectCallback(buildConnectCallback);
    }

    /**
     * Marks one session with state -1 and sends its row index and current comm type to the handler
     * so only the adapter update runs on the UI thread.
     */
    private void updateSessionState(int sessionID) {
        int index = getIndex(sessionID);
        SessionBean sessionBean = getSession(sessionID);
        // A session no longer in the list has no row to mark.
        if (sessionBean == null) return;
        sessionBean.setState(-1);
        sendMessage(UPDATE_SESSION_STATE, index, sessionBean.getCommType(), -1);
    }

    /**
     * Sets state -1 on every listed session and then redraws the list.
     */
    private void updateAllSessionState() {
        if (sessionBeanList.isEmpty()) return;
        for (SessionBean sessionBean : sessionBeanList) {
            sessionBean.setState(-1);
        }
        sessionAdapter.notifyDataSetChanged();
    }

    /**
     * Same teardown as stop(), but it also de-initialises the library and detaches the callback
     * through stopIoCHub(). DE_INIT then resets the screen and finishes it if isFinish was set.
     */
    private void close() {
        Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                isStart = false;
                closeSession();
                stopIoCHub();
                sendMessage(DE_INIT);
            }
        };
        new Thread(closeRunnable).start();
    }

    /**
     * A tapped row becomes the current session in CurrentOperator before the communication screen
     * starts, so that screen can read it.
     */
    private SessionAdapter.SessionAdapterCallback sessionAdapterCallback = new SessionAdapter.SessionAdapterCallback() {
        @Override
        public void onChooseSession(SessionBean sessionBean) {
            CurrentOperator.setSessionBean(sessionBean);
            Intent intent = new Intent(IoCHubActivity.this, IoCHubClientCommActivity.class);
            startActivity(intent);

        }
    };

    /**
     * Matches node IDs case-insensitively and returns the first matching row, or -1 for an empty
     * list or no match.
     */
    private int getIndex(SessionBean sessionBean) {
        if (sessionBeanList.isEmpty()) return -1;
        for (int i = 0; i < sessionBeanList.size(); i++) {
            if (sessionBean.getNodeID().equalsIgnoreCase(sessionBeanList.get(i).getNodeID())) {
                return i;
            }
        }

        return -1;

    }

    /**
     * Matches on session ID; -1 means no row, for example a session refused on open or already
     * closed.
     */
    private int getIndex(int sessionID) {

        if (sessionBeanList.isEmpty()) return -1;
        for (int i = 0; i < sessionBeanList.size(); i++) {
            SessionBean sessionBean = sessionBeanList.get(i);
            if (sessionBean.getSessionID() == sessionID) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search as getIndex(int), but returns the bean itself or null.
     */
    private SessionBean getSession(int sessionID) {
        if (sessionBeanList.isEmpty()) return null;
        for (int i = 0; i < sessionBeanList.size(); i++) {
            SessionBean sessionBean = sessionBeanList.get(i);
            if (sessionBean.getSessionID() == sessionID) {
                return sessionBean;
            }
        }
        return null;
    }

    private void sendMessage(int what) {
        // Sends only a code; used for events that need a whole-list refresh.
        Message message = new Message();
        message.what = what;
        myHandler.sendMessage(message);
    }

    /**
     * The keys "index", "type" and "state" must match the ones doHandler reads back.
     */
    private void sendMessage(int what, int index, int commType, int state) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putInt("type", commType);
        bundle.putInt("state", state);
        message.setData(bundle);
        myHandler.sendMessage(message);
    }

    /**
     * Runs on the handler's thread, so all view and adapter changes happen there and not on the
     * worker threads or callbacks.
     */
    private void doHandler(Message message) {
        switch (message.what) {
            case INIT_FAILED:
                break;
            case START_SUCCESS:
                getLocalNodeID();
                // isStart was already set by handleIocHubStartResult, so the menu switches to the
                // started items.
                setMenu();
                floatingActionButton.setVisibility(View.VISIBLE);
                break;
            case START_FAILED:
                ToastUtil.show(this, getResources().getString(R.string.start_iochub_failed));
                break;
            case CLOSE_SESSION:
            // Both cases only redraw, because the list was already changed before the message was
            // sent.
            case OPEN_SESSION_SUCCESS:
                sessionAdapter.notifyDataSetChanged();
                break;
            case UPDATE_COMM_TYPE:
            case UPDATE_SESSION_STATE:
                Bundle bundle = message.getData();
                int index = bundle.getInt("index");
                int commType = bundle.getInt("type");
                int state = bundle.getInt("state");
                // The adapter gets the row index with the new type and state; an index of -1 from
                // getIndex would reach update unchanged.
                sessionAdapter.update(index, commType, state);
                sessionAdapter.notifyDataSetChanged();
                break;
            case UPDATE_ALL_SESSION_STATE:
                // There is no break, so this case goes on into the STOP branch and the menu and
                // list refresh as well.
                updateAllSessionState();
            case STOP:
                setMenu();
                sessionAdapter.notifyDataSetChanged();
                break;
            case DE_INIT:
                // isStart was cleared in close(), so the menu shows the stopped items; the title
                // returns to the default client label.
                setMenu();
                sessionAdapter.notifyDataSetChanged();
                floatingActionButton.setVisibility(View.GONE);
                getSupportActionBar().setTitle(getResources().getString(R.string.IoCHub_client));
                // isFinish is set only by setBack, so a teardown started any other way leaves the
                // screen open.
                if (isFinish) finish();
                break;
        }
    }

    /**
     * @Description: IoCHub 事件监听
     */
    private final IoCHubManager.BuildConnectCallback buildConnectCallback = new IoCHubManager.BuildConnectCallback() {
        @Override
        public void onStartResult(boolean result, int errorCode) {
            // The result is handled in handleIocHubStartResult, which sets isStart before posting
            // START_SUCCESS.
            handleIocHubStartResult(result, errorCode);
        }

        @Override
        public void onSessionOpenFailure(String nodeId, int errorCode) {
            // Ends the dialog's waiting state whether opening failed or succeeded.
            if (openSessionDialog != null) {
                openSessionDialog.openSessionEnd();
            }
            ToastUtil.show(IoCHubActivity.this, "打开会话失败:" + IoCHubManager.getErrorInfo(errorCode));
            LogUtil.IoCHubClientLog("onSessionOpenFailure:" + nodeId + ">>" + errorCode);
        }

        @Override
        public void onSessionOpenSuccess(int sessionId, String nodeId) {

            if (openSessionDialog != null) {
                openSessionDialog.openSessionEnd();
            }

            // The transfer type is read from the library at open time and stored on the new bean.
            int transferType = IoCHubManager.getTransferType(sessionId);

            // Only types 1, 2 and 3 are accepted; any other value shows an error and the session
            // is not added to the list.
            if (transferType != 1 && transferType != 2 && transferType != 3) {
                ToastUtil.show(IoCHubActivity.this, "获取会话传输类型异常");
                return;
            }
            SessionBean sessionBean = new SessionBean(nodeId, sessionId, transferType);
            sessionBeanList.add(sessionBean);
            sendMessage(OPEN_SESSION_SUCCESS);

        }

        @Override
        public void onSessionTransferType(int sessionId, int type) {

            // getIndex returns -1 for a session ID that is not in the list (refused on open, or
            // already closed), which has no row to update. The type is stored on the bean here,
            // and the bean's current state is forwarded so the row redraws with both values.
            int index = getIndex(sessionId);
            if (index == -1) return;
            SessionBean sessionBean = sessionBeanList.get(index);
            sessionBean.setCommType(type);
            sendMessage(UPDATE_COMM_TYPE, index, type, sessionBean.getState());
            LogUtil.IoCHubClientLog("onSessionTransferType:" + sessionId + ">>" + type);
        }


        @Override
        public void onSessionException(int sessionId) {
            // The session stays listed with state -1 rather than being removed.
            updateSessionState(sessionId);
            LogUtil.IoCHubClientLog("onSessionException:" + sessionId);
            ToastUtil.show(IoCHubActivity.this, "会话异常：" + sessionId);
        }

        @Override
        public void onSessionClose(int sessionId, String nodeId) {

            // The loop stops right after remove, because moving on in a for-each after removing
            // from the list could throw ConcurrentModificationException. An unknown ID removes
            // nothing but is still logged and shown.
            for (SessionBean sessionBean : sessionBeanList) {
                if (sessionId == sessionBean.getSessionID()) {
                    sessionBeanList.remove(sessionBean);
                    sendMessage(CLOSE_SESSION);
                    break;
                }
            }

            LogUtil.IoCHubClientLog("onSessionClose:" + sessionId + ">>" + nodeId);
            ToastUtil.show(IoCHubActivity.this, "会话关闭:" + nodeId);
        }

        @Override
        public void onException(int errorCode) {
            LogUtil.IoCHubClientLog("onException:" + errorCode);
            // Every error is logged, but only codes of 500 and above are shown to the user.
            if (errorCode >= 500) {
                ToastUtil.show(IoCHubActivity.this, "IoCHub库异常：" + IoCHubManager.getErrorInfo(errorCode));
            }

        }
    };

    /**
     * On success the flag is set before START_SUCCESS is posted, so setMenu sees the started
     * state. A failure shows the error text and changes nothing else.
     */
    private void handleIocHubStartResult(boolean result, int errorCode) {
        if (result) {
            isStart = true;
            ToastUtil.show(this, "启动成功");
            sendMessage(START_SUCCESS);
        } else {
            ToastUtil.show(this, IoCHubManager.getErrorInfo(errorCode));
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so doHandler runs there.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            doHandler(message);
        }
    };

    /**
     * Hands the settings from the config dialog to setIoCHubConfig.
     */
    private ConfigParameterDialog.ConfigParameterCallback configParameterCallback = new ConfigParameterDialog.ConfigParameterCallback() {
        @Override
        public void onConfig(InitConfig initConfig) {
            setIoCHubConfig(initConfig);
        }
    };

    /**
     * Hands the access mode picked in the dialog to setSessionMode.
     */
    private SessionModelDialog.SessionModelCallBack sessionModelCallBack = new SessionModelDialog.SessionModelCallBack() {
        @Override
        public void onSetAccessMode(AccessMode accessMode) {
            setSessionMode(accessMode);
        }
    };

    private OpenSessionDialog.OpenSessionCallback openSessionCallback = new OpenSessionDialog.OpenSessionCallback() {
        @Override
        public void onSessionOpen(String nodeId, String pwd) {

            // If sessionOpen refused the request, no open callback will come, so the dialog's
            // waiting state is ended here.
            if (!sessionOpen(nodeId, pwd) && openSessionDialog != null) {
                openSessionDialog.openSessionEnd();
            }
        }

        @Override
        public void onClose() {
            // Dismisses the dialog and clears the reference, so later open callbacks skip it.
            if (openSessionDialog != null) {
                openSessionDialog.dismiss();
                openSessionDialog = null;
            }
        }
    };

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
            // One right-side close item the height of the row, at a width read from the dimension
            // resource.
            int width = getResources().getDimensionPixelSize(R.dimen.dp_80);
            // 只需要在右边添加一个关闭菜单。
            rightMenu.addMenuItem(new SwipeMenuItem(IoCHubActivity.this).setText(getResources().getString(R.string.close)) // 文字，还可以设置文字颜色，大小等。。
                    .setBackground(R.color.item_delete_color)//背景
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT) // 高度，这里使用和item一样高。
                    .setWidth(width)); // 宽度
        }
    };

    private SwipeMenuItemClickListener swipeMenuItemClickListener = new SwipeMenuItemClickListener() {
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge) {
            // The menu is closed before its position is read.
            menuBridge.closeMenu();
            final int itemPosition = menuBridge.getAdapterPosition();

            // The only menu item is at position 0, the close item added in swipeMenuCreator.
            int menuPosition = menuBridge.getPosition();// 菜单在RecyclerView的Item中的位置。
            if (menuPosition == 0) {
                // itemPosition is captured as final before the thread starts. The entry is taken
                // once, closed in the library and then removed from the list, so a row another
                // thread removes meanwhile does not shift a second lookup to the wrong entry. The
                // adapter refresh is posted back through the handler.
                Runnable deleteDevRun = new Runnable() {
                    @Override
                    public void run() {
                        SessionBean sessionBean = sessionBeanList.get(itemPosition);
                        IoCHubManager.sessionClose(sessionBean.getSessionID());
                        sessionBeanList.remove(sessionBean);
                        sendMessage(CLOSE_SESSION);
                    }
                };
                new Thread(deleteDevRun).start();
            }

        }

    };

    /**
     * The back key goes through the same confirm-and-close path as the toolbar home button.
     */
    @Override
    public void onBackPressed() {
        setBack();
    }

    @Override
    protected void onDestroy() {
        // The superclass runs first and the library callback is cleared afterwards.
        super.onDestroy();
        // Detached on every way out, not only the back path, so the library keeps no destroyed
        // screen.
        IoCHubManager.setBuildConnectCallback(null);
    }

    /**
     * When the library is not started, the screen closes and finishes at once. Otherwise a dialog
     * asks first, and cancelling leaves everything running.
     */
    private void setBack() {
        if (!isStart) {
            isFinish = true;
            close();
        } else {
            AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.stop_and_exit), Global.JUDGE, this, new AlertDialogUtil.AlertDialogCallback() {
                @Override
                public void onConfirm() {
                    isFinish = true;
                    close();
                }

                @Override
                public void onCancel() {

                }
            });

        }
    }
}
