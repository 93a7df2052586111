/*
 * Checks the UDP multicast list screen: the create dialog's checks on group host and TTL, refusal
 * of a duplicate group, modify to an IPv6 group, then opening and deleting a row. Each run clears
 * CurrentOperator and sets up a fresh activity, so the list starts empty. fillNew always chooses a
 * specified port before typing it.
 */
package cn.zenmerel.networkdebug.UDP.UDPMulticast;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UDPMulticastActivityTest {
    private ActivityController<UDPMulticastActivity> controller;
    private UDPMulticastActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppTestUtil.clearCurrentOperator();
        controller = Robolectric.buildActivity(UDPMulticastActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.swipeMenuRecyclerView);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Opens the create dialog and fills it with a specified port. */
    private Dialog fillNew(String name, String host, String port, String ttl) {
        // The assertion ensures the latest dialog is the multicast create dialog and not another
        // one.
        activity.findViewById(R.id.floatingActionButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UDPMulticastCreateDialog);
        ((EditText) dialog.findViewById(R.id.multicastName)).setText(name);
        ((EditText) dialog.findViewById(R.id.multicastHost)).setText(host);
        dialog.findViewById(R.id.specified).performClick();
        ((EditText) dialog.findViewById(R.id.multicastPort)).setText(port);
        ((EditText) dialog.findViewById(R.id.ttlEditText)).setText(ttl);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void createRefusesBadHostAndTtlThenModifyOpenAndDelete() {
        // 223.255.255.255 is just below the IPv4 multicast range.
        Dialog dialog = fillNew("group", "223.255.255.255", "6000", "256");
        // Host and TTL are both bad here, yet only the host message appears, so the host is
        // checked first.
        assertEquals(activity.getString(R.string.multicast_host_not_match), confirm(dialog));
        ((EditText) dialog.findViewById(R.id.multicastHost)).setText("239.1.2.3");
        // With a valid multicast host, the TTL of 256 is refused next and the dialog stays open;
        // 255 is then accepted.
        assertEquals(activity.getString(R.string.time_to_live_match), confirm(dialog));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ttlEditText)).setText("255");
        // Turning loopback on here is what the modify dialog later shows as checked.
        dialog.findViewById(R.id.dataLoopBackSwitch).performClick();
        assertNull(confirm(dialog));
        assertFalse(dialog.isShowing());
        assertEquals("group 239.1.2.3:6000", rowText(list, 0));

        // The same host and port with another name and TTL is refused as existing, so host and
        // port alone identify a group.
        assertEquals(activity.getString(R.string.udp_multicast_exist), confirm(fillNew("other", "239.1.2.3", "6000", "1")));
        assertEquals(1, list.getAdapter().getItemCount());

        // Modify opens filled from the bean; an IPv6 multicast group replaces the row.
        clickSwipeMenu(list, 0, 0);
        // The modify dialog carries every field back, TTL and loopback switch included.
        Dialog modify = ShadowDialog.getLatestDialog();
        assertEquals("group", text(modify, R.id.multicastName));
        assertEquals("239.1.2.3", text(modify, R.id.multicastHost));
        assertEquals("6000", text(modify, R.id.multicastPort));
        assertEquals("255", text(modify, R.id.ttlEditText));
        assertTrue(((CompoundButton) modify.findViewById(R.id.specified)).isChecked());
        assertTrue(((CompoundButton) modify.findViewById(R.id.dataLoopBackSwitch)).isChecked());
        ((EditText) modify.findViewById(R.id.multicastHost)).setText("ff02::1");
        // An IPv6 multicast address passes the host check, and the row shows it with the port
        // after a colon, without brackets.
        assertNull(confirm(modify));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("group ff02::1:6000", rowText(list, 0));

        // Tapping the row makes that same bean current and starts UDPMulticastCommActivity.
        clickRow(list, 0);
        assertSame(CurrentOperator.getUDPMulticastBeanList().get(0), CurrentOperator.getUDPMulticastBean());
        assertEquals(UDPMulticastCommActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Swipe item 1 removes both the row and the stored bean.
        clickSwipeMenu(list, 0, 1);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(CurrentOperator.getUDPMulticastBeanList().isEmpty());
    }
}
