/*
 * Shows the about screen as one centred text view holding the app name and the installed version
 * name, under an action bar titled through the base class.
 */
package red.yyzkj.lsb.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import red.yyzkj.lsb.R;
import red.yyzkj.lsb.util.VersionUtils;

public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.app_name) + "\n版本 " + VersionUtils.getVersionName(this));
        setContentView(tv);
        // Sets the action bar title and back arrow; pressing the arrow runs onSupportNavigateUp in
        // BaseActivity, which finishes this screen.
        initBaseTitle("关于我们");
    }
}
