// Stand-in for the LFilePicker library's LFilePicker class, written for this project (not the library).
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Activity activity;
    private int requestCode;
    private String title;
    private String startPath;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    // Only single selection is supported; the callers pass false.
    public LFilePicker withMutilyMode(boolean mutilyMode) {
        return this;
    }

    // Accepted and ignored: the picker uses the plain system list style.
    public LFilePicker withIconStyle(int iconStyle) {
        return this;
    }

    // Accepted and ignored: the picker shows no back icon.
    public LFilePicker withBackIcon(int backIcon) {
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_TITLE, title);
        intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath);
        activity.startActivityForResult(intent, requestCode);
    }
}
