/*
 * Static helpers that the app's screens call for network state, local addresses, peer text, the
 * clipboard, time stamps and file sharing. Each method stands alone and no state is shared between
 * calls. The address helpers walk the NetworkInterface enumeration and keep only interfaces that
 * are up. getActiveNetworkInterface picks one interface for multicast and falls back to loopback,
 * while the two list methods collect every IPv4 or IPv6 address. shareFile reports a missing file
 * through ToastUtil before it builds any intent.
 */
package cn.zenmerel.networkdebug.Utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemUtil {

    /**
     * True while a network is connected.
     */
    public static boolean checkConnectNetwork(Context context) {
        // getActiveNetworkInfo returns null when no network is active, so the null check has to
        // come before isConnected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True once the text is on the clipboard.
     */
    public static boolean copyTextToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
        // The result is always true, because setPrimaryClip gives back nothing to check.
        return true;
    }

    /**
     * The interface multicast uses: the first one that is up, not loopback, supports multicast and
     * has an IPv4 address; else the loopback interface; null if there is neither.
     */
    public static NetworkInterface getActiveNetworkInterface(Context context) throws SocketException {
        // Only the first loopback interface seen is kept. It is returned only if no
        // multicast-capable IPv4 interface turns up anywhere in the enumeration.
        NetworkInterface loopback = null;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            // Loopback is set aside before the multicast test, so it is kept as the fallback
            // whether or not it supports multicast.
            if (networkInterface.isLoopback()) {
                if (loopback == null) {
                    loopback = networkInterface;
                }
                continue;
            }
            if (!networkInterface.supportsMulticast()) {
                continue;
            }
            // An interface that is up, not loopback and multicast-capable but has only IPv6
            // addresses is passed over. The first IPv4 address found ends the whole search.
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return networkInterface;
                }
            }
        }
        return loopback;
    }

    /**
     * The peer as "host:port", e.g. "127.0.0.1:40123".
     */
    public static String getHost(SocketChannel socketChannel) {
        return getHost(socketChannel.socket().getRemoteSocketAddress());
    }

    /**
     * Expects an InetSocketAddress. getHostAddress gives the numeric form, so no name lookup is
     * made, and the address and port are joined by one colon without brackets, even for IPv6.
     */
    public static String getHost(SocketAddress socketAddress) {
        InetSocketAddress address = (InetSocketAddress) socketAddress;
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /**
     * This machine's IPv4 addresses on interfaces that are up, loopback included; null if the
     * interfaces cannot be read.
     */
    public static List<String> getLocalIPV4Address(Context context) {
        try {
            // An empty list means no up interface has an IPv4 address, while null means the
            // enumeration itself failed, so callers must tell the two apart.
            List<String> list = new ArrayList<>();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        list.add(address.getHostAddress());
                    }
                }
            }
            return list;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as getLocalIPV4Address for IPv6, without the "%scope" suffix. Never null: callers add
     * the result directly.
     */
    public static List<String> getLocalIPV6Address() {
        List<String> list = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet6Address) {
                        String host = address.getHostAddress();
                        // Everything from the first '%' on is cut. Because the scope is dropped,
                        // the same address on two interfaces gives two equal strings, and both are
                        // kept.
                        int index = host.indexOf('%');
                        list.add(index < 0 ? host : host.substring(0, index));
                    }
                }
            }
        } catch (SocketException e) {
            // The list lives outside the try, so on failure the addresses gathered up to that
            // point are still returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Time stamp of log entries and of log file names, so it holds no character a file name
     * forbids.
     */
    public static String getSystemDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe to
        // share. Locale.US keeps the digits ASCII on any device, and the pattern always gives 23
        // characters with milliseconds last.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        return format.format(new Date());
    }

    /**
     * Opens a chooser to send the file at path.
     */
    public static void shareFile(String path, Context context) {
        File file = new File(path);
        // A missing file ends here with a toast, and no chooser is started.
        if (!file.exists()) {
            ToastUtil.show(context, "文件不存在");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The file goes as a file Uri in EXTRA_STREAM, and the type is always text/plain whatever
        // the file holds.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, "分享"));
    }
}
