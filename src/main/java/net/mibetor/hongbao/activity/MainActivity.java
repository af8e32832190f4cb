/*
 * Hosts three tabs in one content area by swapping fragments from a fixed array by index, and
 * refreshes the recommend list whenever a YGlobal.ACTION broadcast arrives. A saved "isStart" flag
 * marks whether the app runs in the background: onResume clears it, while back sets it, broadcasts
 * YGlobal.BACKKEY_ACTION and moves the task back instead of finishing. The receiver registered in
 * onCreate is unregistered in onDestroy, which then calls YGlobal.destruct.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

// 主界面：红包群 / 个人中心 / 更多

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Kept in its own field so the receiver refreshes the same instance that tab 0 shows.
     */
    private RecommendFragment mRecommendFragment = new RecommendFragment();
    /**
     * Indexed by tab: 0 recommend, 1 personal, 2 more; onClick and showTab rely on this order, and
     * the instances are reused on every switch.
     */
    private Fragment[] mFragments = { mRecommendFragment, new FragPersonal(), new MoreFragment() };

    private BroadcastReceiver mMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRecommendFragment.refreshData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_main);
        findViewById(R.id.tab_recommend).setOnClickListener(this);
        findViewById(R.id.tab_personal).setOnClickListener(this);
        findViewById(R.id.tab_more).setOnClickListener(this);
        showTab(0);
        registerReceiver(mMsgReceiver, new IntentFilter(YGlobal.ACTION));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_recommend:
                showTab(0);
                break;
            case R.id.tab_personal:
                showTab(1);
                break;
            case R.id.tab_more:
                showTab(2);
                break;
        }
    }

    /** The 红包群 tab uses this screen's nav bar; the other two bring their own. */
    private void showTab(int nTab) {
        findViewById(R.id.nav_bar).setVisibility(nTab == 0 ? View.VISIBLE : View.GONE);
        // replace leaves exactly one fragment in main_content; commit applies it later on the main
        // thread, not at once.
        getFragmentManager().beginTransaction().replace(R.id.main_content, mFragments[nTab]).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // False whenever this screen is in front again.
        YPref.saveBool(this, "isStart", false);
    }

    /** Back keeps the app running in the background, where the service notifies new hongbao. */
    @Override
    public void onBackPressed() {
        YPref.saveBool(this, "isStart", true);
        sendBroadcast(new Intent(YGlobal.BACKKEY_ACTION));
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the registerReceiver in onCreate, or the activity leaks the receiver.
        unregisterReceiver(mMsgReceiver);
        YGlobal.destruct();
    }
}
