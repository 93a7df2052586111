/*
 * Runs a UDP multicast debugging screen. Joining and leaving the group happen on a worker thread
 * through UDPMulticastSocket. Typed text can be sent once or on a repeating timer, and a file can
 * be streamed in chunks, while received and sent data appear in a RecyclerView log. Worker
 * threads, timer tasks and socket or gateway callbacks never touch views directly; they post
 * Messages to myHandler, whose doHandler updates the menu, buttons and log through updateLog. A
 * one-second timer turns the shared byte counters into totals and per-second speeds, and an
 * optional IoC-Hub gateway relays received datagrams to an open session and writes that session's
 * data back to the group.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.net.SocketAddress;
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
 * Implements the socket's channel callback, so each datagram and its sender arrive in
 * onReceiveData. Settings are read from and written to CurrentOperator.getUDPMulticastBean() and
 * are not copied into fields, so every dialog change is seen by the next send or receive.
 */
public class UDPMulticastCommActivity extends AppCompatActivity implements UDPMulticastSocket.UDPMulticastChannelCallback {
    Toolbar commToolbar;
    Button setIocHub;
    TextView iocHubStateText;

    /**
     * Statistic labels written once a second by setTimerShow on the UI thread from receiveSize,
     * sendSize and failedSize and the speeds derived from them.
     */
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
    Button send;
    TextView chooseConnect;
    LinearLayout sendLayout;

    private Menu menu;

    private List<DataBean> dataBeanList;
    private DataViewAdapter dataViewAdapter;
    private UDPMulticastSocket udpMulticastSocket;
    /**
     * Becomes true only after init and start both succeed on the start thread, and false first
     * thing in doStop. writeData, writeDataInThread, onSessionData and setBack all read it to
     * decide whether sending or leaving needs the group to be joined.
     */
    private boolean isStart = false;

    /**
     * Statistics timer and its task. isTimer keeps startTimer from scheduling the same TimerTask
     * twice, which java.util.Timer rejects with IllegalStateException.
     */
    private Timer timer;
    private TimerTask timerTask;
    private boolean isTimer = false;

    /**
     * Repeating-send timer and task. They are set to null on every stop, because a cancelled Timer
     * or TimerTask cannot be scheduled again and startIntervalWrite must build new ones.
     */
    private Timer intervalTimer;
    private TimerTask intervalTimerTask;
    private boolean isInterval = false;

    /**
     * Running byte totals. They are written from socket, timer and send threads and read by
     * setTimerShow.
     */
    private long receiveSize;
    private long sendSize;
    private long failedSize;
    /**
     * Totals seen at the previous statistics tick. The difference from the current total is the
     * byte count for the last second.
     */
    private long cReceiveSize;
    private long cSendSize;

    /**
     * Set only when onStartResult reports success, and cleared in stopIoCHub. onReceiveData relays
     * to the gateway only while it is true and a session exists.
     */
    private boolean isStartIoCHub = false;//是否已启动网关

    private SendFileThread sendFileThread;
    private ExportLogTask exportLogTask;

    /**
     * While true, updateLog drops every new entry, so the list handed to ExportLogTask is not
     * changed during the export. It is cleared only when the export notice is confirmed.
     */
    private boolean isExport = false;
    private boolean isShow = true;
    /**
     * Loop flag of SendFileThread. fileWrite sets it before starting the thread, and stopFileWrite
     * or the thread itself clears it.
     */
    private boolean isWrite = false;
    /**
     * Number of log entries added since the last clear or show-config change. updateLog uses it
     * for the 1000-entry cap and wrap.
     */
    private long showEntrySize;

    /**
     * Created anew on each IOC_HUB_START message and shut down in stopIoCHub. It carries
     * IoCHubWriteTask jobs so gateway writes never run on the socket's callback thread.
     */
    private ExecutorService singleThreadExecutor;

    /**
     * Registered only on Android 11 and later and left null below. It is launched only inside the
     * matching version branches.
     */
    private ActivityResultLauncher<Intent> requestManageExternalStorage;

    private IoCHubGatewayDialog ioCHubGatewayDialog;//IoC-Hub网关设置对话框
///////////////////////////////////////////////////
///////////////////Activity载入/////////////////////
///////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_main_layout);
        // The order matters: views are bound before initView uses the toolbar, the list and
        // adapter are created in initVariable before setRecyclerView attaches them, and loadView
        // reads the bean only after the labels exist.
        bindView();
        // The gateway callback is registered at creation, so gateway events reach this activity
        // before the gateway dialog is ever opened.
        initIoCHub();
        initView();
        initVariable();
        setRecyclerView();
        setClickedListener();
        loadView();
        // Statistics start ticking at once, whether or not the group has been joined, so all
        // counters show 0 until traffic flows.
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

    private void initIoCHub() {
        IoCHubManager.initIoCHub();
        IoCHubManager.setIoCHubAllCallback(ioCHubAllCallback);
    }

