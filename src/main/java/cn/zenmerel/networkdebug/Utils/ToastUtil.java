/*
 * Shows a short toast from any calling thread. show() captures the application context and the
 * message, then posts a Runnable to a Handler on the main looper. The toast therefore appears
 * after the caller has returned, not during the call.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Safe from any thread: the toast is posted to the main thread and holds the application
     * context, so a finished Activity is not kept alive.
     */
    public static void show(Context context, final String msg) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
