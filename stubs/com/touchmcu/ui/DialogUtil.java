// Stand-in for the com.touchmcu.ui library's DialogUtil loading dialog, written for this project (not the library).
package com.touchmcu.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
    private static final DialogUtil instance = new DialogUtil();
    private ProgressDialog loadingDialog;

    public static DialogUtil getInstance() {
        return instance;
    }

    // A second call replaces the dialog that is showing.
    public void showLoadingDialog(Context context, String message) {
        hideLoadingDialog();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
