/*
 * Tests MainActivity: the consent dialog shown on first start, the tool list that opens each
 * tool's screen, and the options-menu items. start builds the activity and idles the main looper
 * so the posted dialog is shown; startAgreed adds the click on agree. Agreement is remembered
 * between starts within one test, while declining finishes the activity and asks again next time.
 * Started activities are checked through the intents Robolectric records instead of being
 * launched.
 */
package cn.zenmerel.networkdebug.Navigation;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.IoCHub.IoCHubActivity;
import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.TCP.TCPClient.TCPClientActivity;
import cn.zenmerel.networkdebug.UDP.UDPMulticast.UDPMulticastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import cn.zenmerel.privacynotice.NoticeDialog;

import static cn.zenmerel.networkdebug.AppTestUtil.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The consent dialog is shown from posted work, so the main looper is idled before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void agreeingOpensTheToolsAndEachToolItsScreen() {
        MainActivity activity = start();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.agreeText).performClick();
        assertFalse(consent.isShowing());
        assertFalse(activity.isFinishing());

        RecyclerView tools = activity.findViewById(R.id.swipeMenuRecyclerView);
        // The list holds six tools; rows 0, 4 and 5 open the TCP client, UDP multicast and IoCHub
        // screens.
        assertEquals(6, tools.getAdapter().getItemCount());
        clickRow(tools, 0);
        assertEquals(TCPClientActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickRow(tools, 4);
        assertEquals(UDPMulticastActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickRow(tools, 5);
        assertEquals(IoCHubActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Agreed once: the next start asks no more.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void decliningClosesTheAppAndAsksAgainNextTime() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.notAgreeText).performClick();
        // Declining finishes the activity and stores no agreement, so the next start shows the
        // dialog again.
        assertTrue(activity.isFinishing());

        ShadowDialog.reset();
        start();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theConsentLinkOpensThePrivacyPolicy() {
        MainActivity activity = start();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.privacyPolicyText);
        // The policy text carries clickable spans, and its first span starts the privacy policy
        // screen.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
    }

    private MainActivity startAgreed() {
        MainActivity activity = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeText).performClick();
        return activity;
    }

    @Test
    public void theMenuReachesEachApplicationFunction() {
        MainActivity activity = startAgreed();

        shadowOf(activity).clickMenuItem(R.id.serialPort);
        // Without the serial-port app installed, the item opens its market page.
        assertEquals("market://details?id=cn.zenmerel.wchuart",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName serialPort = new ComponentName("cn.zenmerel.wchuart", "cn.zenmerel.wchuart.MainActivity");
        // Registering the app with a launcher filter makes the same item open it directly,
        // carrying the extra "type" set to "110".
        packageManager.addActivityIfNotPresent(serialPort);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(serialPort, launcher);
        shadowOf(activity).clickMenuItem(R.id.serialPort);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(serialPort, open.getComponent());
        assertEquals("110", open.getStringExtra("type"));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends a stream; feedback wraps a mailto SENDTO intent in a chooser, so the inner
        // intent is read from EXTRA_INTENT.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.remark);
        assertEquals("market://details?id=cn.zenmerel.networkdebug",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        shadowOf(activity).clickMenuItem(R.id.feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        shadowOf(activity).clickMenuItem(R.id.functions);
        // The functions dialog is shown from posted work, so the main looper is idled first; its
        // message must equal the asset text.
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence functions = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals(ApplicationFunction.readFileFromAsset(activity), functions.toString());
        assertTrue(functions.toString().contains("TCP"));
    }

    @Test
    public void thePrivacyNoticeShowsAndCloses() {
        MainActivity activity = startAgreed();
        shadowOf(activity).clickMenuItem(R.id.privacyNotice);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice opens as a NoticeDialog from the privacy library, and its close button
        // dismisses it.
        assertTrue(notice instanceof NoticeDialog);
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.closeBtn).performClick();
        assertFalse(notice.isShowing());
    }
}
