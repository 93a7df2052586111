/*
 * Static helpers that the Robolectric tests call to drive the app through real sockets and real
 * views. Work that the app posts to the main looper runs only when a test idles that looper, so
 * waitFor alternates idling with polling a condition. The row helpers likewise scroll and idle
 * before they read a view holder. clickSwipeMenu replays a drag as synthetic MotionEvents before
 * it clicks, and IoCHubPeer builds on waitFor to block until its own login callback has fired.
 */
package cn.zenmerel.networkdebug;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.iochublibrary.IoCHubClient;
import cn.zenmerel.iochublibrary.callback.EventListener;
import cn.zenmerel.iochublibrary.config.AccessMode;
import cn.zenmerel.iochublibrary.error.IoCHubException;
import cn.zenmerel.networkdebug.Global.CurrentOperator;

import com.yanzhenjie.recyclerview.swipe.SwipeMenuView;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: waiting on real sockets while the main looper runs, the swipe menu as
 * a user opens it, and a clean CurrentOperator (its lists are static and outlive a test).
 */
public final class AppTestUtil {
    private AppTestUtil() {
    }

    /** Runs the main looper until the condition holds, failing after timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time, and the sleep gives the socket threads time to
        // progress between polls. The condition is checked right after each idle, so work posted
        // just before is already applied. With 10000 ms and a 20 ms sleep, the loop polls at most
        // about 500 times.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws AssertionError, so the caller stops here. The condition is not checked one
        // last time after the deadline.
        fail("timed out waiting for " + what);
    }

    /**
     * From now on records what escapes any thread, which on Android would end the app. The caller
     * puts the previous default handler back.
     */
    public static List<Throwable> recordEscapes() {
        // The list is synchronized because the handler runs on whichever thread died, at the same
        // time as the test thread reads the list.
        final List<Throwable> escaped = Collections.synchronizedList(new ArrayList<Throwable>());
        // This replaces the JVM-wide default handler, so it covers every thread that has no
        // handler of its own, including threads started before this call.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                escaped.add(throwable);
            }
        });
        return escaped;
    }

    /** Scrolls row into view and clicks it. */
    public static void clickRow(RecyclerView recyclerView, int row) {
        // scrollToPosition only requests a layout. Idling the looper runs that layout so the view
        // holder exists; without it, findViewHolderForAdapterPosition can return null.
        recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Idling again lets whatever the click posted, such as a dialog, be shown before the
        // caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks item menuPosition of the right swipe menu of row, as after a swipe. */
    public static void clickSwipeMenu(RecyclerView recyclerView, int row, int menuPosition) {
        recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        View item = recyclerView.findViewHolderForAdapterPosition(row).itemView;
        // The menu is found before the drag because its width sets the drag distance.
        SwipeMenuView menu = findRightMenu(item);
        // The menu answers clicks only while open: drag the row left by the menu's width and more.
        float x = item.getWidth() - 1;
        float y = item.getTop() + item.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(recyclerView, downTime, 0, MotionEvent.ACTION_DOWN, x, y);
        // The drag is ten equal moves that end (menu width + 100) px left of the start. With a 300
        // px menu, for example, each move is 40 px and the row ends 400 px left.
        for (int step = 1; step <= 10; step++) {
            touch(recyclerView, downTime, step, MotionEvent.ACTION_MOVE, x - (menu.getWidth() + 100) * step / 10f, y);
        }
        // Release happens at the same point as the last move, one event time later.
        touch(recyclerView, downTime, 11, MotionEvent.ACTION_UP, x - menu.getWidth() - 100, y);
        shadowOf(Looper.getMainLooper()).idle();
        // menuPosition is a child index of the menu view.
        menu.getChildAt(menuPosition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, long downTime, int step, int action, float x, float y) {
        // Event times advance 16 ms per step from the shared down time, so the up event at step 11
        // comes 176 ms after the down. Each event is recycled after dispatch because obtain draws
        // it from a pool.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + step * 16L, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Depth-first search that visits children from last to first, so if a row held several
     * non-empty menus the last one in child order would win. Menus with no children are skipped,
     * and the result is null when none is found.
     */
    private static SwipeMenuView findRightMenu(View view) {
        if (view instanceof SwipeMenuView && ((SwipeMenuView) view).getChildCount() > 0) {
            return (SwipeMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                SwipeMenuView menu = findRightMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** The name and address a list row shows, as "name address". */
    public static String rowText(RecyclerView recyclerView, int row) {
        recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        View item = recyclerView.findViewHolderForAdapterPosition(row).itemView;
        // Both views must exist in the row layout, and their texts are joined by one space.
        return ((TextView) item.findViewById(R.id.name)).getText() + " "
                + ((TextView) item.findViewById(R.id.address)).getText();
    }

    /**
     * The text of view viewId in each row, scrolling every row into view. Each scroll is laid out
     * at once, without running the looper, so no new row arrives meanwhile.
     */
    public static List<String> rowTexts(RecyclerView recyclerView, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int row = 0; row < recyclerView.getAdapter().getItemCount(); row++) {
            recyclerView.scrollToPosition(row);
            // Measuring with EXACTLY specs at the current size and laying out at the current
            // bounds makes the RecyclerView bind the scrolled-to row at once, in place of the
            // looper idle the other helpers use.
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY));
            recyclerView.layout(recyclerView.getLeft(), recyclerView.getTop(), recyclerView.getRight(), recyclerView.getBottom());
            TextView text = recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(viewId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Picks 127.0.0.1 in a create dialog's local-host spinner, which lists this machine's IPv4 addresses. */
    public static void selectLoopback(Dialog dialog) {
        Spinner hosts = dialog.findViewById(R.id.serverLocalHostSpinner);
        // Items are compared with String.equals, so the adapter must hold Strings. The first match
        // is selected.
        for (int i = 0; i < hosts.getCount(); i++) {
            if ("127.0.0.1".equals(hosts.getItemAtPosition(i))) {
                hosts.setSelection(i);
                return;
            }
        }
        fail("127.0.0.1 is not listed");
    }

    /** Clicks the dialog's confirm button and returns the toast that follows, or null. */
    public static String confirm(Dialog dialog) {
        // The reset stops a toast from an earlier step being taken for this click's toast, so null
        // then means the click produced no toast.
        ShadowToast.reset();
        dialog.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The socket closes on return, so the port is
        // only likely to be free when the caller binds it later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Each list is cleared in place and the session is set to null, so a test sees none of the
     * rows or sessions left by an earlier test in the same JVM.
     */
    public static void clearCurrentOperator() {
        CurrentOperator.getTCPClientBeanList().clear();
        CurrentOperator.getTCPServerBeanList().clear();
        CurrentOperator.getUDPClientBeanList().clear();
        CurrentOperator.getUDPServerBeanList().clear();
        CurrentOperator.getUDPMulticastBeanList().clear();
        CurrentOperator.setSessionBean(null);
    }

    /**
     * A second IoCHub node in this JVM, logged in to the relay on relayPort, that records what
     * reaches it: the last session opened with it, an open refused to it, its peer's close and the
     * bytes received (as UTF-8). A null verify code accepts every session. Stop it with
     * client.stop().
     */
    public static class IoCHubPeer implements EventListener {
        public final IoCHubClient client;
        /**
         * These fields are written on the client's callback threads and read by the test thread
         * through waitFor, which is why a StringBuffer and volatile fields are used.
         */
        public final StringBuffer received = new StringBuffer();
        /**
         * -1 means no session has opened yet. openFailure stays 0 until a refusal arrives, and
         * closedBy stays null until the peer closes.
         */
        public volatile int sessionId = -1;
        public volatile int openFailure;
        public volatile String closedBy;
        private volatile boolean online;

        public IoCHubPeer(String nodeId, String verifyCode, int relayPort) throws Exception {
            client = new IoCHubClient(nodeId);
            // A null verify code gives mode 0 with a null code; any other code gives mode 1
            // carrying that code.
            client.setAccessMode(new AccessMode(verifyCode == null ? 0 : 1, verifyCode));
            // The listener is set before start so the login result cannot arrive while no one is
            // listening.
            client.setListener(this);
            client.start(new InetSocketAddress("127.0.0.1", relayPort));
            // Blocks for up to ten seconds waiting for onStartResult(true). A false result leaves
            // online false, so the wait ends by timeout rather than at once.
            waitFor("the peer to log in", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return online;
                }
            });
        }

        @Override
        public void onStartResult(boolean result, int errorCode) {
            online = result;
        }

        @Override
        public void onSessionOpenSuccess(int sessionId, String nodeId) {
            this.sessionId = sessionId;
        }

        @Override
        public void onSessionOpenFailure(String nodeId, int errorCode) {
            openFailure = errorCode;
        }

        @Override
        public void onSessionRead(int sessionId, int dataLen) {
            byte[] data = new byte[dataLen];
            try {
                // Only the byte count that sessionRead reports is decoded, so a short read appends
                // fewer bytes than dataLen.
                int length = client.sessionRead(sessionId, data, dataLen);
                received.append(new String(data, 0, length, StandardCharsets.UTF_8));
            } catch (IoCHubException e) {
                // The exception is wrapped unchecked because the callback cannot declare one. It
                // escapes on the callback thread, where recordEscapes can catch it.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onSessionTransferType(int sessionId, int transferType) {
        }

        @Override
        public void onSessionException(int sessionId) {
        }

        @Override
        public void onSessionClose(int sessionId, String nodeId) {
            closedBy = nodeId;
        }

        @Override
        public void onException(int errorCode) {
        }
    }
}
