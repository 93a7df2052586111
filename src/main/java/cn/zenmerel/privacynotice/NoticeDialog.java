/*
 * Shows a dialog with a given title above a WebView that loads a given page, plus one close
 * button. onCreate inflates the layout, then binds the views, fills them and wires the click, in
 * that order, because each step reads fields the step before it set. The close button does not
 * dismiss the dialog itself: it asks the NoticeLayer singleton to close the notice.
 */
package cn.zenmerel.privacynotice;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.zenmerel.networkdebug.R;

/**
 * Shows a title and the page at url; only the close button dismisses it, since NoticeLayer makes
 * it not cancelable.
 */
public class NoticeDialog extends Dialog {
    TextView noticeTitleText;
    WebView noticeWebView;
    Button closeBtn;

    /**
     * Title and url are held from the constructor until onCreate, which is the first point where
     * the views exist to show them.
     */
    private String title;
    private String url;

    public NoticeDialog(Context context, String title, String url) {
        super(context);
        this.title = title;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_dialog_layout);
        bindView();
        showView();
        setClickListener();
    }

    private void bindView() {
        noticeTitleText = findViewById(R.id.noticeTitleText);
        noticeWebView = findViewById(R.id.noticeWebView);
        closeBtn = findViewById(R.id.closeBtn);
    }

    private void showView() {
        noticeTitleText.setText(title);
        noticeWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the dialog instead of a browser.
        noticeWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The url parameter of shouldOverrideUrlLoading shadows this field only inside that
        // callback. Here the field given to the constructor is loaded.
        noticeWebView.loadUrl(url);
    }

    private void setClickListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeLayer.getInstance().closePrivacyNotice();
            }
        });
    }
}
