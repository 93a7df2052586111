/*
 * Checks the UDP server list screen through one cycle: create on a random port, refusal of bad and
 * duplicate ports, modify to a specified port, then opening and deleting a row. CurrentOperator is
 * cleared and a fresh activity is set up for each run. openCreateDialog always selects the
 * loopback local address, so rows read 127.0.0.1.
 */
package cn.zenmerel.networkdebug.UDP.UDPServer;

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
public class UDPServerActivityTest {
    private ActivityController<UDPServerActivity> controller;
    private UDPServerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppTestUtil.clearCurrentOperator();
        controller = Robolectric.buildActivity(UDPServerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Names the server and selects loopback, leaving the port mode at its default, which the first
     * create shows to be random.
     */
    private Dialog openCreateDialog(String name) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UDPServerCreateDialog);
        ((EditText) dialog.findViewById(R.id.serverName)).setText(name);
        selectLoopback(dialog);
        return dialog;
    }

    @Test
    public void createWithRandomPortThenDuplicateModifyOpenAndDelete() {
        Dialog dialog = openCreateDialog("udp");
        // Confirming with a random port closes the dialog; the chosen port is known only from the
        // stored bean, so the expected row text is built from it.
        assertNull(confirm(dialog));
        assertFalse(dialog.isShowing());
        String port = String.valueOf(CurrentOperator.getUDPServerBeanList().get(0).getLocalPort());
        assertEquals("udp 127.0.0.1:" + port, rowText(list, 0));

        // The same host and port under another name is a duplicate.
        Dialog duplicate = openCreateDialog("other");
        // Specified is chosen so that the typed local port is the one checked.
        duplicate.findViewById(R.id.specified).performClick();
        // Ports above 65535, however many digits, are refused.
        ((EditText) duplicate.findViewById(R.id.serverLocalPort)).setText("65536");
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(duplicate));
        ((EditText) duplicate.findViewById(R.id.serverLocalPort)).setText("99999999999");
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(duplicate));
        ((EditText) duplicate.findViewById(R.id.serverLocalPort)).setText(port);
        // Typing the first server's port gives the same host and port under another name, which is
        // refused as existing with no row added.
        assertEquals(activity.getString(R.string.udp_server_exist), confirm(duplicate));
        assertEquals(1, list.getAdapter().getItemCount());

        // Modify opens filled from the bean, random port and local address included; a specified
        // port replaces the row.
        clickSwipeMenu(list, 0, 0);
        // Modify shows the stored random port in a disabled field with random checked; clicking
        // specified before typing 6000 changes the mode so the new port is stored.
        Dialog modify = ShadowDialog.getLatestDialog();
        EditText name = modify.findViewById(R.id.serverName);
        EditText localPort = modify.findViewById(R.id.serverLocalPort);
        assertEquals("udp", name.getText().toString());
        assertEquals(port, localPort.getText().toString());
        assertTrue(((RadioButton) modify.findViewById(R.id.random)).isChecked());
        assertFalse(localPort.isEnabled());
        name.setText("udp2");
        modify.findViewById(R.id.specified).performClick();
        localPort.setText("6000");
        assertNull(confirm(modify));
        // The modify replaces the single row rather than adding one.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("udp2 127.0.0.1:6000", rowText(list, 0));

        // The row tap makes that same bean current and starts UDPServerCommActivity.
        clickRow(list, 0);
        assertSame(CurrentOperator.getUDPServerBeanList().get(0), CurrentOperator.getUdpServerBean());
        assertEquals(UDPServerCommActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Swipe item 1 deletes both the row and the stored bean.
        clickSwipeMenu(list, 0, 1);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(CurrentOperator.getUDPServerBeanList().isEmpty());
    }
}
