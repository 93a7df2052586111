package cn.zenmerel.networkdebug.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.zenmerel.networkdebug.Global.Global;
import cn.zenmerel.networkdebug.R;

public class AlertDialogUtil {
    public interface AlertDialogCallback{
        void onCancel();
        void onConfirm();
    }

    private static AlertDialog alertDialog;

    /**
     *
     * @param title 标题
     * @param content 弹窗内容
     * @param show_mode 显示模式，0：只有‘确定’按钮，1：有‘取消’、‘确定’按钮
     * @param context 上下文
     * @param callback 取消/确定按钮回调函数
     */
    public static void show(String title, String content, int show_mode,
                            Context context, AlertDialogCallback callback){
        // Both buttons report through the callback, so without one no dialog is shown.
        if (callback == null) return;

        // Only one dialog at a time: a call made while the previous one is showing is dropped. A
        // button releases the dialog, so the field keeps no closed activity alive.
        if(alertDialog != null){
            if(!alertDialog.isShowing()) alertDialog = null;
            else return;
        }

        alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(content);

        // Any show_mode other than 1 gets only the confirm button.
        if(show_mode == Global.JUDGE)
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.button_text_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        callback.onCancel();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.button_text_confirm),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    alertDialog = null;
                    callback.onConfirm();
                }
            });
        // Back press and outside touch do not close it, so it closes only through its buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
