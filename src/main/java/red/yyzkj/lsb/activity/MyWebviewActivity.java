/*
 * Shows a web page taken from the launching intent's "url" extra, with the "title" extra set as
 * the header by the base class. An empty url shows a toast and closes the screen before anything
 * loads.
 */
package red.yyzkj.lsb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.util.ToastUtil;

public class MyWebviewActivity extends BaseActivity {

    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        initView();
        gotoUrl();
    }

    private void gotoUrl() {
        // With no intent the method returns early, and the screen stays blank without a title.
        if(getIntent()==null){
            return;
        }
        String title=getIntent().getStringExtra("title");
        String url=getIntent().getStringExtra("url");
        if(TextUtils.isEmpty(url)){
            ToastUtil.showToast("无效链接");
            finish();
            return;
        }
        initBaseTitle(title);
        wv.loadUrl(url);

    }

    private void initView() {
        wv=findViewById(R.id.wv);
        WebViewClient webViewClient = new WebViewClient(){
            // Returning false lets this WebView load every link itself, so navigation stays inside
            // this screen instead of going to an outside browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        };
        wv.setWebViewClient(webViewClient);
    }
}