    private void initView() {
        setSupportActionBar(commToolbar);
        // The title comes from the configuration name, and the subtitle is "host:port" of the
        // multicast group, formatted with the device locale.
        getSupportActionBar().setTitle(CurrentOperator.getUDPMulticastBean().getName());
        String subtitle = String.format(Locale.getDefault(), "%s:%d",
                CurrentOperator.getUDPMulticastBean().getMulticastHost(), CurrentOperator.getUDPMulticastBean().getMulticastPort());
        getSupportActionBar().setSubtitle(subtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void loadView() {
        // Debug model 0 shows the send panel and 1 hides it. Any other value leaves the visibility
        // from the layout. onDebugModel applies the same mapping when it changes.
        int debugMode = CurrentOperator.getUDPMulticastBean().getDebugModelBean().getDebugModel();
        if (debugMode == 0) {
            sendLayout.setVisibility(View.VISIBLE);
        } else if (debugMode == 1) {
            sendLayout.setVisibility(View.GONE);
        }
        // Labels for the receive and send formats. A value outside HEX, GBK, UTF and ASCII leaves
        // the label text from the layout.
        int receiveFormat = CurrentOperator.getUDPMulticastBean().getReceiveFormat();
        if (receiveFormat == Global.HEX) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
        } else if (receiveFormat == Global.GBK) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        } else if (receiveFormat == Global.UTF) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
        } else if (receiveFormat == Global.ASCII) {
            receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));
        }
        int sendFormat = CurrentOperator.getUDPMulticastBean().getSendFormat();
        if (sendFormat == Global.HEX) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_hex));
        } else if (sendFormat == Global.GBK) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        } else if (sendFormat == Global.UTF) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_utf));
        } else if (sendFormat == Global.ASCII) {
            sendShowFormat.setText(getResources().getString(R.string.show_format_ascii));
        }
        // The literal 2 is the file-send model. It matches the value stored by onFileSend and
        // tested in startSendData, stopSendData and the label code.
        int sendConfigModel = CurrentOperator.getUDPMulticastBean().getSendConfigBean().getModel();
        if (sendConfigModel == Global.SEND_SINGLE) {
            sendConfig.setText(getResources().getString(R.string.send_single));
        } else if (sendConfigModel == Global.SEND_INTERVAL) {
            sendConfig.setText(getResources().getString(R.string.send_interval));
        } else if (sendConfigModel == 2) {
            sendConfig.setText(getResources().getString(R.string.send_file));
        }
    }

    private void initVariable() {
        dataBeanList = new ArrayList<>();
        dataViewAdapter = new DataViewAdapter(dataBeanList, this);
        // The activity is passed twice; the second is the UDPMulticastChannelCallback that
        // receives onReceiveData. The socket is created once per activity, and start and stop
        // reuse it.
        udpMulticastSocket = new UDPMulticastSocket(this, CurrentOperator.getUDPMulticastBean(), this);

        // registerForActivityResult must be called before the activity is started, which is why it
        // happens during onCreate. The callback only reports a failure; on success the user has to
        // tap the file or share action again to open the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestManageExternalStorage = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if (!Environment.isExternalStorageManager()) {
                                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.permission_failed));
                            }
                        }
                    }
            );
        }
    }

    private void setRecyclerView() {
        // The adapter wraps dataBeanList itself, so updateLog and the clear actions change that
        // list and then call notifyDataSetChanged.
        dataRecyclerView.setAdapter(dataViewAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dataRecyclerView.setLayoutManager(layoutManager);
    }

    private void setClickedListener() {
        setIocHub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens in the state matching isStartIoCHub. It is kept in a field so
                // the asynchronous gateway callbacks can report start and session results to it,
                // and onClose clears it.
                ioCHubGatewayDialog = IoCHubGatewayDialog.newInstance(isStartIoCHub, UDPMulticastCommActivity.this);
                ioCHubGatewayDialog.setIoCHubGatewayCallback(ioCHubGatewayCallback);
                ioCHubGatewayDialog.setCancelable(false);
                ioCHubGatewayDialog.show();
            }
        });
        receiveShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFormat(0, Global.UDP_MULTICAST_CHANNEL);
            }
        });
        receiveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReceiveConfig(Global.UDP_MULTICAST_CHANNEL);
            }
        });

        receiveClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The receive totals and the entry count are reset together with the list, so the
                // 1000-entry cap or wrap starts over. With both receive totals at 0, the next tick
                // reports the bytes received since the clear as the speed.
                receiveSize = 0;
                cReceiveSize = 0;
                showEntrySize = 0;
                isShow = true;
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        });

        sendShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFormat(1, Global.UDP_MULTICAST_CHANNEL);
            }
        });
        sendConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While an interval or file send runs, the button reads stop and the send mode
                // cannot be changed. This keeps stopSendData stopping the same mode that was
                // started.
                if (send.getText().toString().equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {
                    ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.stop_send_data_first));
                    return;
                }
                setSendConfig(Global.UDP_MULTICAST_CHANNEL);
            }
        });

        sendClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the send totals and the text box are cleared; failedSize keeps counting.
                sendSize = 0;
                cSendSize = 0;
                sendData.setText("");
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the send state. It is switched to stop before
                // startSendData, so the single-send and conversion-failure paths set it back
                // themselves, and SendFileThread resets it when the file ends.
                String sendBtnText = send.getText().toString();
                if (sendBtnText.equalsIgnoreCase(getResources().getString(R.string.send_data))) {
                    // Only starting a send requires a joined group. Stopping is allowed at any
                    // time.
                    if (!isStart) {
                        ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.current_not_start_udp_multicast));
                        return;
                    }
                    try {
                        send.setText(getResources().getString(R.string.stop_send_data));
                        startSendData();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (sendBtnText.equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {
                    stopSendData();
                }
            }
        });
    }

///////////////////////////////////////////////////
///////////////////Activity创建菜单/////////////////////
///////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.udp_mult_comm_muen, menu);
        // Kept for setMenu, which toggles join and quit after the join and stop messages are
        // handled.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

///////////////////////////////////////////////////
///////////////////IoCHub网关/////////////////////
///////////////////////////////////////////////////
    private void closeSession() {
        // The bean is cleared even when sessionClose returns a nonzero error code, so the activity
        // no longer treats the session as open in any case.
        if (CurrentOperator.getSessionBean() != null) {
            int errorCode = IoCHubManager.sessionClose(CurrentOperator.getSessionBean().getSessionID());
            if (errorCode != 0) {
                ToastUtil.show(this, "关闭会话失败");
            }
            CurrentOperator.setSessionBean(null);
        }
    }

    private void stopIoCHub() {
        // The session is closed before the gateway stops, and the callback is removed so late
        // gateway events no longer reach this activity. shutdown lets queued relay tasks finish
        // but rejects new ones.
        closeSession();
        IoCHubManager.stopIoCHub();
        IoCHubManager.setIoCHubAllCallback(null);
        isStartIoCHub = false;

        if (singleThreadExecutor != null) {
            singleThreadExecutor.shutdown();
        }
    }

