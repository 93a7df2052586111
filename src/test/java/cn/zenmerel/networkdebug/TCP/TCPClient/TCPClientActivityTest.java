/*
 * Tests the TCP client list screen under Robolectric, acting through the floating button, the
 * create and modify dialog, swipe menu items and row clicks. Each test clears the shared
 * CurrentOperator state and builds a fully started activity. fillNew opens the create dialog and
 * hands off to fill, which can refill the same dialog or a modify dialog, so a refused confirm can
 * be retried in place. Results are checked in three places: the text confirm returns (null once
 * accepted), the RecyclerView rows, and the bean list and current bean held by CurrentOperator.
 * The second test swaps in a disconnected network before the button is clicked.
 */
package cn.zenmerel.networkdebug.TCP.TCPClient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.AppTestUtil;
import cn.zenmerel.networkdebug.Global.CurrentOperator;
import cn.zenmerel.networkdebug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static cn.zenmerel.networkdebug.AppTestUtil.clickRow;
import static cn.zenmerel.networkdebug.AppTestUtil.clickSwipeMenu;
import static cn.zenmerel.networkdebug.AppTestUtil.confirm;
import static cn.zenmerel.networkdebug.AppTestUtil.rowText;
import static cn.zenmerel.networkdebug.AppTestUtil.selectLoopback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCPClientActivityTest {
    private ActivityController<TCPClientActivity> controller;
    private TCPClientActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // CurrentOperator holds bean lists that outlive one activity, so without this reset the
        // row counts asserted below would depend on whichever test ran earlier.
        AppTestUtil.clearCurrentOperator();
        // setup() carries the activity through create, start and resume, so its views can be found
        // and clicked at once.
        controller = Robolectric.buildActivity(TCPClientActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        // Destroying each activity keeps a finished test's screen from lingering into the next
        // one.
        controller.destroy();
    }

    /** Opens the create dialog and fills it; a null localPort keeps the random local port. */
    private Dialog fillNew(String name, String host, String port, String localPort) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Guards that the button opened the create dialog and not the network notice that the
        // second test expects instead.
        assertTrue(dialog instanceof TCPClientCreateDialog);
        fill(dialog, name, host, port, localPort);
        return dialog;
    }

    private static void fill(Dialog dialog, String name, String host, String port, String localPort) {
        ((EditText) dialog.findViewById(R.id.clientName)).setText(name);
        ((EditText) dialog.findViewById(R.id.clientRemoteHost)).setText(host);
        ((EditText) dialog.findViewById(R.id.clientRemotePort)).setText(port);
        // The specified radio must be clicked before the port is typed; with null the dialog keeps
        // its random local port choice.
        if (localPort != null) {
            dialog.findViewById(R.id.specified).performClick();
            ((EditText) dialog.findViewById(R.id.clientLocalPort)).setText(localPort);
        }
        selectLoopback(dialog);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void createRefusesBadFieldsThenModifyOpenAndDelete() {
        // Each check refuses with its message and keeps the dialog open.
        Dialog dialog = fillNew("", "127.0.0.1", "5000", null);
        // The name is refused while empty, even though host and port are valid here.
        assertEquals(string(R.string.client_name_empty), confirm(dialog));
        fill(dialog, "echo", "256.0.0.1", "5000", null);
        // Refilling the same dialog shows it stayed usable: 256 is out of range for an IPv4 part,
        // so the host is refused.
        assertEquals(string(R.string.remote_host_not_match), confirm(dialog));
        fill(dialog, "echo", "127.0.0.1", "1024", null);
        // 1024 is refused while 5000 is later accepted, so the remote port range starts above
        // 1024.
        assertEquals(string(R.string.remote_port_not_match), confirm(dialog));
        assertTrue(dialog.isShowing());
        // Refused confirms add nothing to the list.
        assertEquals(0, list.getAdapter().getItemCount());

        fill(dialog, "echo", "127.0.0.1", "5000", null);
        assertNull(confirm(dialog));
        assertFalse(dialog.isShowing());
        // Rows read as name, space, remote host, colon, remote port.
        assertEquals("echo 127.0.0.1:5000", rowText(list, 0));
        TCPClientBean created = CurrentOperator.getTCPClientBeanList().get(0);
        assertEquals("127.0.0.1", created.getLocalHost());

        // Modify opens filled from the row's bean, the random local port choice included.
        clickSwipeMenu(list, 0, 0);
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("echo", text(modify, R.id.clientName));
        assertEquals("127.0.0.1", text(modify, R.id.clientRemoteHost));
        assertEquals("5000", text(modify, R.id.clientRemotePort));
        // The local port field shows the port that was picked at random and stored on the bean.
        assertEquals(String.valueOf(created.getLocalPort()), text(modify, R.id.clientLocalPort));
        assertTrue(((RadioButton) modify.findViewById(R.id.random)).isChecked());
        // Switching to a specified local port 6000 and remote port 5001 edits the row in place;
        // the count stays 1.
        fill(modify, "echo2", "127.0.0.1", "5001", "6000");
        assertNull(confirm(modify));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("echo2 127.0.0.1:5001", rowText(list, 0));

        // Same host and ports under another name is a duplicate.
        assertEquals(string(R.string.tcp_client_exist), confirm(fillNew("other", "127.0.0.1", "5001", "6000")));
        assertEquals(1, list.getAdapter().getItemCount());

        // A modify that clashes with another row is refused and both rows stay as they were.
        assertNull(confirm(fillNew("second", "127.0.0.1", "5002", "6000")));
        // The third argument picks the swipe menu item: 0 opens modify, 1 deletes, as used
        // throughout.
        clickSwipeMenu(list, 1, 0);
        Dialog clash = ShadowDialog.getLatestDialog();
        ((EditText) clash.findViewById(R.id.clientRemotePort)).setText("5001");
        // Only the remote port was changed to 5001, making this bean match row 0, so the edit is
        // refused and neither row changes.
        assertEquals(string(R.string.tcp_client_exist), confirm(clash));
        assertEquals("echo2 127.0.0.1:5001", rowText(list, 0));
        assertEquals("second 127.0.0.1:5002", rowText(list, 1));

        clickRow(list, 1);
        // assertSame shows the clicked row's own bean object becomes the current one, not an equal
        // copy.
        assertSame(CurrentOperator.getTCPClientBeanList().get(1), CurrentOperator.getTcpClientBean());
        assertEquals(TCPClientCommActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Deleting row 0 moves the remaining row up to index 0.
        clickSwipeMenu(list, 0, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("second 127.0.0.1:5002", rowText(list, 0));
    }

    @Test
    public void withoutNetworkOnlyANoticeShows() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active one, so the button meets no usable
        // network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.findViewById(R.id.floatingActionButton).performClick();

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The notice is also the latest dialog of any kind, which shows no create dialog opened
        // after it.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertEquals(string(R.string.current_network_error), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismissal is posted to the main looper, so it must be run before isShowing can turn
        // false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
    }
}
