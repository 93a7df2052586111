/*
 * Keeps one lazily created instance that holds at most one privacy notice dialog: showing a new
 * notice first dismisses any earlier one, and each dialog is made non-cancelable.
 */
package cn.zenmerel.privacynotice;

import android.content.Context;

public class NoticeLayer {
    private static NoticeLayer noticeLayer;

    private NoticeDialog noticeDialog;

    public static NoticeLayer getInstance(){
        if (noticeLayer == null) {
            synchronized (NoticeLayer.class){
                noticeLayer = new NoticeLayer();
            }
        }
        return noticeLayer;
    }

    public void showPrivacyNotice(Context context, String title, String url){

        if (noticeDialog != null){
            if(noticeDialog.isShowing()) noticeDialog.dismiss();
            noticeDialog = null;
        }

        noticeDialog = new NoticeDialog(context, title, url);
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    public void closePrivacyNotice(){
        if (noticeDialog == null) return;

        noticeDialog.dismiss();
        noticeDialog = null;
    }
}