///////////////////////////////////////////////////
///////////////////开启客户端/////////////////////
///////////////////////////////////////////////////
    private void setMenu() {
        // Join is visible only while not joined, and quit only while joined.
        menu.findItem(R.id.join).setVisible(!isStart);
        menu.findItem(R.id.quit).setVisible(isStart);
    }

    /**
     * The gateway button is disabled on a successful join and enabled again on CHANNEL_STOP.
     */
    private void setIoCHubBtn(boolean isEnabled) {
        setIocHub.setEnabled(isEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.join:
                // Joining runs on a new thread so socket setup stays off the UI thread. Its
                // outcome comes back through sendMessage.
                start();
                break;
            case R.id.quit:
                stop();
                break;
            case R.id.menuList:
                showMenu(Global.UDP_MULTICAST_CHANNEL);
                break;
            case android.R.id.home:
                // The toolbar up arrow goes through the same stop-confirmation path as the back
                // key.
                setBack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

///////////////////////////////////////////////////
///////////////////Activity回调/////////////////////
///////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from LFilePicker, told apart by request code. Send-file results go to the open
        // send-config dialog, and a cancel hands it null so it knows nothing was chosen.
        if (requestCode == Global.CHOOSE_SEND_FILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The picker runs in single-selection mode, so only the first path is used.
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                if (sendConfigDialog != null) {
                    sendConfigDialog.setChooseFile(list.get(0));
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (sendConfigDialog != null) {
                    sendConfigDialog.setChooseFile(null);
                }
            }
        } else if (requestCode == Global.CHOOSE_SHARE_LOG_REQUEST_CODE) {
            // A cancelled share pick does nothing.
            if (resultCode == RESULT_OK) {
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                shareLog(list.get(0));
            }
        }
    }

/**
 * 连接的回调
 */

    @Override
    public void onReceiveData(SocketAddress socketAddress, byte[] dataBytes) {
        try {
            // Counted before the show mode is checked, so bytes written to file or not shown (mode
            // 4) still appear in the totals and speed.
            receiveSize = receiveSize + dataBytes.length;
            // The relay executor has one thread, a queue of 10 and DiscardPolicy. When the gateway
            // falls behind by more than that, newly submitted datagrams are dropped instead of
            // blocking the receive path.
            if (isStartIoCHub && CurrentOperator.getSessionBean() != null) {
                singleThreadExecutor.execute(
                        new IoCHubWriteTask(CurrentOperator.getSessionBean().getSessionID(), dataBytes)
                );
            }
            // Show model 3 appends the raw bytes to the named file, and the counting mode only
            // counts. Every other model formats the bytes for the on-screen log.
            int showModel = CurrentOperator.getUDPMulticastBean().getShowConfigBean().getModel();
            if (showModel == 3) {//写入文件
                FileUtil.writeDataToFile(Global.RECORD, CurrentOperator.getUDPMulticastBean().getShowConfigBean().getCompareFileName(), dataBytes, this);
            } else if (showModel == Global.COUNTING_MODE) {

            } else {
                int receiveFormat = CurrentOperator.getUDPMulticastBean().getReceiveFormat();
                String data = FormatUtil.getStringDataLen(dataBytes, 0, dataBytes.length, receiveFormat);
                // Each log line is "[sender host] data", with the data rendered in the current
                // receive format.
                String hex = "[" + SystemUtil.getHost(socketAddress) + "] " + data;
                // The line is posted rather than added here because updateLog changes the adapter
                // and must run on the UI thread.
                sendMessage(Global.CHANNEL_RECEIVE, Global.CHANNEL_RECEIVE_DATA, hex);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

///////////////////////////////////////////////////
///////////////////开启客户端/////////////////////
///////////////////////////////////////////////////
    private void start() {
        new Thread(startRunnable()).start();
    }

    private Runnable startRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // isStart is set only after start returns, so no send is accepted before the
                // socket is running. On failure, close releases whatever init opened; the error
                // message has already been posted by udpMulticastSocketInit.
                if (udpMulticastSocketInit()) {
                    udpMulticastSocket.start();
                    isStart = true;
                    sendMessage(Global.MULTICAST_JOIN_SUCCESS, null, null);
                } else {
                    udpMulticastSocket.close();
                }
            }
        };
    }

    private boolean udpMulticastSocketInit() {
        // Turns an IOException from init into false after logging it and posting
        // CHANNEL_INIT_ERROR, so the caller only has to clean up.
        try {
            udpMulticastSocket.init();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.udpMulticastLog("start error:" + e.getMessage());
            sendMessage(Global.CHANNEL_INIT_ERROR, null, null);
            return false;
        }
    }

///////////////////////////////////////////////////
///////////////////关闭客户端/////////////////////
///////////////////////////////////////////////////
    private void stop() {
        // The UI part of stopping (menu, gateway button, send label and log line) goes through the
        // handler, so stop and its effects appear in order with other messages.
        doStop();
        sendMessage(Global.CHANNEL_STOP, null, null);
    }

    private void doStop() {
        // isStart is cleared before the socket closes, so running timer and file sends see it and
        // stop writing through writeData. Then the interval timer is cancelled and the file thread
        // is joined.
        isStart = false;
        udpMulticastSocket.close();

        stopIntervalWrite();
        stopFileWrite();
    }


///////////////////////////////////////////////////
///////////////////Log显示菜单/////////////////////
///////////////////////////////////////////////////
    private void showMenu(int channel) {
        // MenuDialog offers export, share and the debug-mode switch. Its choices come back through
        // menuDialogCallback.
        MenuDialog menuDialog = MenuDialog.newInstance(this, channel);
        menuDialog.setMenuDialogCallback(menuDialogCallback);
        menuDialog.setCancelable(true);
        menuDialog.show();
    }

    private MenuDialog.MenuDialogCallback menuDialogCallback = new MenuDialog.MenuDialogCallback() {

        @Override
        public void onExportLog() {
            exportLog();
        }

        @Override
        public void onShareLog() {
            chooseShareLog();
        }

        @Override
        public void onDebugModel(int mode) {
            // Applies the same mapping as loadView and stores the mode on the bean, so it survives
            // the next loadView.
            if (mode == 0) {
                sendLayout.setVisibility(View.VISIBLE);
            } else if (mode == 1) {
                sendLayout.setVisibility(View.GONE);
            }
            CurrentOperator.getUDPMulticastBean().getDebugModelBean().setDebugModel(mode);
        }
    };

    private void updateLog(int type, String data) {
        // During an export, entries are dropped, not queued, until the notice is confirmed.
        if (isExport) {
            return;
        }
        int showModel = CurrentOperator.getUDPMulticastBean().getShowConfigBean().getModel();
        // SHOW_1000_END stops adding once 1000 entries are shown, until a receive clear or a
        // show-config change resets the count.
        if (showModel == Global.SHOW_1000_END) {
            if (showEntrySize >= 1000) {
                return;
            }
        } else if (showModel == Global.SHOW_1000_CLEAR || showModel == 3) {
            if (showEntrySize != 0 && showEntrySize%1000 == 0) {
                showEntrySize = 0;
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        }
        // Each entry is stamped with the current system date when it is added.
        DataBean dataBean = new DataBean(SystemUtil.getSystemDate(), null, data, type);
        dataBeanList.add(dataBean);
        dataViewAdapter.notifyDataSetChanged();
        showEntrySize += 1;
        // Keeps the newest entry in view.
        dataRecyclerView.scrollToPosition(dataViewAdapter.getItemCount() - 1);
    }

///////////////////////////////////////////////////
///////////////////收发/////////////////////
///////////////////////////////////////////////////
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            doHandler(msg);

        }
    };

    /**
     * Handler.sendMessage may be called from any thread, which lets socket, timer, file and
     * gateway threads hand UI work over. The optional text goes into the Bundle under dataName.
     */
    private void sendMessage(int what, String dataName, String data) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(dataName, data);
        message.setData(bundle);
        myHandler.sendMessage(message);
    }

    private void doHandler(Message msg) {
        switch (msg.what) {
            case Global.CHANNEL_INIT_ERROR:
                updateLog(Global.FAILED, getResources().getString(R.string.channel_init_failed));
                break;
            case Global.CHANNEL_STOP:
                // Undoes the join state: the join item returns, the gateway button is enabled, and
                // any send in progress shows the send label again.
                setMenu();
                setIoCHubBtn(true);
                send.setText(getResources().getString(R.string.send_data));
                updateLog(Global.SUCCESS, getResources().getString(R.string.channel_stop));
                break;
            case Global.CHANNEL_RECEIVE:
                updateLog(Global.RECEIVE, msg.getData().getString(Global.CHANNEL_RECEIVE_DATA));
                break;
            case Global.CHANNEL_SEND:
                updateLog(Global.SEND, msg.getData().getString(Global.CHANNEL_SEND_DATA));
                break;
            case Global.CHANNEL_SEND_FAILED:
                updateLog(Global.FAILED, msg.getData().getString(Global.CHANNEL_SEND_DATA_FAILED));
                break;
            case Global.MULTICAST_JOIN_SUCCESS:
                // The gateway button is locked while joined, so the gateway cannot be started or
                // stopped during a multicast session.
                setMenu();
                setIoCHubBtn(false);
                updateLog(Global.SUCCESS, getResources().getString(R.string.multicast_join_success));
                break;
            case Global.MULTICAST_JOIN_FAILED:
                setMenu();
                updateLog(Global.SUCCESS, getResources().getString(R.string.multicast_join_failed));
                break;

            case Global.IOC_HUB_START://网关启动
                // A fresh single-thread executor for each gateway start, because stopIoCHub shuts
                // the previous one down. A full queue of 10 makes DiscardPolicy drop new relay
                // tasks silently.
                singleThreadExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(10), new ThreadPoolExecutor.DiscardPolicy());
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_start));
                // Manual sends are blocked while the gateway runs. Outgoing data then comes only
                // from the session through onSessionData, and IOC_HUB_STOP enables the button
                // again.
                send.setEnabled(false);
                updateLog(Global.SUCCESS, getResources().getString(R.string.ioc_hub_gateway_start));
                break;
            case Global.IOC_HUB_STOP://网关停止
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_stop));
                send.setEnabled(true);
                updateLog(Global.SUCCESS, getResources().getString(R.string.ioc_hub_gateway_stop));
                break;
            case Global.IOC_HUB_SESSION_OPEN://对端连接
                // The peer's node ID arrives in the Bundle under IoCHub_SESSION_NODE_ID, put there
                // by onSessionOpenSuccess.
                updateLog(Global.SUCCESS, String.format("会话打开成功,对端NodeID:%s", msg.getData().getString(Global.IoCHub_SESSION_NODE_ID)));
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_session_open));
                break;
            case Global.IOC_HUB_SESSION_CLOSE://会话关闭
                updateLog(Global.SUCCESS, getResources().getString(R.string.ioc_hub_session_close));
                iocHubStateText.setTextColor(getResources().getColor(R.color.black));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_start));
                break;
            case Global.IOC_HUB_SESSION_ERROR:
                updateLog(Global.FAILED, getResources().getString(R.string.iochub_gateway_session_error));
                iocHubStateText.setTextColor(getResources().getColor(R.color.failed));
                iocHubStateText.setText(getResources().getText(R.string.iochub_gateway_session_error));
                break;
            case Global.IOC_HUB_ERROR:
                updateLog(Global.FAILED, String.format("IoCHub网关状态异常:%s", msg.getData().getString(Global.IoCHub_ERROR_INFO)));
                iocHubStateText.setTextColor(getResources().getColor(R.color.failed));
                iocHubStateText.setText(getResources().getString(R.string.iochub_gateway_error));
                break;
        }
    }

