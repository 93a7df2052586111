/*
 * Tests the TCP server list screen under Robolectric through its create and modify dialog, swipe
 * menu items and row clicks. setUp clears CurrentOperator and builds a fully started activity;
 * fillNew always opens the create dialog with a specified local port on loopback. Results are
 * checked through the text confirm returns (null once accepted), the row texts and the bean list
 * and current bean in CurrentOperator.
 */
package cn.zenmerel.networkdebug.TCP.TCPServer;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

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
public class TCPServerActivityTest {
    private ActivityController<TCPServerActivity> controller;
    private TCPServerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Clearing first keeps server beans from another test out of this test's row counts.
        AppTestUtil.clearCurrentOperator();
        controller = Robolectric.buildActivity(TCPServerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        // Each test's activity is destroyed so it cannot affect the next.
        controller.destroy();
    }

    /** Opens the create dialog and fills it with a specified local port on 127.0.0.1. */
    private Dialog fillNew(String name, String port) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirms the button opened the server create dialog before its fields are filled.
        assertTrue(dialog instanceof TCPServerCreateDialog);
        ((EditText) dialog.findViewById(R.id.serverName)).setText(name);
        // The specified radio is clicked before the port is typed so the typed local port is the
        // one used.
        dialog.findViewById(R.id.specified).performClick();
        ((EditText) dialog.findViewById(R.id.serverLocalPort)).setText(port);
        selectLoopback(dialog);
        return dialog;
    }

    @Test
    public void createRefusesALowPortThenModifyOpenAndDelete() {
        Dialog dialog = fillNew("srv", "1024");
        // 1024 is refused and 6000 accepted, so the local port range starts above 1024.
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(dialog));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.serverLocalPort)).setText("6000");
        assertNull(confirm(dialog));
        assertFalse(dialog.isShowing());
        assertEquals("srv 127.0.0.1:6000", rowText(list, 0));

        // The same name in other case on the same host and port is a duplicate.
        assertEquals(activity.getString(R.string.tcp_server_exist), confirm(fillNew("SRV", "6000")));
        assertEquals(1, list.getAdapter().getItemCount());

        // Modify opens filled from the bean; switching to a random port replaces the row.
        clickSwipeMenu(list, 0, 0);
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("srv", ((EditText) modify.findViewById(R.id.serverName)).getText().toString());
        assertEquals("6000", ((EditText) modify.findViewById(R.id.serverLocalPort)).getText().toString());
        // The specified radio reflects how the bean's port was chosen.
        assertTrue(((RadioButton) modify.findViewById(R.id.specified)).isChecked());
        ((EditText) modify.findViewById(R.id.serverName)).setText("srv2");
        modify.findViewById(R.id.random).performClick();
        // Loopback is chosen again after the random click so the row still shows 127.0.0.1.
        selectLoopback(modify);
        assertNull(confirm(modify));
        TCPServerBean modified = CurrentOperator.getTCPServerBeanList().get(0);
        // The random port falls in the range 30000 to 54999, as the assertion bounds it.
        assertTrue(modified.getLocalPort() >= 30000 && modified.getLocalPort() < 55000);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row is replaced in place and now shows the random port read back from the bean.
        assertEquals("srv2 127.0.0.1:" + modified.getLocalPort(), rowText(list, 0));

        clickRow(list, 0);
        // Clicking a row makes its own bean object the current one and starts the comm activity.
        assertSame(modified, CurrentOperator.getTcpServerBean());
        assertEquals(TCPServerCommActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickSwipeMenu(list, 0, 1);
        // Delete removes the bean from CurrentOperator too, not only the row.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(CurrentOperator.getTCPServerBeanList().isEmpty());
    }
}
