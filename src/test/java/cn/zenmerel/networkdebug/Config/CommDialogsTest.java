/*
 * Runs the UDP client screen under Robolectric against a real DatagramSocket on loopback, and
 * checks the receive format, show-model, send and receive-config dialogs and the log menu by
 * clicking through the UI. setUp clears the shared CurrentOperator state, sets a UDPClientBean
 * with the peer's port and a free local port, then builds the activity. Each test starts the
 * channel from the menu before the peer sends, and it waits on the adapter's row count or the
 * received-byte label. Start adds one row of its own, so data rows begin at index 1.
 */
package cn.zenmerel.networkdebug.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.Global.DataBean;
import cn.zenmerel.networkdebug.Global.ExportLogTask;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientBean;
import cn.zenmerel.networkdebug.UDP.UDPClient.UDPClientCommActivity;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.leon.lfilepickerlibrary.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static cn.zenmerel.networkdebug.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared settings dialogs and the log menu as the UDP client screen applies them, with a
 * DatagramSocket peer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommDialogsTest {
    private static final String RECORD_PATH = "/storage/emulated/0/Android/data/cn.zenmerel.networkdebug/files/Record/";

    private DatagramSocket peer;
    private int localPort;
    private ActivityController<UDPClientCommActivity> controller;
    private UDPClientCommActivity activity;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        AppTestUtil.clearCurrentOperator();
        // Environment.isExternalStorageManager() reads the first external storage folder.
        ShadowEnvironment.addExternalDir("sdcard");
        // The peer is bound to loopback on a port the OS chooses. The screen sends to this port,
        // and the peer sends back to localPort.
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        localPort = AppTestUtil.freePort();
        // The bean is set before the activity is built so it is already in place when the
        // activity's setup runs. freePort closed its socket, so the channel can bind localPort
        // when it starts.
        CurrentOperator.setUdpClientBean(new UDPClientBean("client", "127.0.0.1", peer.getLocalPort(), localPort, "127.0.0.1", 0));
        controller = Robolectric.buildActivity(UDPClientCommActivity.class).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.dataRecyclerView);
    }

    @After
    public void tearDown() {
        controller.destroy();
        peer.close();
    }

    private void start() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.start);
        // Start completes asynchronously. Its own row appearing shows the channel is up, so the
        // peer's datagrams sent after this have a listener.
        waitFor("channel start", 10000, rowCount(1));
    }

    private void peerSend(byte[] data) throws Exception {
        peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), localPort));
    }

    private Callable<Boolean> rowCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getItemCount() == count;
            }
        };
    }

    private Callable<Boolean> receivedCount(final String count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The label text is compared exactly, e.g. "1005", so the count must be plain
                // decimal with no grouping.
                return ((TextView) activity.findViewById(R.id.receiveDataSize)).getText().toString().equals(count);
            }
        };
    }

    private String rowText(int row, int id) {
        rows.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private Dialog click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog returns the most recently shown dialog, which may be an older one if the
        // click opened none.
        return ShadowDialog.getLatestDialog();
    }

    private void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /** Sends count one-byte datagrams in bursts the receive buffer holds, waiting for each burst. */
    private void sendShown(int count, int rowsBefore) throws Exception {
        // With count 1000 this sends ten bursts of 100 and waits for rowsBefore + 100, then + 200,
        // and so on up to + 1000 rows. A count that is not a multiple of 100 is rounded up to the
        // next hundred.
        for (int sent = 0; sent < count; sent += 100) {
            for (int i = 0; i < 100; i++) {
                peerSend(new byte[]{'A'});
            }
            waitFor("rows " + (rowsBefore + sent + 100), 10000, rowCount(rowsBefore + sent + 100));
        }
    }

    private void chooseShowModel(int radioId) {
        Dialog dialog = click(R.id.receiveConfig);
        clickIn(dialog, radioId);
        clickIn(dialog, R.id.confirmBtn);
        // The dialog closing shows that the choice was accepted.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theReceiveFormatChangesHowLaterBytesShow() throws Exception {
        start();
        peerSend("hi".getBytes(StandardCharsets.US_ASCII));
        // Row 0 is the start row, so the datagram is row 1. Hex is the default format, with
        // space-separated byte pairs: 'h' is 0x68 and 'i' is 0x69.
        waitFor("hex entry", 10000, rowCount(2));
        assertEquals("68 69", rowText(1, R.id.data));

        Dialog format = click(R.id.receiveShowFormat);
        assertTrue(((RadioButton) format.findViewById(R.id.hexRadioBtn)).isChecked());
        clickIn(format, R.id.utfRadioBtn);
        clickIn(format, R.id.confirmBtn);
        assertFalse(format.isShowing());
        assertEquals(string(R.string.show_format_utf), ((TextView) activity.findViewById(R.id.receiveShowFormat)).getText().toString());

        // Multi-byte UTF-8 text checks real decoding. Row 1 keeps its hex text, so a format change
        // applies only to entries received after it.
        peerSend("中文".getBytes(StandardCharsets.UTF_8));
        waitFor("UTF-8 entry", 10000, rowCount(3));
        assertEquals("中文", rowText(2, R.id.data));
        assertEquals("68 69", rowText(1, R.id.data));
    }

    @Test
    public void appendStopsAtAThousandClearWrapsEachThousandAndCountingShowsNothing() throws Exception {
        start();
        chooseShowModel(R.id.showEndRadioBtn);
        // Clearing removes the start row, so the row counts below start from zero.
        click(R.id.receiveClear);
        sendShown(1000, 0);
        for (int i = 0; i < 5; i++) {
            peerSend(new byte[]{'A'});
        }
        waitFor("1005 bytes counted", 10000, receivedCount("1005"));
        // In append mode the list stops at 1000 rows. The five extra bytes still raise the count
        // to 1005 but add no rows.
        assertEquals(1000, rows.getAdapter().getItemCount());

        chooseShowModel(R.id.showClearRadioBtn);
        click(R.id.receiveClear);
        sendShown(1000, 0);
        peerSend(new byte[]{'A'});
        // In clear mode, entry 1001 empties the list and is then its only row.
        waitFor("list cleared at entry 1001", 10000, rowCount(1));

        chooseShowModel(R.id.countingModeRadioBtn);
        click(R.id.receiveClear);
        for (int i = 0; i < 10; i++) {
            peerSend(new byte[]{'A'});
        }
        waitFor("10 bytes counted", 10000, receivedCount("10"));
        // In counting mode, bytes only raise the count, and the list stays empty.
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void sendAndShowSettingsRefuseBadInputAndRecordingWritesTheRecordFile() throws Exception {
        start();
        Dialog send = click(R.id.sendConfig);
        clickIn(send, R.id.sendIntervalRadioBtn);
        TextView interval = send.findViewById(R.id.sendIntervalEditText);
        // Each pair holds an input and the toast it should produce, and the input also serves as
        // the assertion message so a failure names its case. Empty input has its own message,
        // while "0" and non-numeric text share another.
        String[][] refused = {{"", string(R.string.send_interval_empty)}, {"0", string(R.string.send_interval_error)},
                {"abc", string(R.string.send_interval_error)}};
        for (String[] input : refused) {
            interval.setText(input[0]);
            clickIn(send, R.id.confirmBtn);
            assertEquals(input[0], input[1], ShadowToast.getTextOfLatestToast());
            // A refused value keeps the dialog open for another try.
            assertTrue(send.isShowing());
        }
        clickIn(send, R.id.sendFileRadioBtn);
        clickIn(send, R.id.confirmBtn);
        assertEquals(string(R.string.not_choose_send_file), ShadowToast.getTextOfLatestToast());
        assertTrue(send.isShowing());

        // The file chosen to send is the one a record named "rec" would write.
        clickIn(send, R.id.chooseFileText);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is launched with request code 10, and receiveResult replays its result as if
        // a file had been chosen.
        assertEquals(10, picker.requestCode);
        Intent chosen = new Intent().putStringArrayListExtra(Constant.RESULT_INFO,
                new ArrayList<>(Collections.singletonList(RECORD_PATH + "rec.txt")));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        clickIn(send, R.id.confirmBtn);
        assertFalse(send.isShowing());
        assertEquals(string(R.string.send_file), ((TextView) activity.findViewById(R.id.sendConfig)).getText().toString());

        Dialog show = click(R.id.receiveConfig);
        clickIn(show, R.id.saveFileRadioBtn);
        // Choosing save-to-file reveals the file-name field.
        assertEquals(View.VISIBLE, show.findViewById(R.id.fileNameRelativeLayout).getVisibility());
        clickIn(show, R.id.confirmBtn);
        assertEquals(string(R.string.save_file_name_not_input), ShadowToast.getTextOfLatestToast());
        TextView name = show.findViewById(R.id.fileNameEdit);
        name.setText("rec");
        clickIn(show, R.id.confirmBtn);
        // The name "rec" is refused because it clashes with the file chosen for sending. The
        // different name "data" that follows is accepted.
        assertEquals(string(R.string.file_cannot_be_operated_simultaneously), ShadowToast.getTextOfLatestToast());
        assertTrue(show.isShowing());
        name.setText("data");
        clickIn(show, R.id.confirmBtn);
        assertFalse(show.isShowing());

        peerSend("AB".getBytes(StandardCharsets.US_ASCII));
        // Two datagrams of two bytes each. The record file holds only the raw payloads appended in
        // order, with no stamps or separators, so it reaches exactly 4 bytes.
        peerSend("CD".getBytes(StandardCharsets.US_ASCII));
        final File record = new File(activity.getExternalFilesDir("Record"), "data.txt");
        waitFor("recorded bytes", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The write does not finish at once, so the file length is polled while the looper
                // runs.
                return record.length() == 4;
            }
        });
        assertEquals("ABCD", new String(Files.readAllBytes(record.toPath()), StandardCharsets.US_ASCII));

        show = click(R.id.receiveConfig);
        // Reopening the dialog shows the saved choice and name, so that state survives between
        // openings.
        assertTrue(((RadioButton) show.findViewById(R.id.saveFileRadioBtn)).isChecked());
        assertEquals("data", ((TextView) show.findViewById(R.id.fileNameEdit)).getText().toString());
    }

    private Dialog openMenu() {
        shadowOf(activity).clickMenuItem(R.id.menuList);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theMenuTogglesTheSendAreaAndExportsAndSharesTheLog() throws Exception {
        clickIn(openMenu(), R.id.logExport);
        // Before start there are no rows, so export only shows a toast.
        assertEquals(string(R.string.log_empty), ShadowToast.getTextOfLatestToast());

        View sendLayout = activity.findViewById(R.id.sendLayout);
        Dialog menu = openMenu();
        // The menu item's label names the mode it switches to. "Listen" hides the send area, and
        // after that the label reads "debug", which shows the area again.
        assertEquals(string(R.string.model_listen), ((TextView) menu.findViewById(R.id.debugModel)).getText().toString());
        clickIn(menu, R.id.debugModel);
        assertFalse(menu.isShowing());
        assertEquals(View.GONE, sendLayout.getVisibility());
        menu = openMenu();
        assertEquals(string(R.string.model_debug), ((TextView) menu.findViewById(R.id.debugModel)).getText().toString());
        clickIn(menu, R.id.debugModel);
        assertEquals(View.VISIBLE, sendLayout.getVisibility());

        start();
        peerSend("hi".getBytes(StandardCharsets.US_ASCII));
        // Two rows: the start row and the peer's datagram.
        waitFor("entry", 10000, rowCount(2));
        clickIn(openMenu(), R.id.logExport);
        // Export finishes later with an alert whose message starts with the success text. Idling
        // inside waitFor lets that alert appear.
        waitFor("export done", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
                return done != null && done.isShowing()
                        && shadowOf(done).getMessage().toString().startsWith(string(R.string.export_log_success));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one .txt file is written, holding one line per row: the row's date text, a
        // space, then its data text.
        File[] logs = activity.getExternalFilesDir("Log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".txt"));
        List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        for (int row = 0; row < 2; row++) {
            assertEquals(rowText(row, R.id.date) + " " + rowText(row, R.id.data), lines.get(row));
        }

        clickIn(openMenu(), R.id.logShare);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Share first opens the file picker with request code 11. The path chosen there leads to a
        // chooser wrapping an ACTION_SEND intent that carries the file Uri as its stream.
        assertEquals(11, picker.requestCode);
        assertEquals(LFilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        Intent chosen = new Intent().putStringArrayListExtra(Constant.RESULT_INFO,
                new ArrayList<>(Collections.singletonList(logs[0].getPath())));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, chosen);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(logs[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anExportedEntryWithAHostKeepsItInBrackets() throws Exception {
        List<DataBean> entries = new ArrayList<>();
        // A fixed stamp and a host are given so the expected line is known exactly.
        entries.add(new DataBean("2024-01-02-03-04-05-006", "127.0.0.1:40000", "41 42", 0));
        // The task is run directly, outside any screen.
        final ExportLogTask task = new ExportLogTask("host.txt", RuntimeEnvironment.getApplication(), entries, null);
        task.execute();
        waitFor("export", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Log"), "host.txt");
        // When an entry has a host, the line is the stamp, "-> ", the host in brackets, a space
        // and the data, followed by a newline.
        assertEquals("2024-01-02-03-04-05-006-> [127.0.0.1:40000] 41 42\n",
                new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }
}