///////////////////////////////////////////////////
///////////////////相关配置/////////////////////
///////////////////////////////////////////////////
    private void setFormat(int model, int channel) {
        // Model 0 edits the receive format and 1 the send format, the same values onFormatResult
        // receives as mode.
        FormatConfigDialog formatConfigDialog = FormatConfigDialog.newInstance(this, model, channel);
        formatConfigDialog.setFormatConfigCallback(formatConfigCallback);
        formatConfigDialog.setCancelable(false);
        formatConfigDialog.show();
    }

    public FormatConfigDialog.FormatConfigCallback formatConfigCallback = new FormatConfigDialog.FormatConfigCallback() {
        @Override
        public void onFormatResult(int mode, int format) {
            // The format is stored on the bean, so it applies to the next datagram or send.
            // Datagrams already shown keep their old rendering.
            if (mode == 0){
                CurrentOperator.getUDPMulticastBean().setReceiveFormat(format);
                if (format == Global.HEX) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
                } else if (format == Global.GBK) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
                } else if (format == Global.UTF) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
                } else if (format == Global.ASCII) {
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));
                }
            } else if (mode == 1) {
                CurrentOperator.getUDPMulticastBean().setSendFormat(format);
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

    private void setReceiveConfig(int channel) {
        // The chosen show model, file name and compare file name come back through
        // showConfigCallback.
        ShowConfigDialog showConfigDialog = ShowConfigDialog.newInstance(this, channel);
        showConfigDialog.setReceiveConfigCallback(showConfigCallback);
        showConfigDialog.setCancelable(false);
        showConfigDialog.show();
    }

    /**
     * The entry count restarts so the cap or wrap of the new mode counts from now. In mode 3,
     * received data goes to the file named by compareFileName.
     */
    public ShowConfigDialog.ShowConfigCallback showConfigCallback = new ShowConfigDialog.ShowConfigCallback() {
        @Override
        public void onConfigResult(int model, String fileName, String compareFileName) {
            showEntrySize = 0;
            CurrentOperator.getUDPMulticastBean().getShowConfigBean().setModel(model);
            CurrentOperator.getUDPMulticastBean().getShowConfigBean().setFileName(fileName);
            CurrentOperator.getUDPMulticastBean().getShowConfigBean().setCompareFileName(compareFileName);
        }
    };

    private SendConfigDialog sendConfigDialog;

    private void setSendConfig(int channel) {
        // A new dialog replaces any earlier one, so onActivityResult hands a chosen file to the
        // dialog the user is looking at.
        if (sendConfigDialog != null) {
            sendConfigDialog = null;
        }
        sendConfigDialog = SendConfigDialog.newInstance(this, channel);
        sendConfigDialog.setSendConfigCallback(sendConfigCallback);
        sendConfigDialog.setCancelable(false);
        sendConfigDialog.show();
    }

    public SendConfigDialog.SendConfigCallback sendConfigCallback = new SendConfigDialog.SendConfigCallback() {
        @Override
        public void onIntervalSend(int interval) {
            // The interval is used as the Timer period in startIntervalWrite, so it is in
            // milliseconds. The file path is cleared because it only belongs to file mode.
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setModel(Global.SEND_INTERVAL);
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setInterval(interval);
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_interval));
        }

        @Override
        public void onFileSend(String path) {
            // Stores the file-send model 2 with its path. The stored interval is left as it is.
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setModel(2);
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setPath(path);
            sendConfig.setText(getResources().getString(R.string.send_file));
        }

        @Override
        public void onSingleSend() {
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setModel(Global.SEND_SINGLE);
            CurrentOperator.getUDPMulticastBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_single));
        }

        @Override
        public void onClose() {
            // Clearing the field makes a picker result that arrives after the dialog closed go
            // nowhere, because of the null checks in onActivityResult.
            sendConfigDialog = null;
        }

        @Override
        public void onChooseFile() {
            chooseSendFile();
        }
    };

    private void chooseSendFile() {
        getChooseSendFilePermission(Global.CHOOSE_SEND_FILE_REQUEST_CODE);
    }

    private void chooseFile(int code, boolean isDefaultPath, String defaultPath) {
        // The title, icon and back-icon settings are fixed. A start path is applied only when
        // isDefaultPath is set, and the chosen file returns to onActivityResult under the given
        // request code.
        LFilePicker lFilePicker = new LFilePicker();
        lFilePicker.withActivity(this);
        lFilePicker.withRequestCode(code);
        lFilePicker.withTitle(getResources().getString(R.string.choose_send_file));
        lFilePicker.withMutilyMode(false);
        lFilePicker.withIconStyle(1);
        lFilePicker.withBackIcon(0);
        if (isDefaultPath) {
            lFilePicker.withStartPath(defaultPath);
        }
        lFilePicker.start();
    }

    private void getChooseSendFilePermission(int code) {
        // On Android 11 and later the picker needs all-files access. Without it the settings
        // screen is opened, and the picker does not follow on its own after returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//11及以上
            if (Environment.isExternalStorageManager()) {
                chooseFile(code, false, null);
            } else {
                Intent settingIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                settingIntent.setData(Uri.parse("package:" + getPackageName()));
                requestManageExternalStorage.launch(settingIntent);
            }
        } else {//11以下版本
            // Below Android 11, READ_EXTERNAL_STORAGE is requested at runtime. A refusal that can
            // still be asked again gets a different toast from a permanent refusal.
            String localPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
            new RxPermissions(this).requestEachCombined(localPermission)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                chooseFile(code, false, null);
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.permission_failed_not_support_send_file));
                            } else {
                                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.permission_error_not_support_send_file));
                            }
                        }
                    });
        }
    }

