/*
 * Opens the server's forgot-password page in the web page screen.
 */
package red.yyzkj.lsb.activity;

import android.os.Bundle;

import red.yyzkj.lsb.util.NetWorkUtil;

/** The site's password page. */
public class ForgerPwdActivity extends MyWebviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are written into the launching intent before super.onCreate, so the web
        // screen's setup finds them.
        getIntent().putExtra("title", "忘记密码");
        getIntent().putExtra("url", NetWorkUtil.getBaseReqUrl() + "forgetPwd");
        super.onCreate(savedInstanceState);
    }
}
