/*
 * Base screen for pages that carry the agreement box. initView binds the box row and checkbox, and
 * wires two links that each open the web page screen on a path under the server URL. Subclasses
 * must call initView after their layout is set and before showCheckBox, setCheckAgree or
 * isCheckAgree, since those use the fields it fills.
 */
package red.yyzkj.lsb.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.util.NetWorkUtil;

/**
 * The "I have read and agree" box (layout_copyright) with links to the agreement and privacy pages.
 */
public class CopyRightActivity extends BaseActivity {

    private View llCopyright;
    private CheckBox cbAgree;

    public void initView() {
        llCopyright = findViewById(R.id.ll_copyright);
        cbAgree = findViewById(R.id.cb_agree);
        findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage("用户协议", "agreement");
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage("隐私政策", "privacy");
            }
        });
    }

    /**
     * Passes the title and the full address, for example server_url + "privacy", as the "title"
     * and "url" extras, the same keys ForgerPwdActivity fills for the web screen.
     */
    private void openPage(String title, String page) {
        Intent intent = new Intent(this, MyWebviewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", NetWorkUtil.getBaseReqUrl() + page);
        startActivity(intent);
    }

    /**
     * The row is only made visible here; nothing in this class hides it again.
     */
    public void showCheckBox() {
        llCopyright.setVisibility(View.VISIBLE);
    }

    public void setCheckAgree(boolean b) {
        cbAgree.setChecked(b);
    }

    public boolean isCheckAgree() {
        return cbAgree.isChecked();
    }
}