///////////////////////////////////////////////////
///////////////////发送数据/////////////////////
///////////////////////////////////////////////////
    private void startSendData() throws UnsupportedEncodingException {
        // File mode ignores the text box and streams the configured path.
        int sendModel = CurrentOperator.getUDPMulticastBean().getSendConfigBean().getModel();
        if (sendModel == 2) {
            fileWrite();
        } else {
            // Empty input is refused with a toast and nothing is sent.
            if (sendData.getText().length() == 0) {
                ToastUtil.show(this, getResources().getString(R.string.not_input_send_data));
                return;
            }
            int sendFormat = CurrentOperator.getUDPMulticastBean().getSendFormat();
            // The text is turned into bytes by the send format. Null means it could not be
            // converted, so the label is reset and nothing is sent.
            byte[] bytes = FormatUtil.getArrayData(sendData.getText().toString(), sendFormat, this);
            if (bytes == null) {
                send.setText(getResources().getString(R.string.send_data));
                return;
            }
            // A single send is handed to its own thread, so the label returns to send at once. An
            // interval send keeps the stop label until the user stops it.
            if (sendModel == Global.SEND_SINGLE) {
                singleWrite(bytes);
                send.setText(getResources().getString(R.string.send_data));
            } else if (sendModel == Global.SEND_INTERVAL) {
                intervalWrite(bytes);
            }
        }
    }

    private void stopSendData() {
        // Only interval and file sends have something to stop; a single send has already been
        // handed to its thread.
        int sendModel = CurrentOperator.getUDPMulticastBean().getSendConfigBean().getModel();
        if (sendModel == Global.SEND_INTERVAL) {
            stopIntervalWrite();
        } else if (sendModel == 2) {
            stopFileWrite();
        }
        send.setText(getResources().getString(R.string.send_data));
    }

    private Runnable writeDataInThread(byte[] data) {
        return new Runnable() {
            @Override
            public void run() {
                // Used only for single sends. A write that throws counts the whole datagram as
                // failed and logs it in the send format, without going through setWrite.
                if (!isStart) {
                    ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.current_not_start_udp_multicast));
                    return;
                }
                try {
                    int bytesWrite = udpMulticastSocket.write(data);
                    setWrite(data, bytesWrite);
                } catch (IOException e) {
                    failedSize += data.length;
                    try {
                        sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED, FormatUtil.getStringData(data,
                                CurrentOperator.getUDPMulticastBean().getSendFormat()));
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Synchronous send used by the interval timer, the file thread and gateway session data. It
     * returns the bytes written, or 0 when not joined or when write throws. A 0 result leaves the
     * file thread at the same offset, so that chunk is read again.
     */
    private int writeData(byte[] data) {
        if (!isStart) {
            ToastUtil.show(this,getResources().getString(R.string.current_not_start_udp_multicast));
            return 0;
        }
        try {
            int bytesWrite = udpMulticastSocket.write(data);
            setWrite(data, bytesWrite);
            return bytesWrite;
        } catch (IOException e) {
            setWrite(data, 0);
        }
        return 0;
    }

    /**
     * Splits one write result into sent and failed parts. For a 100-byte datagram with 60 bytes
     * written, bytes 0–59 are logged as sent, sendSize grows by 60, bytes 60–99 are logged as
     * failed and failedSize grows by 40. A result of 0 or less fails all 100. The counting mode
     * hides the log lines but still updates the counters.
     */
    private void setWrite(byte[]data, int bytesWrite) {
        int sendFormat = CurrentOperator.getUDPMulticastBean().getSendFormat();
        int showModel = CurrentOperator.getUDPMulticastBean().getShowConfigBean().getModel();
        try {
            if (bytesWrite > 0) {
                if (bytesWrite == data.length) {
                    if (showModel != Global.COUNTING_MODE) {
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA, FormatUtil.getStringDataLen(data, 0, data.length, sendFormat));
                    }
                    sendSize = sendSize + bytesWrite;
                } else {
                    //部分发送
                    if (showModel != Global.COUNTING_MODE) {
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA, FormatUtil.getStringDataLen(data, 0, bytesWrite, sendFormat));
                    }
                    sendSize = sendSize + bytesWrite;
                    int failCount = data.length - bytesWrite;
                    if (showModel != Global.COUNTING_MODE) {
                        sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED, FormatUtil.getStringDataLen(data, bytesWrite, failCount, sendFormat));
                    }
                    failedSize += failCount;
                }
            } else {
                if (showModel != Global.COUNTING_MODE) {
                    sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED, FormatUtil.getStringDataLen(data, 0, data.length, sendFormat));
                }
                failedSize += data.length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void singleWrite(byte[] data) {
        // Each single send gets a new thread, so the UI thread never waits on the socket.
        new Thread(writeDataInThread(data)).start();
    }

    private void intervalWrite(byte[] data) {
        // The interval is read once, at start. Changing it means stopping and starting again, and
        // sendConfig is blocked while a send runs.
        int interval = CurrentOperator.getUDPMulticastBean().getSendConfigBean().getInterval();
        startIntervalWrite(data, interval);
    }

    private void startIntervalWrite(byte[] data, int interval) {
        // The task captures the bytes given at start, so edits to the text box or format are not
        // sent until the send is restarted.
        if (intervalTimer == null) {
            intervalTimer = new Timer();
        }
        if (intervalTimerTask == null) {
            intervalTimerTask = new TimerTask() {
                @Override
                public void run() {
                    writeData(data);
                }
            };
        }
        // schedule with delay 0 sends at once and then repeats with a fixed delay of interval ms.
        // With 500, sends happen at about 0, 500 and 1000 ms, later if a write runs long. Timer
        // requires a positive period and throws IllegalArgumentException otherwise.
        if (!isInterval && intervalTimer != null && intervalTimerTask != null) {
            isInterval = true;
            intervalTimer.schedule(intervalTimerTask, 0, interval);
        }
    }

    private void stopIntervalWrite() {
        // The flag is cleared first so a later start can schedule again. The timer and task are
        // dropped because cancelled ones cannot be reused.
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

    private void fileWrite() {
        // A thread left from an earlier file send is stopped and joined before the new one starts,
        // so two threads never stream at once.
        if (sendFileThread != null) {
            stopFileWrite();
            sendFileThread = null;
        }
        String path = CurrentOperator.getUDPMulticastBean().getSendConfigBean().getPath();
        sendFileThread = new SendFileThread(path);
        isWrite = true;
        sendFileThread.start();
    }

    /**
     * isWrite is cleared before the interrupt so the loop ends after the interrupted sleep. The
     * thread is waited for, so no old thread goes on beside a send started next.
     */
    private void stopFileWrite() {
        if (sendFileThread != null) {
            isWrite = false;
            sendFileThread.interrupt();
            try {
                sendFileThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendFileThread = null;
        }
    }

    private class SendFileThread extends Thread{
        String filePath;
        SendFileThread(String path) {
            filePath = path;
        }

        @Override
        public void run() {
            // The file size is read once, and the loop sends chunks of at most
            // SINGLE_SEND_FILE_MAX_SIZE from offset dealSize, advancing by the bytes actually
            // written. With a 2500-byte file and a 1024-byte limit, full writes go out as 1024,
            // 1024 and 452 bytes; then dealSize reaches 2500 and the loop ends.
            long fileSize = FileUtil.getFileSize(filePath, UDPMulticastCommActivity.this);
            long dealSize = 0;
            while (isWrite) {
                if (dealSize < fileSize) {
                    byte[] data = FileUtil.readDataFromFile(filePath, dealSize, Global.SINGLE_SEND_FILE_MAX_SIZE, UDPMulticastCommActivity.this);
                    // A failed read ends the stream early, with the same clean-up as a finished
                    // file.
                    if (data == null) {
                        break;
                    }
                    int size = writeData(data);
                    dealSize += size;
                    try {
                        // Thread.sleep(millis, nanos) pauses for 1000 ns between chunks. An
                        // interrupt from stopFileWrite cuts the sleep short, and the cleared
                        // isWrite then ends the loop.
                        sleep(0, 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // Reached on completion, on a failed read, or on stop. The label goes back to send on
            // the UI thread, because views cannot be changed from this thread.
            isWrite = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    send.setText(getResources().getString(R.string.send_data));
                }
            });
        }
    }
///////////////////////////////////////////////////
///////////////////日志导出/////////////////////
///////////////////////////////////////////////////
    private void exportLog() {
        // An empty log is not exported.
        if (dataBeanList.size() == 0) {
            ToastUtil.show(this, getResources().getString(R.string.log_empty));
            return;
        }
        // Freezes the log for the whole export; see updateLog.
        isExport = true;

        // The file name is the localised log word followed by the current system date and ".txt".
        final String fileName = String.format("%s%s.txt", getResources().getString(R.string.log),
                SystemUtil.getSystemDate());
        // Only one export runs at a time; an unfinished earlier task is cancelled.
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
                // The notice shows a path assembled from a fixed directory and the file name, not
                // a path returned by the task.
                String path = String.format("/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Log/%s", fileName);
                String noticeMessage = String.format("%s\n%s:%s", getResources().getString(R.string.export_log_success),
                        getResources().getString(R.string.path), path);
                AlertDialogUtil.show(getResources().getString(R.string.notice), noticeMessage,
                        Global.NOTICE, UDPMulticastCommActivity.this, new AlertDialogUtil.AlertDialogCallback() {
                            @Override
                            public void onConfirm() {
                                // Logging resumes only when the export notice is confirmed.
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

///////////////////////////////////////////////////
///////////////////日志分享/////////////////////
///////////////////////////////////////////////////
    private void chooseShareLog() {
        // Uses the same permission flow as choosing a send file, but the picker opens in the app's
        // files directory and its result comes back under the share request code.
        int code = Global.CHOOSE_SHARE_LOG_REQUEST_CODE;
        String path = "/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//11及以上
            if (Environment.isExternalStorageManager()) {
                chooseFile(code, true, path);
            } else {
                Intent settingIntent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                settingIntent.setData(Uri.parse("package:" + getPackageName()));
                requestManageExternalStorage.launch(settingIntent);
            }
        } else {//11以下版本
            String localPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
            new RxPermissions(this).requestEachCombined(localPermission)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                chooseFile(code, true, path);
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.permission_failed_not_support_share_log));
                            } else {
                                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.permission_error_not_support_share_log));
                            }
                        }
                    });
        }
    }

    private void shareLog(String path){
        // SystemUtil.shareFile receives the picked path unchanged.
        SystemUtil.shareFile(path, this);
    }

