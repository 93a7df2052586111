/*
 * Runs one IoCHub client session screen. The start menu item registers packageDealCallback with
 * IoCHubManager, which delivers data, close and error events for the session. These are counted,
 * formatted and posted to myHandler, so the UI thread appends them as entries to the RecyclerView
 * log. Sends run on worker threads in single, interval-timer or file-chunk form, and each goes
 * through writeData to IoCHubManager.sessionWrite2, which tallies sent and failed bytes. A
 * one-second timer turns those counters into size and speed labels. Settings live on the shared
 * CurrentOperator session bean, which is cleared when the screen is destroyed.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import cn.zenmerel.networkdebug.Config.FormatConfigDialog;
import cn.zenmerel.networkdebug.Config.MenuDialog;
import cn.zenmerel.networkdebug.Config.SendConfigDialog;
import cn.zenmerel.networkdebug.Config.ShowConfigDialog;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.DataBean;
import cn.zenmerel.networkdebug.Global.DataViewAdapter;
import cn.zenmerel.networkdebug.Global.ExportLogTask;
import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.AlertDialogUtil;
import cn.zenmerel.networkdebug.Utils.FileUtil;
import cn.zenmerel.networkdebug.Utils.FormatUtil;
import cn.zenmerel.networkdebug.Utils.LogUtil;
import cn.zenmerel.networkdebug.Utils.SystemUtil;
import cn.zenmerel.networkdebug.Utils.ToastUtil;
import cn.zenmerel.networkdebug.callback.PackageDealCallback;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.leon.lfilepickerlibrary.utils.Constant;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.touchmcu.ui.DialogUtil;

import io.reactivex.functions.Consumer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IoCHubClientCommActivity extends AppCompatActivity {


    /**
     * True between start() and doStop(). It gates the send button and writeData, and setMenu uses
     * it to choose whether the start or the stop item is shown.
     */
    private boolean isStart = false;
    /**
     * Set once the stats task is scheduled, so startTimer never schedules the same TimerTask
     * twice; Timer would reject a second schedule with an exception.
     */
    private boolean isTimer = false;

    /**
     * True while the interval task is scheduled; startIntervalWrite checks it so a repeated start
     * does not schedule again.
     */
    private boolean isInterval = false;
    /**
     * While true, updateLog adds nothing, so dataBeanList does not change while ExportLogTask
     * reads it.
     */
    private boolean isExport = false;
    private boolean isShow = true;
    /**
     * Loop flag read by SendFileThread. It is set before the thread starts and cleared by
     * stopFileWrite or by the thread itself when it ends.
     */
    private boolean isWrite = false;
    /**
     * Set by the session close callback; after that, both the send button and writeData refuse to
     * write.
     */
    private boolean isCurrentClosed = false;

    /**
     * Message codes this activity posts for session error and close; doHandler handles them beside
     * the Global.CHANNEL_* codes.
     */
    private final int CURRENT_SESSION_ERROR = 1;
    private final int CURRENT_SESSION_CLOSED = 2;


    /**
     * Created in startIntervalWrite and nulled in stopIntervalWrite, because a cancelled Timer or
     * TimerTask cannot be scheduled again.
     */
    private Timer intervalTimer;
    private TimerTask intervalTimerTask;

    /**
     * Drives setTimerShow once a second; the pair is rebuilt by startTimer after stopTimer nulls
     * it.
     */
    private Timer timer;
    private TimerTask timerTask;

    private DataViewAdapter dataViewAdapter;
    /**
     * Backing list of the log view; changed on the UI thread in updateLog, by the clear button and
     * in free(), and read by ExportLogTask.
     */
    private List<DataBean> dataBeanList;

    LinearLayout iocHubLayout;
    Toolbar commToolbar;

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
    Button send;
    Button sendClear;

    TextView chooseConnect;
    LinearLayout sendLayout;

    private Menu menu;

    /**
     * Byte totals since the last clear. receiveSize grows in onSessionData; sendSize and
     * failedSize grow in setWrite, which runs on the sending threads.
     */
    private long receiveSize;
    private long sendSize;
    private long failedSize;
    /**
     * Entries added since the last reset, checked by updateLog against its 1000-entry limits.
     */
    private long showEntrySize;

    /**
     * Totals seen at the previous timer tick; setTimerShow subtracts them from the current totals
     * to get the bytes for that tick.
     */
    private long cReceiveSize;
    private long cSendSize;

    /**
     * Last opened send config dialog, kept so onActivityResult can hand the picked file back to
     * it; nulled when the dialog closes.
     */
    private SendConfigDialog sendConfigDialog;
    /**
     * The running file sender, if any. stopFileWrite joins it before fileWrite replaces it.
     */
    private SendFileThread sendFileThread;
    private ExportLogTask exportLogTask;
    /**
     * Registered only on API level R and above. It opens the all-files access settings screen and
     * shows a toast if access is still missing on return.
     */
    private ActivityResultLauncher<Intent> requestManageExternalStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before they are set up, initVariable builds the adapter
        // before setRecyclerView attaches it, and the listeners are in place before the stats
        // timer starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comm_main_layout);
        bindView();
        initView();
        initVariable();
        setRecyclerView();
        setClickedListener();
        loadView();
        startTimer();
    }


    private void bindView() {
        iocHubLayout = findViewById(R.id.iocHubLayout);
        commToolbar = findViewById(R.id.commToolbar);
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

    private void initView() {
        setSupportActionBar(commToolbar);
        // The title is the node ID of the session bean already placed in CurrentOperator, so this
        // screen needs that bean to be set before it opens.
        getSupportActionBar().setTitle(CurrentOperator.getSessionBean().getNodeID());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The connection chooser from the shared layout is hidden on this screen.
        chooseConnect.setVisibility(View.GONE);

    }

    private void loadView() {
        // The IoCHub panel is hidden, and the labels below are filled from the stored session
        // settings, so reopening the screen shows the last choices.
        iocHubLayout.setVisibility(View.GONE);

        // Debug model 0 shows the send panel and 1 hides it; any other value leaves the layout
        // default.
        int model = CurrentOperator.getSessionBean().getDebugModelBean().getDebugModel();
        if (model == 0)
            sendLayout.setVisibility(View.VISIBLE);
        else if (model == 1)
            sendLayout.setVisibility(View.GONE);

        // Each known format code picks its label; an unknown code keeps the layout text.
        int receiveFormat = CurrentOperator.getSessionBean().getReceiveFormat();
        if (receiveFormat == Global.HEX)
            receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
        else if (receiveFormat == Global.GBK)
            receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        else if (receiveFormat == Global.UTF)
            receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
        else if (receiveFormat == Global.ASCII)
            receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));

        int sendFormat = CurrentOperator.getSessionBean().getSendFormat();
        if (sendFormat == Global.HEX)
            sendShowFormat.setText(getResources().getString(R.string.show_format_hex));
        else if (sendFormat == Global.GBK)
            sendShowFormat.setText(getResources().getString(R.string.show_format_gbk));
        else if (sendFormat == Global.UTF)
            sendShowFormat.setText(getResources().getString(R.string.show_format_utf));
        else if (sendFormat == Global.ASCII)
            sendShowFormat.setText(getResources().getString(R.string.show_format_ascii));

        // Model 2 is file send, the same value that startSendData, stopSendData and onFileSend
        // use.
        int sendConfigModel = CurrentOperator.getSessionBean().getSendConfigBean().getModel();
        if (sendConfigModel == Global.SEND_SINGLE)
            sendConfig.setText(getResources().getString(R.string.send_single));
        else if (sendConfigModel == Global.SEND_INTERVAL)
            sendConfig.setText(getResources().getString(R.string.send_interval));
        else if (sendConfigModel == 2)
            sendConfig.setText(getResources().getString(R.string.send_file));
    }

    private void initVariable() {
        if (CurrentOperator.getSessionBean().getState() == 0)
            isCurrentClosed = false;

        dataBeanList = new ArrayList<>();
        // Every change to dataBeanList below is followed by notifyDataSetChanged, so the view
        // redraws from it.
        dataViewAdapter = new DataViewAdapter(dataBeanList, IoCHubClientCommActivity.this);

        // registerForActivityResult has to be called before the activity reaches STARTED. That is
        // why it runs from onCreate rather than from the handlers that launch it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            requestManageExternalStorage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Only a toast is shown here; the file picker is not opened from this
                            // callback, so after granting access the user picks the action again.
                            if (!Environment.isExternalStorageManager()) {
                                ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.permission_failed));
                            }
                        }
                    });
    }

    private void setRecyclerView() {
        dataRecyclerView.setAdapter(dataViewAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(IoCHubClientCommActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dataRecyclerView.setLayoutManager(linearLayoutManager);
    }

    private void setClickedListener() {
        receiveShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Model 0 edits the receive format and 1 the send format; formatConfigCallback
                // stores the result.
                setFormat(0, Global.IoCHub_CLIENT_CHANNEL);
            }
        });
        receiveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReceiveConfig(Global.IoCHub_CLIENT_CHANNEL);
            }
        });
        receiveClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Totals and their snapshots are zeroed together, so the next tick shows speed 0
                // instead of a difference against old totals.
                receiveSize = 0L;
                cReceiveSize = 0L;
                showEntrySize = 0L;
                isShow = true;
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        });

        sendShowFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFormat(1, Global.IoCHub_CLIENT_CHANNEL);
            }
        });
        sendConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button label doubles as the send state. While it reads stop, a send is
                // running and its settings must not change.
                String sendString = send.getText().toString();
                if (sendString.equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {
                    ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.stop_send_data_first));
                    return;
                }
                setSendConfig(Global.IoCHub_CLIENT_CHANNEL);
            }
        });
        sendClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the send counters and the text box are reset; failedSize keeps its value.
                sendSize = 0L;
                cSendSize = 0L;
                sendData.setText("");
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label chooses the action: send when it shows the send text, stop when it
                // shows the stop text.
                String sendString = send.getText().toString();
                if (sendString.equalsIgnoreCase(getResources().getString(R.string.send_data))) {//send data
                    if (!isStart) {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.current_not_start));
                        return;
                    }
                    if (isCurrentClosed) {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.current_session_close));
                        return;
                    }
                    try {
                        // The label flips to stop before sending. startSendData puts it back for a
                        // single send or when conversion returns null; interval and file sends
                        // keep it until they stop.
                        send.setText(getResources().getString(R.string.stop_send_data));
                        startSendData();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (sendString.equalsIgnoreCase(getResources().getString(R.string.stop_send_data))) {//stop sending data
                    stopSendData();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The UDP client menu resource is reused here; setMenu toggles its start and stop items.
        getMenuInflater().inflate(R.menu.udp_client_comm_menu, menu);
        // Kept for setMenu, which runs later from handler messages.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setBack();
                break;

            case R.id.menuList:
                showMenu(Global.IoCHub_CLIENT_CHANNEL);
                break;

            case R.id.start:
                start();
                break;

            case R.id.stop:
                stop();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of start and stop is visible, chosen by isStart.
     */
    private void setMenu() {
        menu.findItem(R.id.start).setVisible(!isStart);
        menu.findItem(R.id.stop).setVisible(isStart);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns its paths under Constant.RESULT_INFO. Only the first path is used,
        // since the picker is opened in single mode.
        if (requestCode == Global.CHOOSE_SEND_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> path = data.getStringArrayListExtra(Constant.RESULT_INFO);
                if (sendConfigDialog != null) {
                    sendConfigDialog.setChooseFile(path.get(0));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (sendConfigDialog != null) {
                    // A cancelled pick passes null to the open send dialog.
                    sendConfigDialog.setChooseFile(null);
                }
            }
        } else if (requestCode == Global.CHOOSE_SHARE_LOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> path = data.getStringArrayListExtra(Constant.RESULT_INFO);
                // A picked log file goes straight to SystemUtil.shareFile.
                shareLog(path.get(0));
            }
        }
    }

    /**
     * Start only hooks this activity's callback into IoCHubManager and sets isStart; the success
     * entry and menu change arrive through the handler.
     */
    private void start() {
        enableReceiveData(true);
        isStart = true;
        sendMessage(Global.CHANNEL_START_SUCCESS, null, null);
        LogUtil.IoCHubClientLog("start.....");
    }

    private void stop() {
        // doStop runs first, so sending and receiving have ended before the stop message resets
        // the menu and the label.
        doStop();
        sendMessage(Global.CHANNEL_STOP, null, null);
    }

    /**
     * Shared by the stop item, the session close and error callbacks, and free(). It posts no
     * message, so each caller posts its own.
     */
    private void doStop() {
        isStart = false;
        enableReceiveData(false);
        // stopFileWrite joins the file thread, so this call blocks until that thread ends.
        stopFileWrite();
        stopIntervalWrite();
    }

    /**
     * Clears the shared session bean. Anything that reads CurrentOperator's session has to be
     * stopped before this runs.
     */
    private void iocHubStop() {
        CurrentOperator.setSessionBean(null);
    }

    /**
     * Registers packageDealCallback when enabling and passes null when disabling.
     */
    private void enableReceiveData(boolean enable) {
        if (enable)
            IoCHubManager.setPackageDealCallback(packageDealCallback);
        else
            IoCHubManager.setPackageDealCallback(null);
    }

    private void showMenu(int channel) {
        MenuDialog menuDialog = MenuDialog.newInstance(IoCHubClientCommActivity.this, channel);
        menuDialog.setMenuDialogCallback(menuDialogCallback);
        menuDialog.setCancelable(true);
        menuDialog.show();
    }

    private MenuDialog.MenuDialogCallback menuDialogCallback = new MenuDialog.MenuDialogCallback() {
        @Override
        public void onDebugModel(int model) {
            // Same rule as loadView: 0 shows the send panel and 1 hides it. The choice is also
            // stored on the session.
            if (model == 0)
                sendLayout.setVisibility(View.VISIBLE);
            else if (model == 1)
                sendLayout.setVisibility(View.GONE);
            CurrentOperator.getSessionBean().getDebugModelBean().setDebugModel(model);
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
     * Appends one timestamped entry; it runs on the UI thread through doHandler. SHOW_1000_END
     * stops adding at 1000 entries. SHOW_1000_CLEAR and model 3 empty the list when the count
     * reaches 1000 before adding, so the 1001st entry is added as number 1 of a fresh list.
     */
    private void updateLog(int type, String log) {
        // Entries are dropped, not queued, while an export is in progress.
        if (isExport) return;
        int receiveModel = CurrentOperator.getSessionBean().getShowConfigBean().getModel();
        if (receiveModel == Global.SHOW_1000_END) {
            if (showEntrySize >= 1000)
                return;
        } else if (receiveModel == Global.SHOW_1000_CLEAR || receiveModel == 3) {
            if (showEntrySize != 0L && showEntrySize % 1000 == 0) {
                showEntrySize = 0L;
                dataBeanList.clear();
                dataViewAdapter.notifyDataSetChanged();
            }
        }
        DataBean dataBean = new DataBean(SystemUtil.getSystemDate(), null, log, type);
        dataBeanList.add(dataBean);
        dataViewAdapter.notifyDataSetChanged();
        ++showEntrySize;
        // Keeps the newest entry in view.
        dataRecyclerView.scrollToPosition(dataViewAdapter.getItemCount() - 1);
    }

    /**
     * Receives events for sessions; each method compares the session ID with the current session
     * bean and acts only on a match.
     */
    private PackageDealCallback packageDealCallback = new PackageDealCallback() {
        @Override
        public void onSessionData(int sessionID, byte[] data) {
            if (sessionID != CurrentOperator.getSessionBean().getSessionID())
                return;
            try {
                // Bytes are counted before the mode check, so record mode and counting mode still
                // feed the size and speed labels.
                receiveSize += data.length;
                int receiveModel = CurrentOperator.getSessionBean().getShowConfigBean().getModel();
                // Model 3 hands the raw bytes to FileUtil under the compare file name from the
                // show config and logs nothing.
                if (receiveModel == 3) {
                    FileUtil.writeDataToFile(Global.RECORD,
                            CurrentOperator.getSessionBean().getShowConfigBean().getCompareFileName(), data, IoCHubClientCommActivity.this);
                    return;
                } else if (receiveModel == Global.COUNTING_MODE) {
                    return;
                }
                int receiveFormat = CurrentOperator.getSessionBean().getReceiveFormat();
                // Formatting happens on the calling thread; only the resulting string crosses to
                // the UI thread, inside the message bundle.
                String log = FormatUtil.getStringDataLen(data, 0, data.length, receiveFormat);
                sendMessage(Global.CHANNEL_RECEIVE, Global.CHANNEL_RECEIVE_DATA, log);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionClose(int sessionID, String destID) {
            if (sessionID == CurrentOperator.getSessionBean().getSessionID()) {
                // The flag is set before doStop, so any later send attempt is refused.
                isCurrentClosed = true;
                sendMessage(CURRENT_SESSION_CLOSED, null, null);
                doStop();
            }
        }

        @Override
        public void onSessionException(int sessionID) {
            if (sessionID == CurrentOperator.getSessionBean().getSessionID()) {
                // An error stops sending and receiving but leaves isCurrentClosed false, so the
                // session can be started again.
                sendMessage(CURRENT_SESSION_ERROR, null, null);
                doStop();
            }
        }
    };

    /**
     * Puts an optional string into a Bundle under key and posts it to myHandler, so callers on any
     * thread hand their UI work to the main thread.
     */
    private void sendMessage(int what, String key, String value) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        message.setData(bundle);
        myHandler.sendMessage(message);
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, which is the main thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            doHandler(msg);
        }
    };

    /**
     * Runs on the main thread. This is where posted events change the log, the send label and the
     * menu.
     */
    private void doHandler(Message message) {
        switch (message.what) {
            case Global.CHANNEL_START_SUCCESS://start
                setMenu();
                updateLog(Global.SUCCESS, getResources().getString(R.string.channel_start_success));
                break;

            case Global.CHANNEL_STOP://stop
                setMenu();
                // Puts the label back in case an interval or file send was running when stop was
                // chosen.
                send.setText(getResources().getString(R.string.send_data));
                updateLog(Global.SUCCESS, getResources().getString(R.string.channel_stop));
                break;

            case Global.CHANNEL_RECEIVE://receive data
                // Read with the same key that sendMessage stored the string under.
                String receiveData = message.getData().getString(Global.CHANNEL_RECEIVE_DATA);
                updateLog(Global.RECEIVE, receiveData);
                break;

            case Global.CHANNEL_SEND://send data
                String data = message.getData().getString(Global.CHANNEL_SEND_DATA);
                updateLog(Global.SEND, data);
                break;

            case Global.CHANNEL_SEND_FAILED://send data failed
                String failedData = message.getData().getString(Global.CHANNEL_SEND_DATA_FAILED);
                updateLog(Global.FAILED, failedData);
                break;

            case CURRENT_SESSION_CLOSED://current channel has been closed
                updateLog(Global.SUCCESS, getResources().getString(R.string.current_session_close));
                send.setText(getResources().getString(R.string.send_data));
                // doStop has already cleared isStart, so the start item shows again.
                setMenu();
                break;

            case CURRENT_SESSION_ERROR://current channel error
                updateLog(Global.FAILED, getResources().getString(R.string.current_session_error));
                send.setText(getResources().getString(R.string.send_data));
                setMenu();
                break;
        }
    }

    /**
     * Builds the timer and task if they are missing, then schedules the task every 1000 ms
     * starting now.
     */
    private void startTimer() {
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
        if (!isTimer && (timer != null) && (timerTask != null)) {
            isTimer = true;
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again; startTimer
     * builds new ones.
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
     * Runs on the timer thread once a second. Speed is the byte difference since the last tick:
     * receiveSize 5000 with cReceiveSize 3000 gives 2000 for this second. When cReceiveSize is 0,
     * as after a clear, the whole total counts as this second's amount.
     */
    private void setTimerShow() {
        long receiveSpeed = 0L;
        long sendSpeed = 0L;
        if (receiveSize == 0L)
            receiveSpeed = 0L;
        else if (cReceiveSize == 0L)
            receiveSpeed = receiveSize;
        else
            receiveSpeed = receiveSize - cReceiveSize;

        // The snapshot is taken right after it is used, so the next tick measures only the
        // following second.
        cReceiveSize = receiveSize;

        if (sendSize == 0L)
            sendSpeed = 0L;
        else if (cSendSize == 0L)
            sendSpeed = sendSize;
        else
            sendSpeed = sendSize - cSendSize;

        cSendSize = sendSize;
        // Speeds are copied into finals for the Runnable; the totals themselves are read again
        // when it runs on the UI thread.
        final long receive = receiveSpeed;
        final long send = sendSpeed;
        // Views may only be touched on the UI thread, so the label updates are posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                receiveDataSize.setText(String.format(Locale.getDefault(),
                        "%d", receiveSize));

                receiveDataSpeed.setText(String.format(Locale.getDefault(),
                        "%s", FormatUtil.getSpeedStr(receive)));

                sendDataSize.setText(String.format(Locale.getDefault(),
                        "%d", sendSize));

                sendDataSpeed.setText(String.format(Locale.getDefault(),
                        "%s", FormatUtil.getSpeedStr(send)));

                failedDataSize.setText(String.format(Locale.getDefault(),
                        "%d", failedSize));

            }
        });
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so it closes only through its
     * own controls.
     */
    private void setFormat(int model, int channel) {
        FormatConfigDialog formatConfigDialog = FormatConfigDialog.newInstance(IoCHubClientCommActivity.this, model, channel);
        formatConfigDialog.setFormatConfigCallback(formatConfigCallback);
        formatConfigDialog.setCancelable(false);
        formatConfigDialog.show();
    }

    private FormatConfigDialog.FormatConfigCallback formatConfigCallback = new FormatConfigDialog.FormatConfigCallback() {
        @Override
        public void onFormatResult(int model, int format) {
            // The format is stored on the session first, so data formatted after this uses it;
            // then the matching label is changed.
            if (model == 0) {
                CurrentOperator.getSessionBean().setReceiveFormat(format);
                if (format == Global.HEX)
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_hex));
                else if (format == Global.GBK)
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_gbk));
                else if (format == Global.UTF)
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_utf));
                else if (format == Global.ASCII)
                    receiveShowFormat.setText(getResources().getString(R.string.show_format_ascii));
            } else if (model == 1) {
                CurrentOperator.getSessionBean().setSendFormat(format);
                if (format == Global.HEX)
                    sendShowFormat.setText(getResources().getString(R.string.show_format_hex));
                else if (format == Global.GBK)
                    sendShowFormat.setText(getResources().getString(R.string.show_format_gbk));
                else if (format == Global.UTF)
                    sendShowFormat.setText(getResources().getString(R.string.show_format_utf));
                else if (format == Global.ASCII)
                    sendShowFormat.setText(getResources().getString(R.string.show_format_ascii));
            }
        }
    };


    private void setReceiveConfig(int channel) {
        ShowConfigDialog showConfigDialog = ShowConfigDialog.newInstance(IoCHubClientCommActivity.this, channel);
        showConfigDialog.setReceiveConfigCallback(showConfigCallback);
        showConfigDialog.setCancelable(false);
        showConfigDialog.show();
    }

    private ShowConfigDialog.ShowConfigCallback showConfigCallback = new ShowConfigDialog.ShowConfigCallback() {
        @Override
        public void onConfigResult(int model, String fileName, String compareFileName) {
            // Resets the entry count so the new mode's 1000-entry limits start from zero; the list
            // itself is kept.
            showEntrySize = 0L;
            CurrentOperator.getSessionBean().getShowConfigBean().setModel(model);
            CurrentOperator.getSessionBean().getShowConfigBean().setFileName(fileName);
            CurrentOperator.getSessionBean().getShowConfigBean().setCompareFileName(compareFileName);
        }
    };


    private void setSendConfig(int channel) {
        // Any earlier dialog reference is dropped before the new one opens, so onActivityResult
        // reaches the current dialog.
        if (sendConfigDialog != null)
            sendConfigDialog = null;
        sendConfigDialog = SendConfigDialog.newInstance(IoCHubClientCommActivity.this, channel);
        sendConfigDialog.setSendConfigCallback(sendConfigCallback);
        sendConfigDialog.setCancelable(false);
        sendConfigDialog.show();
    }

    private SendConfigDialog.SendConfigCallback sendConfigCallback = new SendConfigDialog.SendConfigCallback() {
        @Override
        public void onChooseFile() {
            // Opens the picker once storage access is granted; the result returns through
            // onActivityResult to sendConfigDialog.
            chooseSendFile();
        }

        @Override
        public void onSingleSend() {
            CurrentOperator.getSessionBean().getSendConfigBean().setModel(Global.SEND_SINGLE);
            // Single and interval modes both clear the stored file path.
            CurrentOperator.getSessionBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_single));
        }

        @Override
        public void onIntervalSend(int interval) {
            CurrentOperator.getSessionBean().getSendConfigBean().setModel(Global.SEND_INTERVAL);
            CurrentOperator.getSessionBean().getSendConfigBean().setInterval(interval);
            CurrentOperator.getSessionBean().getSendConfigBean().setPath(null);
            sendConfig.setText(getResources().getString(R.string.send_interval));
        }

        @Override
        public void onFileSend(String filePath) {
            // Model 2 is the file mode tested in startSendData and stopSendData.
            CurrentOperator.getSessionBean().getSendConfigBean().setModel(2);
            CurrentOperator.getSessionBean().getSendConfigBean().setPath(filePath);
            sendConfig.setText(getResources().getString(R.string.send_file));
        }

        @Override
        public void onClose() {
            // Nulled on close, so a late picker result is not passed to a closed dialog.
            sendConfigDialog = null;
        }
    };

    private void chooseSendFile() {
        getChooseSendFilePermission(Global.CHOOSE_SEND_FILE_REQUEST_CODE);
    }

    /**
     * Builds a single-selection LFilePicker whose result returns to onActivityResult under
     * requestCode. The start path is used only when needPath is true.
     */
    private void chooseFile(int requestCode, boolean needPath, String path) {
        LFilePicker lFilePicker = new LFilePicker();
        lFilePicker.withActivity(IoCHubClientCommActivity.this)
                .withRequestCode(requestCode)
                .withTitle(getResources().getString(R.string.choose_send_file))
                .withMutilyMode(false)
                .withIconStyle(1)
                .withBackIcon(0);
        if (needPath)
            lFilePicker.withStartPath(path);
        lFilePicker.start();
    }

    /**
     * On API level R and above the picker opens only with all-files access; otherwise the settings
     * screen opens and the user has to retry. Below R, READ_EXTERNAL_STORAGE is requested through
     * RxPermissions.
     */
    private void getChooseSendFilePermission(int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                chooseFile(requestCode, false, null);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                requestManageExternalStorage.launch(intent);
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            RxPermissions rxPermissions = new RxPermissions(IoCHubClientCommActivity.this);
            rxPermissions.requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Exception {
                    // A denial that can still be asked again and a permanent denial show different
                    // toasts.
                    if (permission.granted) {
                        chooseFile(requestCode, false, null);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.permission_failed_not_support_send_file));
                    } else {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.permission_error_not_support_send_file));
                    }
                }
            });
        }
    }

    /**
     * Model 2 sends the configured file and ignores the text box. Other models need text, which
     * FormatUtil converts using the send format; a null result ends the attempt and resets the
     * label.
     */
    private void startSendData() throws UnsupportedEncodingException {
        int sendModel = CurrentOperator.getSessionBean().getSendConfigBean().getModel();
        if (sendModel == 2) {//2.file send
            fileWrite();
        } else {
            if (sendData.getText().length() == 0) {
                ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.not_input_send_data));
                return;
            }

            int format = CurrentOperator.getSessionBean().getSendFormat();
            byte[] sendArray = FormatUtil.getArrayData(sendData.getText().toString(), format, IoCHubClientCommActivity.this);

            if (sendArray == null) {
                send.setText(getResources().getString(R.string.send_data));
                return;
            }

            if (sendModel == Global.SEND_SINGLE) {//0.single send
                // The write runs on its own thread, and the label is reset at once without waiting
                // for the result.
                singleWrite(sendArray);
                send.setText(getResources().getString(R.string.send_data));
            } else if (sendModel == Global.SEND_INTERVAL) {//1.interval send
                intervalWrite(sendArray);
            }

        }
    }


    /**
     * Single sends end by themselves, so only interval and file modes need stopping; the label is
     * reset in every case.
     */
    private void stopSendData() {
        int sendModel = CurrentOperator.getSessionBean().getSendConfigBean().getModel();
        if (sendModel == Global.SEND_INTERVAL)//1.interval send
            stopIntervalWrite();

        else if (sendModel == 2)//2.file send
            stopFileWrite();

        send.setText(getResources().getString(R.string.send_data));
    }

    /**
     * Wraps writeData in a Runnable with the session ID fixed when the Runnable is built.
     */
    private Runnable writeDataInThread(final int sessionID, final byte[] data) {
        return new Runnable() {
            @Override
            public void run() {
                writeData(sessionID, data);
            }
        };
    }

    /**
     * Returns the bytes written. It returns 0 without writing when the session is not started or
     * is closed, and that 0 ends a file send loop.
     */
    private int writeData(int sessionId, byte[] data) {
        if (!isStart) {
            ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.current_not_start));
            return 0;
        }

        if (isCurrentClosed) {
            ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.current_session_close));
            return 0;
        }
        // setWrite logs and counts this result against data.length.
        int resultLen = IoCHubManager.sessionWrite2(sessionId, data);
        setWrite(data, resultLen);
        return resultLen;
    }

    /**
     * Splits a write result into sent and failed parts. With a 10-byte array and resultLen 6,
     * bytes 0 to 5 are logged as sent and sendSize grows by 6, while bytes 6 to 9 are logged as
     * failed and failedSize grows by 4. A resultLen of 0 or less marks all 10 bytes failed.
     * Counting mode skips the log messages but still counts.
     */
    private void setWrite(byte[] sendArray, int resultLen) {
        int format = CurrentOperator.getSessionBean().getSendFormat();
        int model = CurrentOperator.getSessionBean().getShowConfigBean().getModel();
        try {
            if (resultLen > 0) {
                if (resultLen == sendArray.length) {
                    if (model != Global.COUNTING_MODE)
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA, FormatUtil.getStringDataLen(sendArray, 0, sendArray.length, format));
                    sendSize += resultLen;
                } else {
                    if (model != Global.COUNTING_MODE)
                        sendMessage(Global.CHANNEL_SEND, Global.CHANNEL_SEND_DATA, FormatUtil.getStringDataLen(sendArray, 0, resultLen, format));
                    sendSize += resultLen;

                    int notSend = sendArray.length - resultLen;
                    if (model != Global.COUNTING_MODE)
                        sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED, FormatUtil.getStringDataLen(sendArray, resultLen, notSend, format));
                    failedSize += notSend;
                }
            } else {//nothing written
                if (model != Global.COUNTING_MODE)
                    sendMessage(Global.CHANNEL_SEND_FAILED, Global.CHANNEL_SEND_DATA_FAILED, FormatUtil.getStringDataLen(sendArray, 0, sendArray.length, format));
                failedSize += sendArray.length;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void singleWrite(byte[] sendArray) {
        // The session ID is read before the worker starts.
        int id = CurrentOperator.getSessionBean().getSessionID();
        new Thread(writeDataInThread(id, sendArray)).start();
    }

    private void intervalWrite(byte[] sendArray) {
        // The interval becomes the Timer period in milliseconds.
        int interval = CurrentOperator.getSessionBean().getSendConfigBean().getInterval();
        int sessionID = CurrentOperator.getSessionBean().getSessionID();
        startIntervalWrite(sessionID, sendArray, interval);
    }

    /**
     * Schedules the same array every interval ms, starting now. The task captures sessionID and
     * data, so edits to the text box are not sent until the send is stopped and started again. A
     * period of 0 or less makes Timer.schedule throw IllegalArgumentException.
     */
    private void startIntervalWrite(int sessionID, byte[] data, int interval) {
        if (intervalTimer == null)
            intervalTimer = new Timer();
        if (intervalTimerTask == null)
            intervalTimerTask = new TimerTask() {
                @Override
                public void run() {
                    writeData(sessionID, data);
                }
            };
        if ((!isInterval) && (intervalTimer != null) && (intervalTimerTask != null)) {
            isInterval = true;
            intervalTimer.schedule(intervalTimerTask, 0, interval);
        }
    }

    /**
     * Clears the flag even when no interval send is running, so the next start can schedule.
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


    private void fileWrite() {
        // A running send is stopped, and has ended, before the new thread takes the field.
        if (sendFileThread != null) {
            stopFileWrite();
            sendFileThread = null;
        }
        // The path stored by onFileSend is read when the send starts.
        String path = CurrentOperator.getSessionBean().getSendConfigBean().getPath();
        sendFileThread = new SendFileThread(path);
        // isWrite is set before start, so the loop condition holds on the thread's first check.
        isWrite = true;
        sendFileThread.start();
    }

    /**
     * Clears the flag and interrupts the thread, which ends a write stalled on a full send buffer,
     * then waits for the thread to end, so it neither runs on beside a new send nor reads the
     * session after free().
     */
    private void stopFileWrite() {
        if (sendFileThread != null) {
            isWrite = false;
            sendFileThread.interrupt();
            try {
                // join blocks the caller, which can be the UI thread when stop is chosen from the
                // menu, until the current chunk write returns.
                sendFileThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the file in 8192-byte chunks (1024 * 8). The offset advances by bytes actually
     * written, so an unwritten tail is read again: 8192 read and 6000 written moves the offset by
     * 6000. Stops at file end, on a null read, when nothing was written, or when isWrite clears or
     * the thread is interrupted, then resets the send label on the UI thread.
     */
    private class SendFileThread extends Thread {
        String path;

        SendFileThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            // The session ID and the file size are read once, when the thread starts.
            int id = CurrentOperator.getSessionBean().getSessionID();
            long fileSize = FileUtil.getFileSize(path, IoCHubClientCommActivity.this);
            byte[] dataArray = null;
            long readOffset = 0;

            while (isWrite && (!isInterrupted())) {
                // Reaching fileSize means the whole file went out; an empty file sends nothing.
                if (readOffset >= fileSize)
                    break;
                dataArray = FileUtil.readDataFromFile(path, readOffset, 1024 * 8, IoCHubClientCommActivity.this);
                if (dataArray == null) {
                    break;
                }
                int resultLen = writeData(id, dataArray);
                // Nothing written (not started, closed, or a failed session) would retry the same
                // chunk for ever.
                if (resultLen <= 0)
                    break;
                readOffset += resultLen;
            }
            // Also cleared here, so a send that ended by itself leaves no stale flag.
            isWrite = false;
            // The label is reset on the UI thread however the loop ended.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    send.setText(getResources().getString(R.string.send_data));
                }
            });
        }
    }

    /**
     * An empty log is refused. Otherwise isExport freezes the list, any earlier export task is
     * cancelled, and ExportLogTask writes dataBeanList to a file named from the log string and the
     * current date. The finish dialog shows the path.
     */
    private void exportLog() {
        if (dataBeanList.size() == 0) {
            ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.log_empty));
            return;
        }

        isExport = true;

        String fileName = String.format("%s%s.txt", getResources().getString(R.string.log), SystemUtil.getSystemDate());

        if (exportLogTask != null) {
            exportLogTask.cancel(true);
            exportLogTask = null;
        }

        exportLogTask = new ExportLogTask(fileName, IoCHubClientCommActivity.this, dataBeanList, new ExportLogTask.ExportLogCallback() {
            @Override
            public void onPreExecute() {
                showLoading(getResources().getString(R.string.exporting_log));
            }

            @Override
            public void onPostExecute() {
                hideLoading();
                // The shown path joins the app's external files Log directory with the file name.
                String path = String.format("/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Log/%s", fileName);
                String success = getResources().getString(R.string.export_log_success);
                String displayPath = getResources().getString(R.string.path);

                String displayLog = String.format("%s\n%s:%s", success, displayPath, path);

                AlertDialogUtil.show(getResources().getString(R.string.notice), displayLog,
                        Global.NOTICE, IoCHubClientCommActivity.this, new AlertDialogUtil.AlertDialogCallback() {
                            @Override
                            public void onConfirm() {
                                // Only confirm clears isExport, so new entries stay blocked while
                                // the notice is open.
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

    private void shareLog(String path) {
        SystemUtil.shareFile(path, IoCHubClientCommActivity.this);
    }

    /**
     * Same permission flow as getChooseSendFilePermission, but the picker opens at the app's
     * external files directory so a log can be chosen for sharing.
     */
    private void chooseShareLog() {
        String path = "/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                chooseFile(Global.CHOOSE_SHARE_LOG_REQUEST_CODE, true, path);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                requestManageExternalStorage.launch(intent);
            }
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            RxPermissions rxPermissions = new RxPermissions(IoCHubClientCommActivity.this);
            rxPermissions.requestEachCombined(permissions).subscribe(new Consumer<Permission>() {
                @Override
                public void accept(Permission permission) throws Exception {
                    if (permission.granted) {
                        chooseFile(Global.CHOOSE_SHARE_LOG_REQUEST_CODE, true, path);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.permission_failed_not_support_share_log));
                    } else {
                        ToastUtil.show(IoCHubClientCommActivity.this, getResources().getString(R.string.permission_error_not_support_share_log));
                    }
                }
            });
        }
    }

    /**
     * Stops sends, receiving and the stats timer, empties the log and cancels a running export.
     * The session bean stays set; onDestroy clears it afterwards.
     */
    private void free() {
        doStop();
        stopTimer();
        dataBeanList.clear();
        dataViewAdapter.notifyDataSetChanged();
        if (exportLogTask != null) {
            exportLogTask.cancel(true);
        }
    }

    /**
     * While a session is started, leaving first asks for confirmation, because exiting also stops
     * sending and receiving.
     */
    private void setBack() {
        if (!isStart) {
            free();
            finish();
        } else {
            AlertDialogUtil.show(getResources().getString(R.string.notice),
                    getResources().getString(R.string.stop_and_exit),
                    Global.JUDGE, IoCHubClientCommActivity.this, new AlertDialogUtil.AlertDialogCallback() {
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

    private void showLoading(String msg) {
        DialogUtil.getInstance().showLoadingDialog(IoCHubClientCommActivity.this, msg);
    }

    private void hideLoading() {
        DialogUtil.getInstance().hideLoadingDialog();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the toolbar home button.
        setBack();
    }

    @Override
    protected void onDestroy() {
        // free() stops the sends and the receive callback first, and the log messages they posted
        // are dropped, so none of them reads the shared session after it is cleared.
        super.onDestroy();
        free();
        myHandler.removeCallbacksAndMessages(null);
        iocHubStop();
    }
}
