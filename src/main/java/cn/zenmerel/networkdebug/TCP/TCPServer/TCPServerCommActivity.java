/*
 * Runs a TCP server debugging screen. Worker threads open and close a TCPServerChannel, and its
 * callbacks report accepted clients, departing clients and received bytes. Every view change and
 * every edit of the client list or log list goes through sendMessage into myHandler, so one thread
 * owns that state. Outgoing bytes come from single, interval-timer or file-thread sends, or from a
 * gateway session through onSessionData. All of them reach currentClient through writeData or
 * writeDataInThread and are counted by setWrite. A one-second Timer turns the byte counters into
 * totals and speeds, and free tears everything down when the screen exits.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.Config.FormatConfigDialog;
import cn.zenmerel.networkdebug.Config.IoCHubGatewayDialog;
import cn.zenmerel.networkdebug.Config.MenuDialog;
import cn.zenmerel.networkdebug.Config.SendConfigDialog;
import cn.zenmerel.networkdebug.Config.ShowConfigDialog;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.DataBean;
import cn.zenmerel.networkdebug.Global.DataViewAdapter;
import cn.zenmerel.networkdebug.Global.ExportLogTask;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.IoCHub.IoCHubManager;
import cn.zenmerel.networkdebug.IoCHub.SessionBean;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.AlertDialogUtil;
import cn.zenmerel.networkdebug.Utils.FileUtil;
import cn.zenmerel.networkdebug.Utils.FormatUtil;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;
import cn.zenmerel.networkdebug.task.IoCHubWriteTask;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.leon.lfilepickerlibrary.utils.Constant;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.touchmcu.ui.DialogUtil;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the channel callback, so TCPServerChannel reports accepts, departures and incoming
 * bytes straight to this activity. Those calls arrive off the main thread and are forwarded
 * through sendMessage.
 */
public class TCPServerCommActivity extends AppCompatActivity implements TCPServerChannel.TCPServerChannelCallback {

    Toolbar commToolbar;
    Button setIocHub;
    TextView iocHubStateText;
    TextView failedDataSize;
    TextView receiveDataSize;
    TextView receiveDataSpeed;
    TextView sendDataSize;
    TextView sendDataSpeed;
    TextView receiveShowFormat;
    TextView receiveConfig;
    RecyclerView dataRecyclerView;
    Button receiveClear;
    TextView sendShowFormat;
    TextView sendConfig;
    EditText sendData;
    Button sendClear;
    /**
     * The text of this button also records whether a send is running, so sendConfig,
     * removeAcceptClient, the file thread and message 7 all rewrite it to keep that state correct.
     */
    Button send;
    TextView chooseConnect;
    LinearLayout sendLayout;

    /**
     * Stays null until onCreateOptionsMenu runs. setMenu dereferences it without a check.
     */
    private Menu menu;

    /**
     * Set on the start and stop worker threads and read by the send paths, the session relay and
     * the handler.
     */
    private boolean isStart = false;
    /**
     * True while timerTask is scheduled on timer. startTimer sets it and stopTimer clears it, so
     * the pair never schedules twice.
     */
    private boolean isTimer = false;
    /**
     * True while intervalTimerTask is scheduled. It is cleared by stopIntervalWrite, which runs
     * from stopSendData, doStop and free.
     */
    private boolean isInterval = false;
    /**
     * Becomes true only when onStartResult reports success, and false in stopIoCHub. onReceiveData
     * relays to the session only while it is true, and the gateway dialog is opened with its
     * value.
     */
    private boolean isStartIoCHub = false;
    private boolean isExport = false;
    private boolean isShow = true;

    /**
     * Built once in initVariable from the configured host and port. Every start calls init on this
     * same object again, and doStop closes it.
     */
    private TCPServerChannel tcpServerChannel;
    /**
     * Connected clients, changed only on the handler's thread. currentClient is the one sends go
     * to; it is null exactly when the list is empty, and is read by the send threads.
     */
    private List<SocketChannel> acceptClientList;
    private volatile SocketChannel currentClient;
    /**
     * Null until the first gateway start. A fresh one replaces it each time the handler processes
     * code 17, and stopIoCHub shuts it down.
     */
    private ExecutorService singleThreadExecutor;
    /**
     * Set while the gateway dialog is open and cleared by its onClose. Asynchronous gateway
     * results check it for null before reporting to the dialog.
     */
    private IoCHubGatewayDialog ioCHubGatewayDialog;
    /**
     * The most recent export task. It is kept so a new export or free can cancel it.
     */
    private ExportLogTask exportLogTask;
    /**
     * The same list object is held by dataViewAdapter, so every add or clear must be followed by a
     * notify call. ExportLogTask receives this live list as well.
     */
    private List<DataBean> dataBeanList;
    private DataViewAdapter dataViewAdapter;
    /**
     * Drives the one-second counter refresh. It is recreated by startTimer after stopTimer has
     * nulled it.
     */
    private Timer timer;
    /**
     * Runs interval sends. It exists only between startIntervalWrite and stopIntervalWrite.
     */
    private Timer intervalTimer;
    private TimerTask timerTask;
    private TimerTask intervalTimerTask;

