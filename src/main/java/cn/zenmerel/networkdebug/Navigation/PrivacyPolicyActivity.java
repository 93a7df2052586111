/*
 * Full-screen page that shows the privacy policy in a WebView below a toolbar whose Up button
 * closes it. onCreate inflates the layout, then finds the views, configures the action bar and
 * loads the page, in that order, because the later steps use the views found first.
 */
package cn.zenmerel.networkdebug.Navigation;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.zenmerel.networkdebug.R;

public class PrivacyPolicyActivity extends AppCompatActivity {
    Toolbar privacyPolicyToolbar;
    WebView privacyPolicyWebView;
    static final String privacyUrl="https://www.vendor.example/privacy/android/netassist/nettools-index.html ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_layout);
        bindView();
        initView();
        showView();
    }

    private void bindView() {
        privacyPolicyToolbar = findViewById(R.id.toolbar);
        privacyPolicyWebView=findViewById(R.id.privacyPolicyWebView);
    }

    private void initView() {
        setSupportActionBar(privacyPolicyToolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.privacy));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void showView() {
        privacyPolicyWebView.getSettings().setJavaScriptEnabled(true);
        // Returning true after loading the URL keeps every followed link inside this WebView
        // instead of handing it to another app.
        privacyPolicyWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        privacyPolicyWebView.loadUrl(privacyUrl);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Reports every menu item as handled, whether or not it was Up.
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
