/*
 * Drives IoCHubActivity and IoCHubClientCommActivity end to end against a loopback RelayServer and
 * an IoCHubPeer registered as PEER_ID with code "1234". The tests log in, open sessions through
 * the floating-button dialog or from the peer, and exchange bytes on the comm screen. They also
 * check refusals of bad input, access-mode and configuration dialogs, a file send, and how
 * sessions end when the peer closes or the relay is lost. Asynchronous library results are awaited
 * with waitFor and small Callable factories, and the main looper is idled before views are read.
 * tearDown resets the static IoCHubManager state and the default uncaught-exception handler so
 * later tests start clean.
 */
package cn.zenmerel.networkdebug.IoCHub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.relay.RelayServer;
import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.AppTestUtil.IoCHubPeer;
import cn.zenmerel.networkdebug.R;

import com.leon.lfilepickerlibrary.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static cn.zenmerel.networkdebug.AppTestUtil.clickRow;
import static cn.zenmerel.networkdebug.AppTestUtil.clickSwipeMenu;
import static cn.zenmerel.networkdebug.AppTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IoCHubActivityTest {
    private static final String PEER_ID = "PEER000000000002";
    private RelayServer relay;
    private IoCHubPeer peer;
    private ActivityController<IoCHubActivity> controller;
    private IoCHubActivity activity;
    private RecyclerView sessions;
    /**
     * Captured when the test instance is built, before setUp runs, and put back in tearDown so any
     * default handler left installed does not carry over to later tests.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Throwables gathered by recordEscapes during a test; two tests assert that the list stays
     * empty.
     */
    private List<Throwable> escaped;

    @Before
    public void setUp() throws Exception {
        AppTestUtil.clearCurrentOperator();
        escaped = AppTestUtil.recordEscapes();
        relay = new RelayServer(0);
        relay.start();
        System.setProperty("iochub.relay", "127.0.0.1:" + relay.getPort());
        peer = new IoCHubPeer(PEER_ID, "1234", relay.getPort());
        controller = Robolectric.buildActivity(IoCHubActivity.class).setup();
        activity = controller.get();
        sessions = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        // The access mode is reset to mode 0 with no secret because
        // restrictedAccessModeIsEnforcedByTheRelay sets mode 1 with "4321" on the static manager.
        IoCHubManager.setAccessMode(new AccessMode(0, null));
        IoCHubManager.deInitIoCHub();
        // The callbacks are dropped after deinit so no library thread reports into a destroyed
        // activity.
        IoCHubManager.setBuildConnectCallback(null);
        IoCHubManager.setPackageDealCallback(null);
        controller.destroy();
        peer.client.stop();
        relay.close();
        System.clearProperty("iochub.relay");
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void loginOpenASessionAndExchangeBytesOnItsScreen() throws Exception {
        String localId = login();
        // After login, the action bar title shows the local node ID that login returned.
        assertEquals(localId, activity.getSupportActionBar().getTitle().toString());

        openSession(PEER_ID, "1234");
        // Rows appear asynchronously once the relay confirms the session, so their count is polled
        // rather than read at once.
        waitFor("the session row", 10000, rows(1));
        assertEquals(PEER_ID, rowText(sessions, 0, R.id.nodeID));
        assertEquals("通信类型：服务器转发", rowText(sessions, 0, R.id.type));
        assertEquals("当前状态：正常", rowText(sessions, 0, R.id.state));

        clickRow(sessions, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Tapping a session row starts the comm screen for it, and the test builds that screen
        // from the captured intent.
        assertEquals(IoCHubClientCommActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<IoCHubClientCommActivity> comm =
                Robolectric.buildActivity(IoCHubClientCommActivity.class, intent).setup();
        try {
            assertEquals(PEER_ID, comm.get().getSupportActionBar().getTitle().toString());
            shadowOf(comm.get()).clickMenuItem(R.id.start);
            ((EditText) comm.get().findViewById(R.id.sendData)).setText("6869");
            // The send field takes hex, so the text "6869" goes out as the bytes 0x68 0x69, which
            // the peer decodes as "hi".
            comm.get().findViewById(R.id.send).performClick();
            waitFor("the line at the peer", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return peer.received.toString().equals("hi");
                }
            });

            peer.client.sessionWrite(peer.sessionId, "ok".getBytes(StandardCharsets.UTF_8));
            final RecyclerView data = comm.get().findViewById(R.id.dataRecyclerView);
            waitFor("the peer's bytes in the receive list", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The newest log entry is the last row, and the peer's "ok" is shown there in
                    // hex as "6F 6B".
                    int last = data.getAdapter().getItemCount() - 1;
                    return rowText(data, last, R.id.data).equals("6F 6B");
                }
            });

            // The peer closes the session: a send, after a new start too, is refused, and nothing
            // is written or counted as failed.
            peer.client.sessionClose(peer.sessionId);
            // The close notice is read from a resource so the comparison follows the screen's own
            // text.
            final String closed = comm.get().getString(R.string.current_session_close);
            waitFor("the close in the log", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rowText(data, data.getAdapter().getItemCount() - 1, R.id.data).equals(closed);
                }
            });
            // Starting again and clicking send after the close must show the close text as a
            // toast, and the failed-data counter must stay at "0".
            shadowOf(comm.get()).clickMenuItem(R.id.start);
            comm.get().findViewById(R.id.send).performClick();
            idle();
            assertEquals(closed, ShadowToast.getTextOfLatestToast());
            assertEquals("0", ((TextView) comm.get().findViewById(R.id.failedDataSize)).getText().toString());
        } finally {
            // The comm screen is destroyed even when an assertion fails, so it does not outlive
            // the test.
            comm.destroy();
        }
    }

    @Test
    public void theMenuShowsNatTypeAndVersionAndStopClosesTheSessions() throws Exception {
        final String localId = login();
        shadowOf(activity).clickMenuItem(R.id.natType);
        idle();
        // The toast joins two resources; the NAT type found in this loopback setup is the fixed-IP
        // one.
        assertEquals(activity.getString(R.string.current_nat_type) + activity.getString(R.string.fixed_ip),
                ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.version);
        idle();
        assertEquals(activity.getString(R.string.current_version) + ":" + IoCHubManager.getSDKVersion(),
                ShadowToast.getTextOfLatestToast());

        openSession(PEER_ID, "1234");
        waitFor("the session row", 10000, rows(1));
        shadowOf(activity).clickMenuItem(R.id.stop);
        waitFor("the stop", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stopping must clear every row and tell the peer with this node's ID, and the
                // menu must swap back to show start and hide stop.
                return sessions.getAdapter().getItemCount() == 0 && localId.equals(peer.closedBy)
                        && shadowOf(activity).getOptionsMenu().findItem(R.id.start).isVisible();
            }
        });
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.stop).isVisible());
    }

    @Test
    public void openSessionRefusesBadInputAndWrongCodeFindsNodesByScanAndSwipeCloses() throws Exception {
        final String localId = login();
        // Opening with an empty ID is refused by a toast at once, with no wait.
        Dialog dialog = openSession("", "");
        assertEquals(activity.getString(R.string.not_input_target_nodeID), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.targetNodeID)).setText("PEER00000000002");
        // An ID of 15 characters, one short of PEER_ID's 16, is refused with the mismatch toast.
        dialog.findViewById(R.id.openSessionBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.target_nodeID_not_match), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.targetNodeID)).setText(PEER_ID);
        ((EditText) dialog.findViewById(R.id.targetSecret)).setText("9999");
        // The peer expects "1234", so "9999" is refused by the relay; the failure arrives as a
        // toast and no row is added.
        dialog.findViewById(R.id.openSessionBtn).performClick();
        waitFor("the refusal", 10000, toast("打开会话失败:会话验证码不匹配"));
        assertEquals(0, sessions.getAdapter().getItemCount());

        ((EditText) dialog.findViewById(R.id.targetNodeID)).setText("");
        // The ID field is emptied so the assertion below can show that choosing the scanned node
        // fills it in.
        final Spinner nodes = dialog.findViewById(R.id.lanDeviceSpinner);
        dialog.findViewById(R.id.lanScanBtn).performClick();
        waitFor("the scan", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is null until the scan finishes, and exactly one node, the peer, is
                // expected.
                return nodes.getAdapter() != null && nodes.getAdapter().getCount() == 1;
            }
        });
        nodes.setSelection(0);
        idle();
        assertEquals(PEER_ID, nodes.getSelectedItem());
        assertEquals(PEER_ID, ((EditText) dialog.findViewById(R.id.targetNodeID)).getText().toString());
        ((EditText) dialog.findViewById(R.id.targetSecret)).setText("1234");
        dialog.findViewById(R.id.openSessionBtn).performClick();
        waitFor("the session row", 10000, rows(1));

        // Opening the same peer a second time is refused with a toast, and the list keeps a single
        // row.
        dialog.findViewById(R.id.openSessionBtn).performClick();
        idle();
        assertEquals("当前会话已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sessions.getAdapter().getItemCount());

        // Clicking the first swipe-menu item of row 0 closes that session, and the peer must see
        // this node as the closer.
        clickSwipeMenu(sessions, 0, 0);
        waitFor("the close", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sessions.getAdapter().getItemCount() == 0 && localId.equals(peer.closedBy);
            }
        });
    }

    @Test
    public void sessionsEndWhenThePeerClosesOrTheRelayIsLost() throws Exception {
        String localId = login();
        openSession(PEER_ID, "1234");
        waitFor("the session row", 10000, rows(1));
        // A close from the peer's side removes the row and shows a notice toast that ends with the
        // peer's ID.
        peer.client.sessionClose(peer.sessionId);
        waitFor("the row to go", 10000, rows(0));
        waitFor("the close notice", 10000, toast("会话关闭:" + PEER_ID));

        // Under the open access mode, the peer's open with a null code is accepted and adds a row
        // on this screen.
        peer.client.sessionOpen(localId, null);
        waitFor("the peer's session row", 10000, rows(1));
        // Losing the relay keeps the row but changes its state text, and it raises the
        // library-error toast.
        relay.close();
        waitFor("the lost relay", 10000, toast("IoCHub库异常：设备异常断开"));
        assertEquals("当前状态：异常", rowText(sessions, 0, R.id.state));
    }

    @Test
    public void aRecreatedScreenOutlivesTheLossOfASessionItDoesNotList() throws Exception {
        login();
        openSession(PEER_ID, "1234");
        waitFor("the session row", 10000, rows(1));
        // The new screen lists none of the sessions the library still holds.
        controller.recreate();
        // The controller returns a new activity instance after recreate, so the field is replaced
        // before the relay is dropped.
        activity = controller.get();
        relay.close();
        waitFor("the lost relay", 10000, toast("IoCHub库异常：设备异常断开"));
        // The loss of a session the new screen does not list must not throw on any thread.
        assertEquals(Collections.<Throwable>emptyList(), escaped);
    }

    @Test
    public void aFileSendStartedAgainRunsAloneAndEndsWithItsScreen() throws Exception {
        // A 256-byte send buffer keeps each 8192-byte chunk of the file in its write for some 30 ms.
        shadowOf(activity).clickMenuItem(R.id.config);
        // Configuration is set before login because the config menu item is hidden once logged in,
        // as the last test shows.
        Dialog config = ShadowDialog.getLatestDialog();
        ((EditText) config.findViewById(R.id.sendBufferSize)).setText("256");
        config.findViewById(R.id.confirmBtn).performClick();
        login();
        openSession(PEER_ID, "1234");
        waitFor("the session row", 10000, rows(1));
        clickRow(sessions, 0);
        ActivityController<IoCHubClientCommActivity> comm = Robolectric.buildActivity(IoCHubClientCommActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        IoCHubClientCommActivity screen = comm.get();
        StringBuilder text = new StringBuilder();
        // Builds about 128 KiB of ASCII lines; the loop stops at the first line that makes the
        // length at least 131072, so the send needs at least 16 chunks of 8192 bytes.
        for (int line = 0; text.length() < 131072; line++) {
            text.append("line ").append(line).append('\n');
        }
        final String file = text.toString();
        File path = new File(screen.getExternalFilesDir(null), "send.txt");
        // ASCII gives one byte per character, so the peer's received text can be compared with the
        // string directly.
        Files.write(path.toPath(), file.getBytes(StandardCharsets.US_ASCII));
        // Environment.isExternalStorageManager() reads the first external storage folder.
        ShadowEnvironment.addExternalDir("sdcard");
        // The send-config dialog below reads the folder added above.
        screen.findViewById(R.id.sendConfig).performClick();
        idle();
        Dialog sendConfig = ShadowDialog.getLatestDialog();
        sendConfig.findViewById(R.id.sendFileRadioBtn).performClick();
        sendConfig.findViewById(R.id.chooseFileText).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // Stands in for the file picker's answer by handing back the file's path under the
        // picker's result key.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                Constant.RESULT_INFO, new ArrayList<>(Collections.singletonList(path.getPath()))));
        sendConfig.findViewById(R.id.confirmBtn).performClick();
        shadowOf(screen).clickMenuItem(R.id.start);

        View send = screen.findViewById(R.id.send);
        // The send button toggles: this click starts the send, and awaitReceived(1) returns while
        // it is still running.
        send.performClick();
        awaitReceived(1);
        // Stopped and started again within a chunk, only the new send goes on: the peer gets the
        // whole file once more after what came before the stop.
        send.performClick();
        // The first of these clicks stops the send and the second starts it again; polling stays
        // off the looper in between, so both land within a chunk.
        send.performClick();
        waitFor("the whole file at the end", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The peer's text must end with one whole copy of the file, and no SendFileThread
                // may still be alive.
                return peer.received.toString().endsWith(file) && !fileThreadRuns();
            }
        });

        // The screen ends in the middle of a send: the send ends with it and reads no session.
        idle();
        // Starts one more send and waits for at least one new byte, so destroy below lands in the
        // middle of the send.
        send.performClick();
        awaitReceived(peer.received.length() + 1);
        comm.destroy();
        waitFor("the send to end", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !fileThreadRuns();
            }
        });
        // The send thread that ended with its screen must not have thrown an escaped exception.
        assertEquals(Collections.<Throwable>emptyList(), escaped);
    }

    @Test
    public void restrictedAccessModeIsEnforcedByTheRelay() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.sessionModel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sessionModelSpinner)).setSelection(1);
        // Selecting mode 1 with an empty secret is refused by a toast, and the dialog stays open.
        idle();
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.session_secret_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.sessionSecret)).setText("4321");
        // Once "4321" is given, the mode is accepted and the dialog closes.
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals("修改会话模式成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        shadowOf(activity).clickMenuItem(R.id.sessionModel);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the saved mode and secret, so the settings persist past the
        // dialog.
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.sessionModelSpinner)).getSelectedItemPosition());
        assertEquals("4321", ((EditText) dialog.findViewById(R.id.sessionSecret)).getText().toString());
        dialog.findViewById(R.id.cancelBtn).performClick();

        String localId = login();
        // With the restricted mode set before login, the peer's open with the wrong code fails
        // with the code the peer records, and its session ID stays -1.
        peer.client.sessionOpen(localId, "0000");
        waitFor("the refusal at the peer", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return peer.openFailure == 315;
            }
        });
        assertEquals(-1, peer.sessionId);
        // The matching secret is accepted and the session appears as a row on this screen.
        peer.client.sessionOpen(localId, "4321");
        waitFor("the peer's session row", 10000, rows(1));
        assertEquals(PEER_ID, rowText(sessions, 0, R.id.nodeID));
    }

    @Test
    public void parametersAreSetWhileStopped() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.config);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText maxConnSize = dialog.findViewById(R.id.maxConnSize);
        // The maximum connection size shows 10 before any change.
        assertEquals("10", maxConnSize.getText().toString());
        maxConnSize.setText("");
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.open_session_max_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // 3000000000 exceeds the int maximum of 2147483647, so it fails parsing and shows the
        // not-an-int toast, not the library's refusal.
        maxConnSize.setText("3000000000");
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.config_parameter_not_int), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // 0 parses but is rejected by the library, and the stored maximum stays 10.
        maxConnSize.setText("0");
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals("配置失败:配置参数无效", ShadowToast.getTextOfLatestToast());
        assertEquals(10, IoCHubManager.getConfig().getMaxConnSize());

        shadowOf(activity).clickMenuItem(R.id.config);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.maxConnSize)).setText("3");
        dialog.findViewById(R.id.confirmBtn).performClick();
        idle();
        assertEquals("配置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, IoCHubManager.getConfig().getMaxConnSize());

        login();
        // After login the config item is hidden, so parameters can be changed only while stopped.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.config).isVisible());
    }

    /** Chooses start and waits for the local node ID in the title and the create button. */
    private String login() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.start);
        waitFor("the login", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.floatingActionButton).getVisibility() == View.VISIBLE;
            }
        });
        return IoCHubManager.getLocalID();
    }

    /** Opens the dialog from the floating button, fills it and clicks open. */
    private Dialog openSession(String nodeId, String verifyCode) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.targetNodeID)).setText(nodeId);
        ((EditText) dialog.findViewById(R.id.targetSecret)).setText(verifyCode);
        dialog.findViewById(R.id.openSessionBtn).performClick();
        idle();
        return dialog;
    }

    private Callable<Boolean> rows(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sessions.getAdapter().getItemCount() == count;
            }
        };
    }

    /**
     * Waits for the peer's bytes without running the main looper, whose log entries a running send
     * keeps adding to, so the send is still running when this returns.
     */
    private void awaitReceived(int length) throws InterruptedException {
        // The deadline is fixed once, and the assertion fails with its message after 10 s of 1 ms
        // sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (peer.received.length() < length) {
            assertTrue("timed out waiting for the peer's bytes", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    private static boolean fileThreadRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by binary class name, which for a nested class is the outer
            // name, then "$", then the inner name.
            if (thread.getClass().getName().equals(IoCHubClientCommActivity.class.getName() + "$SendFileThread")) {
                return true;
            }
        }
        return false;
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so an earlier matching toast counts only if
                // no other has followed it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Scrolling and idling make the row's holder bound before it is looked up.
        list.scrollToPosition(row);
        idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        // An unbound row yields an empty string instead of throwing, so polling callers keep
        // waiting.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
