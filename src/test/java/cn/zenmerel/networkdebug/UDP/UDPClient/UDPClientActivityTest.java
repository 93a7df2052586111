/*
 * Drives the UDP client list screen through one cycle under Robolectric: create with refused
 * ports, refuse a duplicate, modify, open and delete. It checks both the rows shown and the beans
 * held by CurrentOperator. Each run clears CurrentOperator and sets up a fresh activity, and the
 * controller is destroyed afterwards, so no rows carry over between runs. fillNew opens the create
 * dialog from the floating button. AppTestUtil's confirm returns the refusal message, or null once
 * the dialog accepts and closes.
 */
package cn.zenmerel.networkdebug.UDP.UDPClient;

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
public class UDPClientActivityTest {
    private ActivityController<UDPClientActivity> controller;
    private UDPClientActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppTestUtil.clearCurrentOperator();
        // setup() takes the activity through create, start and resume, so its views and list
        // adapter exist before any test touches them; clearing CurrentOperator first means the
        // list starts empty.
        controller = Robolectric.buildActivity(UDPClientActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Opens the create dialog and fills it with a specified local port and 127.0.0.1 as local host. */
    private Dialog fillNew(String name, String port, String localPort) {
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UDPClientCreateDialog);
        ((EditText) dialog.findViewById(R.id.clientName)).setText(name);
        ((EditText) dialog.findViewById(R.id.clientTargetHost)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.clientTargetPort)).setText(port);
        // Choosing specified makes the typed local port the one the dialog validates and stores,
        // which the later checks on 10000 and 6000 rely on.
        dialog.findViewById(R.id.specified).performClick();
        ((EditText) dialog.findViewById(R.id.clientLocalPort)).setText(localPort);
        selectLoopback(dialog);
        return dialog;
    }

    /**
     * Reads a dialog EditText as a string, used to check what the modify dialog was prefilled
     * with.
     */
    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void createRefusesBadPortsThenModifyOpenAndDelete() {
        // 10000 is refused as a local port here while the target port 5000 passes, so the first
        // confirm reports the local port message.
        Dialog dialog = fillNew("udp", "5000", "10000");
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(dialog));
        // Ports above 65535, however many digits, are refused too.
        ((EditText) dialog.findViewById(R.id.clientLocalPort)).setText("65536");
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(dialog));
        ((EditText) dialog.findViewById(R.id.clientLocalPort)).setText("99999999999");
        assertEquals(activity.getString(R.string.local_port_not_match), confirm(dialog));
        ((EditText) dialog.findViewById(R.id.clientTargetPort)).setText("65536");
        // The local port is still 99999999999, yet the target message appears, so the target port
        // is checked before the local one.
        assertEquals(activity.getString(R.string.target_port_not_match), confirm(dialog));
        ((EditText) dialog.findViewById(R.id.clientTargetPort)).setText("5000");
        // A refused confirm leaves the dialog open with what was typed, so the same dialog is
        // corrected and confirmed again.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.clientLocalPort)).setText("6000");
        assertNull(confirm(dialog));
        assertFalse(dialog.isShowing());
        // A row shows the name, then target host:port; the local port is not part of it.
        assertEquals("udp 127.0.0.1:5000", rowText(list, 0));
        assertEquals("127.0.0.1", CurrentOperator.getUDPClientBeanList().get(0).getLocalHost());

        // Same target and local port under another name is a duplicate.
        assertEquals(activity.getString(R.string.udp_client_exist), confirm(fillNew("other", "5000", "6000")));
        // The refused duplicate adds no row.
        assertEquals(1, list.getAdapter().getItemCount());

        // Swipe menu item 0 of row 0 opens the modify dialog prefilled from the stored bean, the
        // specified port mode included.
        clickSwipeMenu(list, 0, 0);
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("udp", text(modify, R.id.clientName));
        assertEquals("127.0.0.1", text(modify, R.id.clientTargetHost));
        assertEquals("5000", text(modify, R.id.clientTargetPort));
        assertEquals("6000", text(modify, R.id.clientLocalPort));
        assertTrue(((RadioButton) modify.findViewById(R.id.specified)).isChecked());
        ((EditText) modify.findViewById(R.id.clientName)).setText("udp2");
        ((EditText) modify.findViewById(R.id.clientTargetPort)).setText("5001");
        assertNull(confirm(modify));
        // Confirming the modify replaces the bean in place: still one row, now with the new name
        // and target port.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("udp2 127.0.0.1:5001", rowText(list, 0));
        // The local address shown and kept is the stored one, not the first listed.
        assertEquals("127.0.0.1", CurrentOperator.getUDPClientBeanList().get(0).getLocalHost());

        // Tapping a row makes that very bean instance the current one and starts
        // UDPClientCommActivity.
        clickRow(list, 0);
        assertSame(CurrentOperator.getUDPClientBeanList().get(0), CurrentOperator.getUdpClientBean());
        assertEquals(UDPClientCommActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Swipe menu item 1 deletes, so both the adapter and the stored list end up empty.
        clickSwipeMenu(list, 0, 1);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(CurrentOperator.getUDPClientBeanList().isEmpty());
    }
}