///////////////////////////////////////////////////
//////////////////定时器显示/////////////////////
///////////////////////////////////////////////////
    private void startTimer() {
        // Built and scheduled only once, guarded like the interval timer. The 1000 ms period makes
        // each counter difference a per-second rate.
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

    private void stopTimer() {
        // The timer and task are dropped after cancelling, so the stop can run more than once, as
        // free does from setBack and onDestroy.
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

    private void setTimerShow() {
        // The speed is the growth of the total since the last tick. With 5000 received now and
        // 3000 at the last tick, it shows 2000. When the previous total is 0 (first tick or after
        // a clear), the whole total counts, so 800 bytes received since a clear show as 800.
        long receiveSpeed = 0;
        if (receiveSize != 0) {
            if (cReceiveSize == 0) {
                receiveSpeed = receiveSize;
            } else {
                receiveSpeed = (receiveSize - cReceiveSize);
            }
        }
        // The snapshot is taken even when the total is 0, so the next tick measures from this one.
        cReceiveSize = receiveSize;
        long sendSpeed = 0;
        if (sendSize != 0) {
            if (cSendSize == 0) {
                sendSpeed = sendSize;
            } else {
                sendSpeed = (sendSize - cSendSize);
            }
        }
        cSendSize = sendSize;

        long finalReceiveSpeed = receiveSpeed;
        long finalSendSpeed = sendSpeed;
        // Speeds are captured as final locals for the UI runnable, while the totals are read there
        // directly and may include bytes counted after this tick.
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

///////////////////////////////////////////////////
//////////////////Dialog/////////////////////
///////////////////////////////////////////////////
    private void showLoading(String desc) {
        // The loading dialog is shown during an export and hidden when ExportLogTask reports
        // completion.
        DialogUtil.getInstance().showLoadingDialog(this, desc);
    }

    private void hideLoading() {
        DialogUtil.getInstance().hideLoadingDialog();
    }

///////////////////////////////////////////////////
/////////////////返回事件////////////////////
///////////////////////////////////////////////////
    private void setBack() {
        // When not joined, the screen closes at once. Otherwise the user confirms stopping and
        // leaving, and free runs before finish in both cases.
        if (!isStart) {
            free();
            finish();
        } else {
            AlertDialogUtil.show(getResources().getString(R.string.notice), getResources().getString(R.string.stop_and_exit),
                    Global.JUDGE, this, new AlertDialogUtil.AlertDialogCallback() {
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

    private void free() {
        // The gateway goes first (session, gateway, callback, executor), then the IoC-Hub library
        // is deinitialised, then the multicast socket and sends, the statistics timer, the log and
        // any running export.
        stopIoCHub();
        IoCHubManager.deInitIoCHub();
        doStop();
        stopTimer();
        dataBeanList.clear();
        dataViewAdapter.notifyDataSetChanged();

        if (exportLogTask != null) {
            exportLogTask.cancel(true);
        }
    }

//IoCHub网关启动回调
    private IoCHubManager.IoCHubAllCallback ioCHubAllCallback = new IoCHubManager.IoCHubAllCallback() {
        @Override
        public void onStartResult(boolean result, int errorCode) {
            // The open gateway dialog is told the result either way. Success sets isStartIoCHub
            // and posts IOC_HUB_START, whose handler builds the relay executor.
            LogUtil.udpMulticastLog("onStartResult:" + result);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.startIoCHubResult(result);
            }
            if (result) {
                isStartIoCHub = true;
                sendMessage(Global.IOC_HUB_START, null, null);
                ToastUtil.show(UDPMulticastCommActivity.this, "启动成功");
            } else {
                ToastUtil.show(UDPMulticastCommActivity.this, IoCHubManager.getErrorInfo(errorCode));
            }
        }

        @Override
        public void onSessionOpenSuccess(int sessionID, String nodeID) {
            LogUtil.udpMulticastLog("onSessionOpenSuccess:" + sessionID + nodeID);
            // While one session is held, a further session opening is ignored, so relay and writes
            // stay tied to the first.
            if (CurrentOperator.getSessionBean() != null) {
                return;
            }
            LogUtil.IoCHubClientLog("onSessionOpenSuccess："+nodeID);
            int type = IoCHubManager.getTransferType(sessionID);
            // Only transfer types 1, 2 and 3 are accepted. Any other value fails the open in the
            // dialog and leaves no session stored.
            if (type != 1 && type != 2 && type != 3) {
                ToastUtil.show(UDPMulticastCommActivity.this, "获取会话传输类型异常");
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(false);
                }
                return;
            }
            LogUtil.IoCHubClientLog("获取的会话类型："+type);
            // From here on, onReceiveData relays to this session and onSessionData accepts only
            // its ID.
            CurrentOperator.setSessionBean(new SessionBean(nodeID, sessionID, type));
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.openSessionResult(true);
            }
            sendMessage(Global.IOC_HUB_SESSION_OPEN, Global.IoCHub_SESSION_NODE_ID, nodeID);
        }

        @Override
        public void onSessionOpenFailure(String nodeID, int errorCode) {
            LogUtil.IoCHubClientLog("会话打开失败："+nodeID);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.openSessionResult(false);
            }
            ToastUtil.show(UDPMulticastCommActivity.this, "打开会话失败");
        }

        @Override
        public void onSessionData(int sessionID, byte[] bytes) {
            // Data from any other session, or arriving while the group is not joined, is dropped.
            // Otherwise it is written synchronously through writeData, so it is counted and logged
            // like a manual send.
            if (CurrentOperator.getSessionBean() == null || sessionID != CurrentOperator.getSessionBean().getSessionID()) {
                return;
            }
            if (!isStart) {
                return;
            }
            writeData(bytes);
        }

        @Override
        public void onSessionTransferType(int sessionID, int transferType) {
            LogUtil.udpMulticastLog("onSessionTransferType:" + sessionID + transferType);
            // The transfer type is updated only for the current session; others are ignored.
            if (CurrentOperator.getSessionBean() == null) {
                return;
            }
            if (CurrentOperator.getSessionBean().getSessionID() == sessionID) {
                CurrentOperator.getSessionBean().setCommType(transferType);
            }
        }

        @Override
        public void onSessionException(int sessionID) {
            LogUtil.udpMulticastLog("onSessionException:" + sessionID);
            // A matching session is marked with state -1 but kept, so a later close can still find
            // it. The error message is posted whether or not the ID matched.
            if (CurrentOperator.getSessionBean() != null) {
                if (CurrentOperator.getSessionBean().getSessionID() == sessionID) {
                    CurrentOperator.getSessionBean().setState(-1);
                }
            }
            sendMessage(Global.IOC_HUB_SESSION_ERROR, null, null);
        }

        @Override
        public void onSessionClose(int sessionID, String nodeID) {
            LogUtil.IoCHubClientLog("会话关闭："+nodeID);
            // A close is matched by node ID, not session ID. Only the current peer's close clears
            // the bean and updates the state text.
            if (CurrentOperator.getSessionBean() != null) {
                if (CurrentOperator.getSessionBean().getNodeID().equals(nodeID)) {
                    sendMessage(Global.IOC_HUB_SESSION_CLOSE, null, null);
                    CurrentOperator.setSessionBean(null);
                    ToastUtil.show(UDPMulticastCommActivity.this, "会话关闭");
                }
            }
        }

        @Override
        public void onException(int errorCode) {
            // The error code is turned into text once for the log and again for the message shown
            // on screen.
            LogUtil.udpMulticastLog("onException:" + IoCHubManager.getErrorInfo(errorCode));
            sendMessage(Global.IOC_HUB_ERROR, Global.IoCHub_ERROR_INFO, IoCHubManager.getErrorInfo(errorCode));
        }
    };

    private IoCHubGatewayDialog.IoCHubGatewayCallback ioCHubGatewayCallback = new IoCHubGatewayDialog.IoCHubGatewayCallback() {
        @Override
        public void onStartIoCHub() {
            // A multicast port of 10000 is refused with the port-conflict message, and the dialog
            // is told the start failed without calling the gateway.
            if (CurrentOperator.getUDPMulticastBean().getMulticastPort() == 10000) {
                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.port_conflicts));
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.startIoCHubResult(false);
                }
                return;
            }
            // Success or failure arrives later through onStartResult; a stop cleared the callback.
            IoCHubManager.setIoCHubAllCallback(ioCHubAllCallback);
            IoCHubManager.startIoCHub();
        }

        @Override
        public void onStopIoCHub() {
            // The gateway is stopped first, then the UI is told through the handler, and last the
            // dialog is told the stop has finished.
            stopIoCHub();
            sendMessage(Global.IOC_HUB_STOP, null, null);
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.stopIoCHubEnd();
            }
        }

        @Override
        public void onOpenSession(String nodeID, String password) {
            // Only one session at a time. A second open fails at once. Otherwise success or
            // failure arrives later through onSessionOpenSuccess or onSessionOpenFailure, while an
            // IoCHubException reports the failure immediately.
            if (CurrentOperator.getSessionBean() != null) {
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(false);
                }
                ToastUtil.show(UDPMulticastCommActivity.this, "已有会话存在");
                return;
            }
            try {
                IoCHubManager.sessionOpen(nodeID, password);
            } catch (IoCHubException e) {
                ToastUtil.show(UDPMulticastCommActivity.this, e.getErrorCode()+":"+e.getErrorMessage());
                if (ioCHubGatewayDialog != null) {
                    ioCHubGatewayDialog.openSessionResult(false);
                }
            }
        }

        @Override
        public void onCloseSession() {
            // The session is closed locally, and the dialog and state text are updated without
            // waiting for onSessionClose.
            closeSession();
            if (ioCHubGatewayDialog != null) {
                ioCHubGatewayDialog.sessionCloseEnd();
            }
            sendMessage(Global.IOC_HUB_SESSION_CLOSE, null, null);
        }

        @Override
        public void onClose() {
            // Dropping the reference stops later gateway results from going to a dismissed dialog.
            ioCHubGatewayDialog = null;
        }

        @Override
        public void onCopyResult(boolean result) {
            if (result) {
                // A failed copy gets no message.
                ToastUtil.show(UDPMulticastCommActivity.this, getResources().getString(R.string.copy_local_node_id_success));
            }
        }
    };

///////////////////////////////////////////////////
///////////////////系统返回监听/////////////////////
///////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // The back key takes the same path as the toolbar up arrow, including the confirmation
        // while joined.
        setBack();
    }

///////////////////////////////////////////////////
///////////////////Activity销毁/////////////////////
///////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // free also runs when the activity is destroyed without passing through setBack. After
        // setBack it runs a second time, and its timer and send stops skip what is already null.
        super.onDestroy();
        free();
    }
}
