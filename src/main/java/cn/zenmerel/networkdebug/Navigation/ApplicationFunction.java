/*
 * Static helpers that act on a given Context. They check whether the companion serial-port package
 * is installed, open its store page or launch it, share this app's installed package file, open
 * this app's store page, compose a feedback message, and read a bundled text asset. Each method
 * other than the two checks and the asset reader builds an Intent and hands it to
 * Context.startActivity, so a missing handler surfaces as an exception in the caller. None of them
 * keep state between calls.
 */
package cn.zenmerel.networkdebug.Navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.zenmerel.networkdebug.R;
import cn.zenmerel.networkdebug.Utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ApplicationFunction {
    /**
     * Probes the package manager for the companion package; a NameNotFoundException means it is
     * absent, so the empty catch falls through to false.
     */
    public static  boolean isInstall(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("cn.zenmerel.wchuart", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static void installWCHSerialPort(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the market scheme, so an installed store app must handle it or startActivity throws
        // ActivityNotFoundException.
        intent.setData(Uri.parse("market://details?id=cn.zenmerel.wchuart"));
        context.startActivity(intent);
    }

    public static void jumpToWCHSerialPort(Context context) {
        Intent intent = new Intent();
        // Targets an explicit component without the new-task flag, so the context passed in must
        // be an Activity.
        intent.setClassName("cn.zenmerel.wchuart", "cn.zenmerel.wchuart.MainActivity");
        context.startActivity(intent);
    }

    public static void jumpToWCHSerialPortApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returns null when the package is not installed or has no launcher activity, which is the
        // case logged below instead of launching.
        Intent intent = packageManager.getLaunchIntentForPackage("cn.zenmerel.wchuart");
        if (intent != null) {
            intent.putExtra("type", "110");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            LogUtil.d("跳转失败");
        }
    }

    public static void shareApplication(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        Uri uri = Uri.fromFile(new File(applicationInfo.sourceDir));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Shares the installed package file found at sourceDir as a file URI, typed as an Android
        // package.
        intent.setType("application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void remarkApplication(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=cn.zenmerel.networkdebug"));
        context.startActivity(intent);
    }

    public static void feedBackApplication(Context context) {
        Uri uri = Uri.parse(context.getResources().getString(R.string.local_email));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.email_title));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.choose_email_application)));
    }

    public static String readFileFromAsset(Context context) {
        StringBuilder sb = new StringBuilder("");
        try {
            InputStream inputStream = context.getResources().getAssets().open("functions");
            // Reads the whole "functions" asset in chunks of up to 5120 bytes; on any IOException
            // the error is printed and an empty string is returned.
            byte[] buffer = new byte[1024 * 5];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int len = inputStream.read(buffer);
            while (len > 0) {
                outputStream.write(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            inputStream.close();
            // decode once so multi-byte characters split across reads stay intact
            sb.append(new String(outputStream.toByteArray(), "utf-8"));

        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