    /**
     * Running byte totals. receiveSize grows in onReceiveData and sendSize and failedSize grow in
     * setWrite on the writing thread, and the counter Timer reads all three.
     */
    private long receiveSize;
    private long sendSize;
    private long failedSize;
    /**
     * Totals captured at the previous one-second tick, used to work out speed.
     */
    private long cReceiveSize;
    private long cSendSize;
    /**
     * Entries added since the last clear, used for the 1000-entry limits.
     */
    private long showEntrySize;
    /**
     * The send config dialog that is currently open, or null. onActivityResult hands picked file
     * paths to it, and its onClose clears it.
     */
    private SendConfigDialog sendConfigDialog;
    /**
     * Loop condition of SendFileThread. fileWrite sets it, and stopFileWrite or the thread itself
     * clears it.
     */
    private boolean isWrite = false;
    /**
     * The file-send thread most recently started. stopFileWrite joins it.
     */
    private SendFileThread sendFileThread;
    /**
     * Opens the all-files-access settings screen. It is registered only on API 30 and above, so it
     * stays null on older versions.
     */
    private ActivityResultLauncher<Intent> requestManageExternalStorage;//权限请求

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_main_layout);

        // bindView must run before anything that touches views. initVariable creates the adapter
        // that setRecyclerView attaches, and it registers the result launcher, which must happen
        // while the activity is being created.
        bindView();
        // Registers ioCHubAllCallback before any gateway start, so the first start result reaches
        // this activity.
        initIoCHub();
        initView();
        initVariable();
        setRecyclerView();
        setClickedListener();
        loadView();
        // The counter Timer runs from creation until free, whether or not the server is started,
        // so totals and speeds refresh even while it is idle.
        startTimer();
    }

    private void bindView() {
        commToolbar = findViewById(R.id.commToolbar);
        setIocHub = findViewById(R.id.setIocHub);
        iocHubStateText = findViewById(R.id.iocHubStateText);
        failedDataSize = findViewById(R.id.failedDataSize);
        receiveDataSize = findViewById(R.id.receiveDataSize);
        receiveDataSpeed = findViewById(R.id.receiveDataSpeed);
        sendDataSize = findViewById(R.id.sendDataSize);
        sendDataSpeed = findViewById(R.id.sendDataSpeed);
        receiveShowFormat = findViewById(R.id.receiveShowFormat);
        receiveConfig = findViewById(R.id.receiveConfig);
        dataRecyclerView = findViewById(R.id.dataRecyclerView);
        receiveClear = findViewById(R.id.receiveClear);
        sendShowFormat = findViewById(R.id.sendShowFormat);
        sendConfig = findViewById(R.id.sendConfig);
        sendData = findViewById(R.id.sendData);
        sendClear = findViewById(R.id.sendClear);
        send = findViewById(R.id.send);
        chooseConnect = findViewById(R.id.chooseConnect);
        sendLayout = findViewById(R.id.sendLayout);
    }

    /**
     * Pairs with deInitIoCHub in free. The callback set here is cleared by stopIoCHub and set
     * again by onStartIoCHub.
     */
    private void initIoCHub() {
        IoCHubManager.initIoCHub();
        IoCHubManager.setIoCHubAllCallback(ioCHubAllCallback);
    }

    private void initView() {
        setSupportActionBar(commToolbar);
        getSupportActionBar().setTitle(CurrentOperator.getTcpServerBean().getServerName());
        // Builds the subtitle from the server bean as the host, a colon and the port number, for
        // example a port of 8080 ends the subtitle with :8080.
        String text = String.format(Locale.getDefault(), "%s:%d", CurrentOperator.getTcpServerBean().getLocalHost(), CurrentOperator.getTcpServerBean().getLocalPort());
        getSupportActionBar().setSubtitle(text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // chooseConnect starts out showing the no-client notice. showCurrentClient later replaces
        // it with the host of the chosen client.
        chooseConnect.setVisibility(View.VISIBLE);
        chooseConnect.setText(getResources().getString(R.string.no_client_accept_notice));
    }

    /**
     * Codes used: debug model 0 shows the send area and 1 hides it. Formats are 0 hex, 1 UTF, 2
     * GBK and 3 ASCII. Send models are 0 single, 1 interval and 2 file. Other values leave the
     * view unchanged.
     */
    private void loadView() {
        int model = CurrentOperator.getTcpServerBean().getDebugModelBean().getDebugModel();
        if (model == 0) {
            sendLayout.setVisibility(View.VISIBLE);
        } else if (model == 1) {
            sendLayout.setVisibility(View.GONE);
        }

        int receiveFormat = CurrentOperator.getTcpServerBean().getReceiveFormat();
        if (receiveFormat == Global.HEX) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
        } else if (receiveFormat == Global.GBK) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        } else if (receiveFormat == Global.UTF) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
        } else if (receiveFormat == Global.ASCII) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));
        }
        int sendFormat = CurrentOperator.getTcpServerBean().getSendFormat();
        if (sendFormat == Global.HEX) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_hex));
        } else if (sendFormat == Global.GBK) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        } else if (sendFormat == Global.UTF) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_utf));
        } else if (sendFormat == Global.ASCII) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_ascii));
        }
        int sendModel = CurrentOperator.getTcpServerBean().getSendConfigBean().getModel();
        if (sendModel == Global.SEND_SINGLE) {
            sendConfig.setText(getResources().getString(R.string.send_single));
        } else if (sendModel == Global.SEND_INTERVAL) {
            sendConfig.setText(getResources().getString(R.string.send_interval));
        } else if (sendModel == 2) {
            sendConfig.setText(getResources().getString(R.string.send_file));
        }
    }

    private void initVariable() {
        // The adapter wraps this exact list, so updateLog and the clear handlers change the list
        // and then notify the adapter.
        dataBeanList = new ArrayList<>();
        dataViewAdapter = new DataViewAdapter(dataBeanList, this);

        // Created empty here. After this point only the handler adds clients, removes them or
        // clears the list.
        acceptClientList = new ArrayList<>();
        tcpServerChannel = new TCPServerChannel(CurrentOperator.getTcpServerBean().getLocalHost(),
                CurrentOperator.getTcpServerBean().getLocalPort(),
                this);

        // The launcher exists only on API 30 and above, and is used only behind the same version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestManageExternalStorage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Granting access does not reopen the picker; the user has to choose
                            // again.
                            if (Environment.isExternalStorageManager()) {//已获取权限
                            } else {//未获取权限
                                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.permission_failed));
                            }
                        }
                    });
        }
    }

    /**
     * A vertical layout, so the scrollToPosition call in updateLog brings the newest entry into
     * view at the bottom.
     */
    private void setRecyclerView() {
        dataRecyclerView.setAdapter(dataViewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        dataRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Wires each control to a dialog or action. The dialogs report back through the callback
     * fields declared at the end of the class.
     */
    private void setClickedListener() {
        setIocHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reference is kept so asynchronous gateway results can be reported to
                // it, and onClose clears it.
                ioCHubGatewayDialog = IoCHubGatewayDialog.newInstance(isStartIoCHub, TCPServerCommActivity.this);
                ioCHubGatewayDialog.setIoCHubGatewayCallback(ioCHubGatewayCallback);
                ioCHubGatewayDialog.setCancelable(false);
                ioCHubGatewayDialog.show();
            }
        });
        chooseConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is handed over as is; it only changes on this thread.
                TCPServerChooseClientDialog chooseClientDialog = TCPServerChooseClientDialog.newInstance(TCPServerCommActivity.this, currentClient, acceptClientList);
                chooseClientDialog.setChooseClientCallback(chooseClientCallback);
                chooseClientDialog.setCancelable(false);
                chooseClientDialog.show();
            }
        });
        receiveShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Model 0 asks the format dialog for the receive format, and model 1 at the
                // send-format button asks for the send format. onFormatResult branches on the same
                // two values.
                setFormat(0, Global.TCP_SERVER_CHANNEL);
            }
        });
        receiveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice returns through showConfigCallback, which also resets the entry
                // counter that updateLog relies on.
                setReceiveConfig(Global.TCP_SERVER_CHANNEL);
            }
        });
        receiveClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the snapshot too means the next tick reports the whole new total as
                // that second's speed.
                receiveSize = 0;
                cReceiveSize = 0;
                showEntrySize = 0;
                isShow = true;
                // Only the on-screen log and the receive counters are reset; failedSize and the
                // send counters keep their values.
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        });
        sendShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFormat(1, Global.TCP_SERVER_CHANNEL);
            }
        });
        sendConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the button shows stop, the send mode cannot be changed.
                if (send.getText().toString().equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {
                    ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.stop_send_data_first));
                } else {
                    setSendConfig(Global.TCP_SERVER_CHANNEL);
                }
            }
        });
        sendClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // failedSize is kept; only the sent counters and input are cleared.
                sendSize = 0;
                cSendSize = 0;
                sendData.setText("");
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the send state: the send label starts sending and
                // the stop label stops it. The label switches to stop before startSendData, which
                // resets it for single sends and when conversion fails.
                String text = send.getText().toString();
                if (text.equalsIgnoreCase(getResources().getString(R.string.send_data))) {
                    try {
                        // These checks match the ones in writeData, so a refused send never
                        // switches the label to stop.
                        if (!isStart) {
                            ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.current_not_start));
                        } else if (currentClient == null) {
                            ToastUtil.show(TCPServerCommActivity.this, "未选择客户端");
                        } else {
                            send.setText(getResources().getString(R.string.stop_send_data));
                            startSendData();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (text.equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {
                    // Stopping depends on the current send model: interval and file sends are
                    // halted, and a single send only has its label reset.
                    stopSendData();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the UDP client menu resource, whose start, stop and menuList items are handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.udp_client_comm_menu, menu);
        // Kept so setMenu can toggle the visibility of the start and stop items after the channel
        // state changes.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.start:
                start();
                break;
            case R.id.stop:
                stop();
                break;
            case R.id.menuList:
                showMenu(Global.TCP_SERVER_CHANNEL);
                break;
            case android.R.id.home://返回图标的id总是android.R.id.home
                setBack();
                break;
            default:
                break;
        }
        // The superclass is called for every item, including home after setBack may already have
        // finished the activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The session is cleared even when the close call returns non-zero; only a toast reports the
     * failure.
     */
    private void closeSession() {
        if (CurrentOperator.getSessionBean() != null) {
            // Any non-zero return is treated as a failed close.
            int errorCode = IoCHubManager.sessionClose(CurrentOperator.getSessionBean().getSessionID());
            if (errorCode != 0) {
                ToastUtil.show(this, "关闭会话失败");
            }
            CurrentOperator.setSessionBean(null);
        }
    }

    /**
     * The session is closed before the gateway is stopped. The callback is then cleared so late
     * gateway events no longer reach this activity. Tasks already queued on the executor still run
     * after shutdown.
     */
    private void stopIoCHub() {
        closeSession();
        IoCHubManager.stopIoCHub();
        IoCHubManager.setIoCHubAllCallback(null);
        isStartIoCHub = false;
        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
        }
    }

    /**
     * menu is set by onCreateOptionsMenu; this is reached only from handler messages after a start
     * or stop attempt.
     */
    private void setMenu() {
        menu.findItem(R.id.start).setVisible(!isStart);
        menu.findItem(R.id.stop).setVisible(isStart);
    }

    /**
     * The handler disables gateway settings when the server starts (code 5) and enables them again
     * when it stops (code 7), so the gateway can be configured only while the server is down.
     */
    private void setIoCHubBtn(boolean isEnabled) {
        setIocHub.setEnabled(isEnabled);
    }

    //文件选择回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 delivers a chosen send file to the open send config dialog, and a cancel
        // passes null. Request code 11 shares the chosen log file. The picker runs in
        // single-select mode, so the first path is the only one.
        if (requestCode == Global.CHOOSE_SEND_FILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The picker returns its selection as a string list stored under
                // Constant.RESULT_INFO.
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                String path = list.get(0);
                if (sendConfigDialog != null) {
                    sendConfigDialog.setChooseFile(path);
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (sendConfigDialog != null) {
                    sendConfigDialog.setChooseFile(null);
                }
            }
        } else if (requestCode == Global.CHOOSE_SHARE_LOG_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                String path = list.get(0);
                shareLog(path);
            }
        }
    }

    /**
     * Opening the listening socket and starting the accept thread run off the main thread. The
     * outcome returns through myHandler, which updates the menu and log.
     */
    private void start() {
        new Thread(startRunnable()).start();
    }

    /**
     * Returns whether init succeeded. On failure it logs the message and posts code 0 itself, so
     * callers only have to release the channel.
     */
    private boolean tcpChannelInit() {
        try {
            tcpServerChannel.init();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.tcpServerLog("init error:" + e.getMessage());
            sendMessage(Global.CHANNEL_INIT_ERROR, null, null);
            return false;
        }
    }

    /**
     * isStart becomes true once the socket is bound, before the accept thread starts, so the
     * handler keeps the first clients. An init failure has already posted message 0 and just
     * closes the channel here.
     */
    private Runnable startRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (tcpChannelInit()) {
                    isStart = true;
                    tcpServerChannel.setAcceptThreadEnable(true);
                    sendMessage(Global.CHANNEL_START_SUCCESS, null, null);
                } else {
                    tcpServerChannel.close();
                }
            }
        };
    }

    /**
     * The listening socket closes off the main thread; message 7 then closes the accepted clients.
     */
    private void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doStop();
                // Code 7 is posted after doStop returns, which means any file thread has already
                // been joined when the handler closes the clients.
                sendMessage(Global.CHANNEL_STOP, null, null);
            }
        }).start();
    }

    /**
     * isStart is cleared before the listening socket closes, so the send paths and the session
     * relay stop writing before the clients are closed.
     */
    private void doStop() {
        isStart = false;

        tcpServerChannel.close();

        // Interval and file sends are stopped here as well, so nothing goes on writing after the
        // listening socket is closed. stopFileWrite waits for the file thread.
        stopIntervalWrite();
        stopFileWrite();
    }

    /**
     * Closes the accepted clients and empties the list. Runs on the handler's thread once the
     * listening socket is closed.
     */
    private void closeAcceptClients() {
        // A failure to close one client is printed, and the loop goes on with the rest.
        for (SocketChannel socketChannel : acceptClientList) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        acceptClientList.clear();
        // Cleared together with the list, so currentClient stays null exactly when the list is
        // empty.
        currentClient = null;
        showCurrentClient();
    }

    /**
     * Runs on the channel's selector thread. The host text is taken here, and the client list is
     * changed on the handler's thread.
     */
    @Override
    public void onAcceptResult(SocketChannel socketChannel, boolean isAccept) {
        String host = SystemUtil.getHost(socketChannel);
        if (isAccept) {
            LogUtil.tcpServerLog("client accept:" + host);
            // The channel travels in msg.obj and the host text under the connector key. doHandler
            // unpacks both for addAcceptClient.
            sendMessage(Global.CHANNEL_CONNECT_SUCCESS, Global.CHANNEL_CONNECTOR_ADDRESS, host, socketChannel);
        } else {
            LogUtil.tcpServerLog("client leave:" + host);
            // A departing client travels the same way under the disconnector key, to
            // removeAcceptClient.
            sendMessage(Global.CHANNEL_DISCONNECT, Global.CHANNEL_DISCONNECTOR_ADDRESS, host, socketChannel);
        }
    }

    /**
     * A client accepted after a stop is closed and not kept. The first client becomes the target
     * while none is chosen.
     */
    private void addAcceptClient(SocketChannel socketChannel, String host) {
        if (!isStart) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // No duplicate check is made; each accept callback adds one entry.
        acceptClientList.add(socketChannel);
        if (currentClient == null) {
            currentClient = socketChannel;
            showCurrentClient();
        }
        updateLog(Global.SUCCESS, host, "客户端已连接");
    }

    /**
     * A client no longer in the list (closed by a stop) is not logged again. When the target
     * leaves, the first remaining client becomes the target. With no client left, interval and
     * file sending stop, since every write would fail.
     */
    private void removeAcceptClient(SocketChannel socketChannel, String host) {
        if (!acceptClientList.remove(socketChannel)) {
            return;
        }
        if (socketChannel.equals(currentClient)) {
            if (acceptClientList.isEmpty()) {
                currentClient = null;
                // stopSendData also resets the send label. In single mode resetting the label is
                // all it does.
                stopSendData();
            } else {
                // For example, with clients A, B and C and A chosen, A leaving makes B the target
                // and the label shows B's host.
                currentClient = acceptClientList.get(0);
            }
            showCurrentClient();
        }
        updateLog(Global.SUCCESS, host, "客户端已断开");
    }

    /**
     * Called every time currentClient changes, so the label always shows the host of the target or
     * the no-client notice.
     */
    private void showCurrentClient() {
        if (currentClient == null) {
            chooseConnect.setText(getResources().getString(R.string.no_client_accept_notice));
        } else {
            chooseConnect.setText(SystemUtil.getHost(currentClient));
        }
    }

    /**
     * Bytes are counted before the show model is checked, so the receive total includes data that
     * is never displayed.
     */
    @Override
    public void onReceiveData(SocketChannel socketChannel, byte[] dataBytes) {
        try {
            receiveSize += dataBytes.length;
            // Relays each client's packet to the open IoCHub session through the single-thread
            // executor. Once 10 tasks are waiting, further packets are discarded without notice.
            if (isStartIoCHub && CurrentOperator.getSessionBean() != null) {
                // The session id is read when the task is queued, so a packet already queued still
                // goes to that session even if it closes meanwhile.
                singleThreadExecutor.execute(new IoCHubWriteTask(CurrentOperator.getSessionBean().getSessionID(), dataBytes));
            }
            // Model 3 only appends to the compare file, model 4 neither shows nor writes, and
            // every other model posts the text to the log.
            int model = CurrentOperator.getTcpServerBean().getShowConfigBean().getModel();
            if (model == 3) {//仅写文件
                // Appends the raw bytes to the compare file named in the show config. Nothing is
                // posted, so no log entry appears.
                FileUtil.writeDataToFile(Global.RECORD, CurrentOperator.getTcpServerBean().getShowConfigBean().getCompareFileName(), dataBytes, this);
            } else if (model == Global.COUNTING_MODE) {//仅文件
            } else {//显示
                int receiveFormat = CurrentOperator.getTcpServerBean().getReceiveFormat();
                // Renders the bytes in the receive format current at this moment; changing the
                // format later does not re-render older entries. The sender's host text is passed
                // as obj.
                String str = FormatUtil.getStringDataLen(dataBytes, 0, dataBytes.length, receiveFormat);
                sendMessage(Global.CHANNEL_RECEIVE, Global.CHANNEL_RECEIVE_DATA, str, SystemUtil.getHost(socketChannel));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the config dialogs, the menu dialog can be cancelled. It reports through
     * menuDialogCallback.
     */
    private void showMenu(int channel) {
        MenuDialog menuDialog = MenuDialog.newInstance(this, channel);
        menuDialog.setMenuDialogCallback(menuDialogCallback);
        menuDialog.setCancelable(true);
        menuDialog.show();
    }

    /**
     * Runs on the handler's thread. While an export is in progress, new entries are dropped, not
     * queued, so ExportLogTask reads a list that is not changing. Entries are dropped until the
     * user confirms the export dialog.
     */
    private void updateLog(int type, String host, String data) {
        if (isExport) {
            return;
        }
        //log显示模式控制
        int model = CurrentOperator.getTcpServerBean().getShowConfigBean().getModel();
        // Model 1 stops adding entries once 1000 have been shown, until the receive area is
        // cleared or the show config is changed.
        if (model == Global.SHOW_1000_END) {//显示，最多显示1000条
            if (showEntrySize >= 1000) {
                return;
            }
        } else if (model == Global.SHOW_1000_CLEAR || model == 3) {//显示，并保存文件，仅显示最新数据
            // With model 2, entries 1 to 1000 are added one by one. On the next call the count is
            // 1000, so the list is wiped, and that entry becomes the first of a new batch with the
            // count at 1.
            if (showEntrySize != 0 && showEntrySize % 1000 == 0) {
                showEntrySize = 0;
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        }
        // Each entry is stamped with the current system date. host is null for status lines and
        // holds the sender's text for received data.
        DataBean dataBean = new DataBean(SystemUtil.getSystemDate(), host, data, type);
        dataBeanList.add(dataBean);
        dataViewAdapter.notifyDataSetChanged();
        showEntrySize++;
        // The last index is itemCount minus 1. It always exists here because an entry was just
        // added.
        dataRecyclerView.scrollToPosition(dataViewAdapter.getItemCount() - 1);
    }

    /**
     * Posts to myHandler so that work from worker, Timer, selector and IoCHub callback threads
     * touches views and the client list only on the handler's thread. Only codes 1, 4, 10, 11, 12,
     * 19 and 22 read the stored string.
     */
    private void sendMessage(int what, String key, String str) {
        sendMessage(what, key, str, null);
    }

    /**
     * obj is the client's channel for codes 1 and 4, and the sender's host text for code 10.
     */
    private void sendMessage(int what, String key, String str, Object obj) {
        // A fresh Message is built for every post. The bundle always carries the key, even when it
        // is null, so codes that pass null simply never read it.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        Bundle bundle = new Bundle();
        bundle.putString(key, str);
        msg.setData(bundle);
        // Messages are queued, so the handler sees them in the order one thread posted them. For
        // example, code 0 or code 5 from startRunnable always follows the log write made before
        // it.
        myHandler.sendMessage(msg);
    }

    /**
     * Message codes: 0 init failed, 1 client connected, 4 client left, 5 started, 7 stopped, 10
     * received, 11 sent, 12 send failed, 17 gateway started, 18 gateway stopped, 19 session
     * opened, 20 session closed, 21 session exception, 22 gateway error. Log types are 0
     * received, 1 sent, 2 failure and 3 status.
     */
    private void doHandler(Message msg) {
        switch (msg.what) {
            case Global.CHANNEL_INIT_ERROR:
                updateLog(Global.FAILED, null, getResources().getString(R.string.channel_init_failed));
                break;
            case Global.CHANNEL_CONNECT_SUCCESS:
                // The cast relies on onAcceptResult always passing the SocketChannel as obj for
                // codes 1 and 4.
                addAcceptClient((SocketChannel) msg.obj, msg.getData().getString(Global.CHANNEL_CONNECTOR_ADDRESS));
                break;
            case Global.CHANNEL_DISCONNECT:
                removeAcceptClient((SocketChannel) msg.obj, msg.getData().getString(Global.CHANNEL_DISCONNECTOR_ADDRESS));
                break;
            case Global.CHANNEL_START_SUCCESS:
                // setMenu reads isStart, which startRunnable set before posting this message.
                setMenu();
                setIoCHubBtn(false);
                updateLog(Global.SUCCESS, null, getResources().getString(R.string.channel_start_success));
                break;
            case Global.CHANNEL_STOP:
                setMenu();
                setIoCHubBtn(true);
                // The label is reset because doStop has already halted any interval or file send.
                send.setText(getResources().getString(R.string.send_data));
                // Clients are closed only after the listening socket. Any client the selector
                // still reports afterwards is closed by addAcceptClient, because isStart is now
                // false.
                closeAcceptClients();
                updateLog(Global.SUCCESS, null, getResources().getString(R.string.channel_stop));
                break;
            case Global.CHANNEL_RECEIVE:
                // For received data obj holds the sender's host text, not a channel.
                updateLog(Global.RECEIVE, (String) msg.obj, msg.getData().getString(Global.CHANNEL_RECEIVE_DATA));
                break;
            case Global.CHANNEL_SEND:
                updateLog(Global.SEND, null, msg.getData().getString(Global.CHANNEL_SEND_DATA));
                break;
            case Global.CHANNEL_SEND_FAILED:
                updateLog(Global.FAILED, null, msg.getData().getString(Global.CHANNEL_SEND_DATA_FAILED));
                break;
            case Global.IOC_HUB_START:
                // A new executor is built on each gateway start. One worker keeps relayed packets
                // in order, the queue holds 10, and anything beyond that is discarded. stopIoCHub
                // shuts it down, after which late tasks are also discarded by the same policy.
                singleThreadExecutor = new ThreadPoolExecutor(1, 1,
                        0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(10),
                        new ThreadPoolExecutor.DiscardPolicy());
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_start));
                // Manual sending is disabled while the gateway runs, so outgoing channel data
                // comes only from the session through onSessionData.
                send.setEnabled(false);
                updateLog(Global.SUCCESS, null, getResources().getString(R.string.ioc_hub_gateway_start));
                break;
            case Global.IOC_HUB_STOP:
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_stop));
                send.setEnabled(true);
                updateLog(Global.SUCCESS, null, getResources().getString(R.string.ioc_hub_gateway_stop));
                break;
            case Global.IOC_HUB_SESSION_OPEN:
                updateLog(Global.SUCCESS, null, String.format("会话打开成功,对端NodeID:%s", msg.getData().getString(Global.IoCHub_SESSION_NODE_ID)));
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_session_open));
                break;
            case Global.IOC_HUB_SESSION_CLOSE:
                updateLog(Global.SUCCESS, null, getResources().getString(R.string.ioc_hub_session_close));
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                // When a session closes, the status falls back to the gateway-started text,
                // because the gateway itself is still running.
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_start));
                break;
            case Global.IOC_HUB_SESSION_ERROR:
                updateLog(Global.FAILED, null, getResources().getString(R.string.iochub_gateway_session_error));
                iocHubStateText.setTextColor(getResources().getColor(R.color.failed));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_session_error));
                break;
            case Global.IOC_HUB_ERROR:
                updateLog(Global.FAILED, null, String.format("IoCHub网关状态异常:%s", msg.getData().getString(Global.IoCHub_ERROR_INFO)));
                iocHubStateText.setTextColor(getResources().getColor(R.color.failed));
                iocHubStateText.setText(getResources().getString(R.string.iochub_gateway_error));
                break;
            default:
                break;
        }
    }

    //handler
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            doHandler(msg);
        }
    };

    //定时器
    private void startTimer() {
        // Ticks every 1000 ms starting at once. isTimer guards against scheduling the same
        // TimerTask twice, which Timer rejects with an exception.
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    setTimerShow();
                }
            };
        }

        if (!isTimer && timer != null && timerTask != null) {
            isTimer = true;
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled for startTimer
     * to recreate them.
     */
    private void stopTimer() {
        isTimer = false;
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer = null;
        timerTask = null;
    }

    /**
     * Speed is the number of bytes since the previous one-second tick. For example, a total of
     * 5000 against a snapshot of 3000 shows 2000. A zero snapshot (first tick, or just after a
     * clear) counts the whole total as one second's worth, so 800 bytes received after a clear
     * shows 800. This runs on the Timer thread, so the labels are set through runOnUiThread.
     */
    private void setTimerShow() {
        long receiveSpeed = 0;
        if (receiveSize == 0) {
            receiveSpeed = 0;
        } else {
            if (cReceiveSize == 0) {
                receiveSpeed = receiveSize;
            } else {
                receiveSpeed = receiveSize - cReceiveSize;
            }
        }
        // The snapshot is taken after the speed is computed, so the next tick measures only the
        // following second.
        cReceiveSize = receiveSize;
        long sendSpeed = 0;
        if (sendSize == 0) {
            sendSpeed = 0;
        } else {
            if (cSendSize == 0) {
                sendSpeed = sendSize;
            } else {
                sendSpeed = sendSize - cSendSize;
            }
        }
        cSendSize = sendSize;
        // Copied into effectively final locals so the Runnable can capture them. The totals, by
        // contrast, are read again when the UI thread runs, so they may be slightly newer than the
        // speeds.
        long finalReceiveSpeed = receiveSpeed;
        long finalSendSpeed = sendSpeed;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiveDataSize.setText(String.format(Locale.getDefault(), "%d", receiveSize));
                receiveDataSpeed.setText(String.format(Locale.getDefault(), "%s", FormatUtil.getSpeedStr(finalReceiveSpeed)));
                sendDataSize.setText(String.format(Locale.getDefault(), "%d", sendSize));
                sendDataSpeed.setText(String.format(Locale.getDefault(), "%s", FormatUtil.getSpeedStr(finalSendSpeed)));
                failedDataSize.setText(String.format(Locale.getDefault(), "%d", failedSize));
            }
        });
    }

    //设置接收显示格式
    //发送显示格式
    private void setFormat(int model, int channel) {
        // The chosen format returns through formatConfigCallback, which saves it to the server
        // bean and relabels the matching button.
        FormatConfigDialog formatConfigDialog = FormatConfigDialog.newInstance(this, model, channel);
        formatConfigDialog.setFormatConfigCallback(formatConfigCallback);
        formatConfigDialog.setCancelable(false);
        formatConfigDialog.show();
    }

    //接收log配置
    private void setReceiveConfig(int channel) {
        // The dialog returns the show model and both file names through showConfigCallback.
        ShowConfigDialog showConfigDialog = ShowConfigDialog.newInstance(this, channel);
        showConfigDialog.setReceiveConfigCallback(showConfigCallback);
        showConfigDialog.setCancelable(false);
        showConfigDialog.show();
    }

    //设置发送配置
    private void setSendConfig(int channel) {
        // The previous dialog reference is dropped, so picker results go only to the newest
        // dialog.
        if (sendConfigDialog != null) {
            sendConfigDialog = null;
        }
        sendConfigDialog = SendConfigDialog.newInstance(this, channel);
        sendConfigDialog.setSendConfigCallback(sendConfigCallback);
        sendConfigDialog.setCancelable(false);
        sendConfigDialog.show();
    }

    //选择发送文件
    private void chooseSendFile() {
        // Request code 10 routes the picker result to sendConfigDialog.
        getChooseSendFilePermission(Global.CHOOSE_SEND_FILE_REQUEST_CODE);
    }

    //选择文件
    private void chooseFile(int requestCode, boolean haveStartPath, String startPath) {
        // Opens the picker in single-select mode, and its result comes back to onActivityResult
        // under requestCode. startPath is applied only when haveStartPath is true.
        LFilePicker picker = new LFilePicker();
        picker.withActivity(TCPServerCommActivity.this)
                .withRequestCode(requestCode)
                .withTitle(getResources().getString(R.string.choose_send_file))
                .withMutilyMode(false)
                .withIconStyle(1)
                .withBackIcon(0);
        if (haveStartPath) {
            picker.withStartPath(startPath);
        }
        picker.start();
    }

    /**
     * On API 30 and above, all-files access is needed. Without it, the settings screen opens and
     * no picker is shown this time. Below API 30, READ_EXTERNAL_STORAGE is requested at runtime.
     */
    private void getChooseSendFilePermission(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//判断是否安卓11及以上
            if (Environment.isExternalStorageManager()) {//已经获取了权限
                chooseFile(requestCode, false, null);
            } else {//没有获取到权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                requestManageExternalStorage.launch(intent);
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            //安卓11以下
            RxPermissions rxPermissions = new RxPermissions(this);
            // requestEachCombined emits one combined Permission. If it is granted the picker
            // opens. A denial that can still be asked again shows one toast, and a permanent
            // denial shows a different one.
            rxPermissions.requestEachCombined(permissions)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {//接受该权限
                                chooseFile(requestCode, false, null);
                            } else if (permission.shouldShowRequestPermissionRationale) {//不同意该权限
                                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.permission_failed_not_support_send_file));
                            } else {//不同意该权限且不再提示
                                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.permission_error_not_support_send_file));
                            }
                        }
                    });
        }
    }

    /**
     * Model 2 sends the configured file. Otherwise the input text is converted in the current send
     * format, and a null result sends nothing. A single send runs on its own thread and resets the
     * label at once. Interval sending keeps the stop label until stopped.
     */
    private void startSendData() throws UnsupportedEncodingException {
        int model = CurrentOperator.getTcpServerBean().getSendConfigBean().getModel();
        if (model == 2) {//发送文件
            fileWrite();
        } else {
            if (sendData.getText().length() == 0) {
                ToastUtil.show(this, getResources().getString(R.string.not_input_send_data));
            } else {
                byte[] dataBytes = FormatUtil.getArrayData(sendData.getText().toString(), CurrentOperator.getTcpServerBean().getSendFormat(), this);
                if (dataBytes == null) {
                    send.setText(getResources().getString(R.string.send_data));
                } else {
                    if (model == Global.SEND_SINGLE) {//单次发送
                        singleWrite(dataBytes);
                        // The label goes back to send right away, even though the write thread may
                        // still be running.
                        send.setText(getResources().getString(R.string.send_data));
                    } else if (model == Global.SEND_INTERVAL) {//间隔发送
                        intervalWrite(dataBytes);
                    }
                }
            }
        }
    }

    /**
     * Model 0 has nothing running to stop, so only the label is reset.
     */
    private void stopSendData() {
        int model = CurrentOperator.getTcpServerBean().getSendConfigBean().getModel();
        if (model == Global.SEND_INTERVAL) {//间隔停止
            stopIntervalWrite();
        } else if (model == 2) {//文件模式停止
            stopFileWrite();
        }
        send.setText(getResources().getString(R.string.send_data));
    }

    /**
     * Same checks as writeData, but wrapped in a Runnable for singleWrite's one-off thread.
     * currentClient is read once into client, so a target change halfway through cannot switch the
     * channel.
     */
    private Runnable writeDataInThread(byte[] dataByte) {
        return new Runnable() {
            @Override
            public void run() {
                SocketChannel client = currentClient;
                if (!isStart) {
                    ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.current_not_start));
                } else if (client == null) {
                    ToastUtil.show(TCPServerCommActivity.this, "未选择客户端");
                } else {
                    // write returns a byte count, which setWrite splits into sent and failed
                    // parts.
                    int writeResult = tcpServerChannel.write(client, dataByte);
                    setWrite(dataByte, writeResult);
                }
            }
        };
    }

    /**
     * Writes to the chosen client. Returns the number of bytes written, or 0 when the server is
     * not started or no client is chosen. SendFileThread uses this value to move its file offset.
     */
    private int writeData(byte[] dataByte) {
        int writeResult = 0;
        // Read once, so the null check and the write both use the same client even if the handler
        // changes the target meanwhile.
        SocketChannel client = currentClient;
        if (!isStart) {
            ToastUtil.show(this, getResources().getString(R.string.current_not_start));
        } else if (client == null) {
            ToastUtil.show(this, "未选择客户端");
        } else {
            // Both the interval timer and the file thread reach here, so the choice of target is
            // checked again on every tick or chunk.
            writeResult = tcpServerChannel.write(client, dataByte);
            setWrite(dataByte, writeResult);
        }
        return writeResult;
    }

    /**
     * Splits one write result into sent and failed parts. For example, with 100 bytes and a result
     * of 60, bytes 0 to 59 are logged as sent and sendSize grows by 60. Bytes 60 to 99 are logged
     * as failed and failedSize grows by 40. A result of 0 or less counts all 100 as failed. Show
     * model 4 hides these log entries, but the counters are still updated.
     */
    private void setWrite(byte[] dataByte, int writeResult) {
        int writeFormat = CurrentOperator.getTcpServerBean().getSendFormat();
        int showModel = CurrentOperator.getTcpServerBean().getShowConfigBean().getModel();
        try {
            if (writeResult > 0) {//返回值大于0
                if (writeResult == dataByte.length) {//全部发送成功
                    if (showModel != Global.COUNTING_MODE) {//非仅文件模式
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA,
                                FormatUtil.getStringDataLen(dataByte, 0, dataByte.length, writeFormat));
                    }
                    // sendSize grows by the bytes actually written. The Timer thread turns it into
                    // a speed at its next tick.
                    sendSize += writeResult;
                } else {//部分数据发送失败
                    if (showModel != Global.COUNTING_MODE) {//非仅文件模式，发送成功部分
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA,
                                FormatUtil.getStringDataLen(dataByte, 0, writeResult, writeFormat));
                    }
                    sendSize += writeResult;

                    int failedLen = dataByte.length - writeResult;
                    if (showModel != Global.COUNTING_MODE) {//非仅文件模式，发送失败数据
                        sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED,
                                FormatUtil.getStringDataLen(dataByte, writeResult, failedLen, writeFormat));
                    }
                    failedSize += failedLen;
                }
            } else {//返回值小于等于0
                if (showModel != Global.COUNTING_MODE) {//非仅文件模式，发送失败数据
                    sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED,
                            FormatUtil.getStringDataLen(dataByte, 0, dataByte.length, writeFormat));
                }
                failedSize += dataByte.length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void singleWrite(byte[] dataByte) {
        // A new thread runs the write, so the click handler returns without waiting for the
        // socket.
        new Thread(writeDataInThread(dataByte)).start();
    }

    private void intervalWrite(byte[] dataByte) {
        // The period is read from the send config when sending starts. Changing it later takes
        // effect only on the next start.
        int writeInterval = CurrentOperator.getTcpServerBean().getSendConfigBean().getInterval();
        startIntervalWrite(dataByte, writeInterval);
    }

    /**
     * The bytes are captured when sending starts, so later edits to the input are not sent until
     * sending is restarted. Timer requires a positive period in milliseconds. isInterval keeps a
     * second schedule off the running task.
     */
    private void startIntervalWrite(byte[] dataByte, int interval) {
        if (intervalTimer == null) {
            intervalTimer = new Timer();
        }
        if (intervalTimerTask == null) {
            intervalTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick sends the same captured bytes through writeData, which checks
                    // isStart and currentClient again every time.
                    writeData(dataByte);
                }
            };
        }
        if (!isInterval && intervalTimer != null && intervalTimerTask != null) {
            isInterval = true;
            // The first write happens at once (delay 0), then one every interval milliseconds. For
            // example, 500 writes at 0, 500 and 1000 ms, and so on.
            intervalTimer.schedule(intervalTimerTask, 0, interval);
        }
    }

    /**
     * Both are nulled because a cancelled Timer cannot be reused by the next startIntervalWrite.
     */
    private void stopIntervalWrite() {
        isInterval = false;
        if (intervalTimer != null) {
            intervalTimer.cancel();
            intervalTimer = null;
        }
        if (intervalTimerTask != null) {
            intervalTimerTask.cancel();
            intervalTimerTask = null;
        }
    }

    /**
     * isWrite is the stop flag shared with SendFileThread. It is set before start so the loop
     * condition holds on its first check.
     */
    private void fileWrite() {
        if (sendFileThread != null) {
            stopFileWrite();
            sendFileThread = null;
        }
        // The path comes from the send config, where onFileSend stored it after the user chose a
        // file.
        String path = CurrentOperator.getTcpServerBean().getSendConfigBean().getPath();
        sendFileThread = new SendFileThread(path);
        isWrite = true;
        sendFileThread.start();
    }

    /**
     * Clears the flag and waits for the thread to finish its current chunk, so no old thread goes
     * on beside a send started next. The thread resets the send button itself.
     */
    private void stopFileWrite() {
        if (sendFileThread != null) {
            isWrite = false;
            try {
                // join blocks the caller, which may be the main thread from stopSendData or free,
                // until the thread finishes its current chunk and leaves the loop.
                sendFileThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isExport is set before the task starts and is cleared only when the success dialog is
     * confirmed.
     */
    private void exportLog() {
        if (dataBeanList.size() == 0) {
            ToastUtil.show(this, getResources().getString(R.string.log_empty));
        } else {
            isExport = true;
            // The file name is the localized log label, then the current date string, then .txt.
            String fileName = String.format("%s%s.txt", getResources().getString(R.string.log), SystemUtil.getSystemDate());
            // Any earlier task is cancelled and dropped before a new one is built.
            if (exportLogTask != null) {
                exportLogTask.cancel(true);
                exportLogTask = null;
            }
            exportLogTask = new ExportLogTask(fileName, this, dataBeanList, new ExportLogTask.ExportLogCallback() {
                @Override
                public void onPreExecute() {
                    showLoading(getResources().getString(R.string.exporting_log));
                }

                @Override
                public void onPostExecute() {
                    hideLoading();
                    // The path shown to the user is built here from the file name; it is not a
                    // value returned by the task.
                    String path = String.format("/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Log/%s", fileName);
                    String message = String.format("%s\n%s:%s", getResources().getString(R.string.export_log_success), getResources().getString(R.string.path), path);
                    AlertDialogUtil.show(getResources().getString(R.string.notice), message, Global.NOTICE, TCPServerCommActivity.this, new AlertDialogUtil.AlertDialogCallback() {
                        @Override
                        public void onConfirm() {
                            // Only confirming the dialog clears isExport. Cancelling leaves new
                            // log entries blocked.
                            isExport = false;
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
            exportLogTask.execute();
        }
    }

    /**
     * Hands the picked log file to SystemUtil to be shared.
     */
    private void shareLog(String path) {
        SystemUtil.shareFile(path, this);
    }

    /**
     * Uses the same permission flow as getChooseSendFilePermission, but opens the picker in the
     * app's external files folder under the share request code.
     */
    private void chooseShareLog() {
        String startPath = "/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//判断是否安卓11及以上
            if (Environment.isExternalStorageManager()) {//已经获取了权限
                chooseFile(Global.CHOOSE_SHARE_LOG_REQUEST_CODE, true, startPath);
            } else {//没有获取到权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                requestManageExternalStorage.launch(intent);
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            //安卓11以下
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.requestEachCombined(permissions)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {//接受该权限
                                chooseFile(Global.CHOOSE_SHARE_LOG_REQUEST_CODE, true, startPath);
                            } else if (permission.shouldShowRequestPermissionRationale) {//不同意该权限
                                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.permission_failed_not_support_share_log));
                            } else {//不同意该权限且不再提示
                                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.permission_error_not_support_share_log));
                            }
                        }
                    });
        }
    }

    //释放全部
    private void free() {
        // The gateway is stopped first, so no session data is written to clients while they are
        // being closed. It is followed by deinit, the server and its clients, the counter Timer,
        // the log list and any export.
        stopIoCHub();
        IoCHubManager.deInitIoCHub();
        // doStop may join the file thread, so free can wait for a chunk to finish sending.
        doStop();
        // Called directly rather than through code 7, because the activity may finish before a
        // queued message could run.
        closeAcceptClients();
        stopTimer();
        dataBeanList.clear();
        dataViewAdapter.notifyDataSetChanged();
        if (exportLogTask != null) {
            exportLogTask.cancel(true);
        }
    }

    //返回键
    private void setBack() {
        // A running channel needs confirmation before exit.
        if (!isStart) {
            free();
            finish();
        } else {
            AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.stop_and_exit), Global.JUDGE, TCPServerCommActivity.this, new AlertDialogUtil.AlertDialogCallback() {
                @Override
                public void onConfirm() {
                    free();
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void showLoading(String str) {
        DialogUtil.getInstance().showLoadingDialog(this, str);
    }

    private void hideLoading() {
        DialogUtil.getInstance().hideLoadingDialog();
    }

    //按键监听
    @Override
    public void onBackPressed() {
        // Back presses go through setBack, so a running server asks for confirmation. super is not
        // called, so the activity finishes only through setBack.
        setBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // free runs here as well, so after setBack it runs a second time when the activity is
        // destroyed.
        free();
    }

    //文件发送线程
    private class SendFileThread extends Thread {
        String filePath;

        SendFileThread(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void run() {
            // The size is read once before the loop. A totalSize of 0 skips the loop entirely and
            // only resets the button.
            long totalSize = FileUtil.getFileSize(filePath, TCPServerCommActivity.this);
            long hasSize = 0;
            while (isWrite && hasSize < totalSize) {
                byte[] result = FileUtil.readDataFromFile(filePath, hasSize, Global.SINGLE_SEND_FILE_MAX_SIZE, TCPServerCommActivity.this);
                // A null from the reader ends the loop at once, and the button reset below still
                // runs.
                if (result == null) {
                    break;
                }
                int length = writeData(result);
                // The offset advances only by the bytes writeData reports as sent. When it returns
                // 0 (server not started, no client chosen or write failed), the same chunk is read
                // and sent again until isWrite is cleared. While every write completes, the offsets
                // run 0, 10240, 20480 and so on.
                hasSize += length;

                //本次发送完成后延时，可根据实际硬件速率调整延时周期
                try {
                    // Asks for a pause of 1000 nanoseconds between chunks. The actual pause
                    // depends on the platform timer.
                    Thread.sleep(0, 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // This runs however the loop ended (stop, end of file or read failure), so the send
            // button always returns to its idle label on the UI thread.
            isWrite = false;
            //界面只能在主线程更新
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    send.setText(getResources().getString(R.string.send_data));
                }
            });
        }
    }

    /**
     * Saves the chosen format to the server bean and relabels the matching format button. Model
     * values match the ones passed by setFormat.
     */
    public FormatConfigDialog.FormatConfigCallback formatConfigCallback = new FormatConfigDialog.FormatConfigCallback() {
        @Override
        public void onFormatResult(int model, int format) {
            if (model == 0) {
                CurrentOperator.getTcpServerBean().setReceiveFormat(format);
                if (format == Global.HEX) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
                } else if (format == Global.GBK) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
                } else if (format == Global.UTF) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
                } else if (format == Global.ASCII) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));
                }
            } else if (model == 1) {
                CurrentOperator.getTcpServerBean().setSendFormat(format);
                if (format == Global.HEX) {
                    sendShowFormat.setText(getResources().getString(R.string.show_format_hex));
                } else if (format == Global.GBK) {
                    sendShowFormat.setText(getResources().getString(R.string.show_format_gbk));
                } else if (format == Global.UTF) {
                    sendShowFormat.setText(getResources().getString(R.string.show_format_utf));
                } else if (format == Global.ASCII) {
                    sendShowFormat.setText(getResources().getString(R.string.show_format_ascii));
                }
            }
        }
    };

    public ShowConfigDialog.ShowConfigCallback showConfigCallback = new ShowConfigDialog.ShowConfigCallback() {
        @Override
        public void onConfigResult(int model, String fileName, String compareFileName) {
            // Without this reset, a count left near 1000 would make model 1 refuse entries, or
            // models 2 and 3 wipe the list, right after the switch.
            showEntrySize = 0;//清空显示计数，避免异常清空
            CurrentOperator.getTcpServerBean().getShowConfigBean().setModel(model);
            CurrentOperator.getTcpServerBean().getShowConfigBean().setFileName(fileName);
            CurrentOperator.getTcpServerBean().getShowConfigBean().setCompareFileName(compareFileName);
        }
    };

    /**
     * Stores the chosen send mode in the server bean and relabels sendConfig. It is reached only
     * while no send is running, because the sendConfig click refuses to open the dialog otherwise.
     */
    public SendConfigDialog.SendConfigCallback sendConfigCallback = new SendConfigDialog.SendConfigCallback() {
        @Override
        public void onSingleSend() {
            // Non-file modes clear the stored path, so only model 2 carries one.
            CurrentOperator.getTcpServerBean().getSendConfigBean().setModel(Global.SEND_SINGLE);
            CurrentOperator.getTcpServerBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_single));
        }

        @Override
        public void onIntervalSend(int interval) {
            CurrentOperator.getTcpServerBean().getSendConfigBean().setModel(Global.SEND_INTERVAL);
            // The interval is stored as given. startIntervalWrite later uses it as the Timer
            // period in milliseconds.
            CurrentOperator.getTcpServerBean().getSendConfigBean().setInterval(interval);
            CurrentOperator.getTcpServerBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_interval));
        }

        @Override
        public void onFileSend(String path) {
            CurrentOperator.getTcpServerBean().getSendConfigBean().setModel(2);
            CurrentOperator.getTcpServerBean().getSendConfigBean().setPath(path);
            sendConfig.setText(getResources().getString(R.string.send_file));
        }

        @Override
        public void onChooseFile() {
            chooseSendFile();
        }

        @Override
        public void onClose() {
            // Clearing the reference makes onActivityResult ignore picker results that arrive
            // after the dialog has closed.
            sendConfigDialog = null;
        }
    };

    /**
     * Changes only the send target. A running interval or file send uses the new client on its
     * next write, because writeData reads currentClient each time.
     */
    private TCPServerChooseClientDialog.TCPServerChooseClientCallback chooseClientCallback = new TCPServerChooseClientDialog.TCPServerChooseClientCallback() {
        @Override
        public void onChooseResult(SocketChannel socketChannel) {
            // null keeps the current target, and so does a client that left while the dialog was
            // open.
            if (socketChannel != null && acceptClientList.contains(socketChannel)) {
                currentClient = socketChannel;
                showCurrentClient();
            }
        }
    };

    /**
     * Applies the debug model and then saves it, so loadView restores the same send-area
     * visibility next time.
     */
    private MenuDialog.MenuDialogCallback menuDialogCallback = new MenuDialog.MenuDialogCallback() {
        @Override
        public void onDebugModel(int model) {
            if (model == 0) {
                sendLayout.setVisibility(View.VISIBLE);
            } else if (model == 1) {
                sendLayout.setVisibility(View.GONE);
            }
            CurrentOperator.getTcpServerBean().getDebugModelBean().setDebugModel(model);
        }

        @Override
        public void onExportLog() {
            exportLog();
        }

        @Override
        public void onShareLog() {
            chooseShareLog();
        }
    };

    /**
     * Carries the gateway dialog's requests into IoCHubManager and reports immediate outcomes back
     * to the dialog. Asynchronous outcomes come later through ioCHubAllCallback.
     */
    private IoCHubGatewayDialog.IoCHubGatewayCallback ioCHubGatewayCallback = new IoCHubGatewayDialog.IoCHubGatewayCallback() {
        @Override
        public void onStartIoCHub() {
            // The dialog is told the start failed here because no onStartResult will follow.
            if (CurrentOperator.getTcpServerBean().getLocalPort() == 10000) {//IoCHub默认端口冲突
                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.port_conflicts));
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.startIoCHubResult(false);
                }
            } else {
                // The result arrives later through onStartResult; a stop cleared the callback.
                IoCHubManager.setIoCHubAllCallback(ioCHubAllCallback);
                IoCHubManager.startIoCHub();
            }
        }

        @Override
        public void onStopIoCHub() {
            // stopIoCHub clears the gateway callback. onStartIoCHub registers it again before the
            // next start.
            stopIoCHub();
            // Code 18 re-enables manual sending and relabels the gateway status on the main
            // thread.
            sendMessage(Global.IOC_HUB_STOP, null, null);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.stopIoCHubEnd();
            }
        }

        @Override
        public void onOpenSession(String nodeId, String password) {
            // Only one session is held at a time.
            if (CurrentOperator.getSessionBean() != null) {//已有会话存在
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(false);
                }
                ToastUtil.show(TCPServerCommActivity.this, "已有会话存在");
            } else {
                try {
                    // Success or failure arrives later through onSessionOpenSuccess or
                    // onSessionOpenFailure.
                    IoCHubManager.sessionOpen(nodeId, password);
                } catch (IoCHubException e) {
                    // A synchronous failure is reported straight away, because no open callback
                    // will follow it.
                    ToastUtil.show(TCPServerCommActivity.this, e.getErrorCode() + ":" + e.getErrorMessage());
                    if (ioCHubGatewayDialog != null) {
                        ioCHubGatewayDialog.openSessionResult(false);
                    }
                }
            }
        }

        @Override
        public void onCloseSession() {
            // Because closeSession clears the session bean, a later onSessionClose for the same
            // node finds no match and does not log the close a second time.
            closeSession();
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.sessionCloseEnd();
            }
            sendMessage(Global.IOC_HUB_SESSION_CLOSE, null, null);//通知日志框
        }

        @Override
        public void onClose() {
            ioCHubGatewayDialog = null;
        }

        @Override
        public void onCopyResult(boolean result) {
            if (result) {
                ToastUtil.show(TCPServerCommActivity.this, getResources().getString(R.string.copy_local_node_id_success));
            }
        }
    };

    /**
     * UI changes go through sendMessage, while toasts and dialog results are issued directly from
     * the callback.
     */
    private IoCHubManager.IoCHubAllCallback ioCHubAllCallback = new IoCHubManager.IoCHubAllCallback() {
        @Override
        public void onStartResult(boolean result, int errorCode) {
            LogUtil.tcpServerLog("onStartResult:" + result);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.startIoCHubResult(result);
            }
            if (result) {
                // Only the flag is set here. The relay executor is built when the handler
                // processes code 17.
                isStartIoCHub = true;
                sendMessage(Global.IOC_HUB_START, null, null);
                ToastUtil.show(TCPServerCommActivity.this, "启动成功");
            } else {
                ToastUtil.show(TCPServerCommActivity.this, IoCHubManager.getErrorInfo(errorCode));
            }
        }

        @Override
        public void onSessionOpenSuccess(int sessionId, String nodeId) {
            LogUtil.tcpServerLog("onSessionOpenSuccess:" + sessionId + nodeId);
            // A second success while a session is held is ignored.
            if (CurrentOperator.getSessionBean() != null) {//已有会话存在
                return;
            }
            LogUtil.IoCHubClientLog("onSessionOpenSuccess：" + nodeId);
            // The transfer type is looked up from the manager by the new session id.
            int transferType = IoCHubManager.getTransferType(sessionId);
            // Only transfer types 1 to 3 are accepted. Any other type is reported as a failure and
            // no session is stored.
            if (transferType == 1
                    || transferType == 2
                    || transferType == 3) {
                LogUtil.IoCHubClientLog("获取的会话类型：" + transferType);
                // Stored in CurrentOperator, where onReceiveData, onSessionData and closeSession
                // all find it.
                CurrentOperator.setSessionBean(new SessionBean(nodeId, sessionId, transferType));
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(true);
                }
                sendMessage(Global.IOC_HUB_SESSION_OPEN, Global.IoCHub_SESSION_NODE_ID, nodeId);
            } else {
                ToastUtil.show(TCPServerCommActivity.this, "获取会话传输类型异常");
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(false);
                }
            }

        }

        @Override
        public void onSessionOpenFailure(String nodeId, int errorCode) {
            LogUtil.IoCHubClientLog("会话打开失败：" + nodeId);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.openSessionResult(false);
            }
            ToastUtil.show(TCPServerCommActivity.this, "打开会话失败");
        }

        @Override
        public void onSessionData(int sessionID, byte[] bytes) {
            // Data from other session ids is ignored. Data arriving while the server is stopped or
            // no client is chosen is dropped. Forwarded data goes to the chosen client and is
            // counted as sent like manual sends.
            if (CurrentOperator.getSessionBean() != null && sessionID == CurrentOperator.getSessionBean().getSessionID()) {
                //TCPServer接收IoCHub数据
                if (!isStart || currentClient == null) {
                    return;
                }
                // writeData counts the forwarded bytes in sendSize or failedSize and logs them,
                // exactly as for a manual send.
                writeData(bytes);
            }
        }

        @Override
        public void onSessionTransferType(int sessionID, int typeByte) {
            LogUtil.tcpServerLog("onSessionTransferType:" + sessionID + typeByte);
            // The stored session's comm type is updated only when the ids match.
            if (CurrentOperator.getSessionBean() != null && CurrentOperator.getSessionBean().getSessionID() == sessionID) {
                CurrentOperator.getSessionBean().setCommType(typeByte);
            }
        }

        @Override
        public void onSessionException(int sessionID) {
            LogUtil.tcpServerLog("onSessionException:" + sessionID);
            if (CurrentOperator.getSessionBean() != null && CurrentOperator.getSessionBean().getSessionID() == sessionID) {
                // State -1 marks the stored session as failed. It stays stored until it is closed.
                CurrentOperator.getSessionBean().setState(-1);
            }
            // Code 21 is posted whatever the session id is, so the status turns to the error text
            // even for a session that is not stored.
            sendMessage(Global.IOC_HUB_SESSION_ERROR, null, null);
        }

        @Override
        public void onSessionClose(int sessionID, String nodeId) {
            LogUtil.IoCHubClientLog("会话关闭：" + nodeId);
            // Matched by node id, where the other callbacks match by session id.
            if (CurrentOperator.getSessionBean() != null && CurrentOperator.getSessionBean().getNodeID().equals(nodeId)) {
                // The close is posted to the log before the bean is cleared, and a later event for
                // the same node then finds no bean.
                sendMessage(Global.IOC_HUB_SESSION_CLOSE, null, null);
                CurrentOperator.setSessionBean(null);
                ToastUtil.show(TCPServerCommActivity.this, "会话关闭");
            }
        }

        @Override
        public void onException(int errorCode) {
            LogUtil.tcpServerLog("onException:" + IoCHubManager.getErrorInfo(errorCode));
            // The error text is looked up once for the log line and once more for the message
            // posted to the handler.
            sendMessage(Global.IOC_HUB_ERROR, Global.IoCHub_ERROR_INFO, IoCHubManager.getErrorInfo(errorCode));
        }
    };
}
