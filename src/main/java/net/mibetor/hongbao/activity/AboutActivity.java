/*
 * Shows the about screen: the shared nav bar gets the title 关于 and loses its right-hand button,
 * and the text shows the app name followed by the version from YGlobal.getVersionName.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.lib.YGlobal;

// 关于

public class AboutActivity extends Activity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_about);

        findViewById(R.id.nav_back_btn).setOnClickListener(this);
        findViewById(R.id.nav_back_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.nav_back_title)).setText("关于");
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + YGlobal.getVersionName(this));
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so any click here closes the screen.
        finish();
    }
}
