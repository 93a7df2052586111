package cn.zenmerel.networkdebug;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.networkdebug.Global.CurrentOperator;

import com.yanzhenjie.recyclerview.swipe.SwipeMenuView;

import java.io.IOException;
import java.net.ServerSocket;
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
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Scrolls row into view and clicks it. */
    public static void clickRow(RecyclerView recyclerView, int row) {
        recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks item menuPosition of the right swipe menu of row, as after a swipe. */
    public static void clickSwipeMenu(RecyclerView recyclerView, int row, int menuPosition) {
        recyclerView.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        SwipeMenuView menu = findRightMenu(recyclerView.findViewHolderForAdapterPosition(row).itemView);
        menu.getChildAt(menuPosition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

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

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void clearCurrentOperator() {
        CurrentOperator.getTCPClientBeanList().clear();
        CurrentOperator.getTCPServerBeanList().clear();
        CurrentOperator.getUDPClientBeanList().clear();
        CurrentOperator.getUDPServerBeanList().clear();
        CurrentOperator.getUDPMulticastBeanList().clear();
        CurrentOperator.setSessionBean(null);
    }
}
