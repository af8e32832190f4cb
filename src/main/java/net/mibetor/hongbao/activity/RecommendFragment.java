/*
 * Group list fragment that shows one fixed group entry, hides the host activity's navigation
 * buttons and adds options-menu entries for sending and topping up. On the first entry of each day
 * it also runs a timer that broadcasts a countdown chat message every 20 seconds, followed by one
 * daily login red-packet message. All of these go out as intents with YGlobal.ACTION for a
 * receiver to display. The timer, the menu, refreshData and onDestroy all use fields set in
 * onActivityCreated and rely on it having run first.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.client.TextMessage;
import net.mibetor.hongbao.common.GroupAdapter;
import net.mibetor.hongbao.common.GroupEntity;
import net.mibetor.hongbao.common.MyDate;
import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

public class RecommendFragment extends Fragment {
    private Button      mBtnPost;
    private Button      mBtnBack;
    private ListView mGroupListView;
    private TextView    mTitleName;
    Activity            mMainActivity;
    private RequestQueue mQueue;
    private Timer timer;
    /**
     * Tick counter for the countdown. It starts at 1, rises after each countdown broadcast and is
     * never reset, and the final tick comes when it equals nAllTms + 1.
     */
    private int nTms=1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View recommLayout = inflater.inflate(R.layout.recomm_layout, container, false);

        mGroupListView = (ListView) recommLayout.findViewById(R.id.tab_group);
        // Needed so that onCreateOptionsMenu is called to add this fragment's menu items.
        setHasOptionsMenu(true);
        return recommLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = getActivity();
        // These views are looked up in the host activity's layout, so this fragment changes the
        // shared navigation bar.
        mBtnBack = (Button) mMainActivity.findViewById(R.id.nav_back_btn);
        mBtnBack.setVisibility(View.GONE);
        mBtnPost = (Button) mMainActivity.findViewById(R.id.nav_back_right);
        mBtnPost.setVisibility(View.GONE);
        mTitleName = (TextView) mMainActivity.findViewById(R.id.nav_back_title);
        mTitleName.setText("红包群");
        mQueue = Volley.newRequestQueue(mMainActivity);
        List<GroupEntity> groupList = new ArrayList<GroupEntity>();
        // The list holds one hard-coded group built here.
        GroupEntity group = new GroupEntity(1, 0, "红包大厅", "动手一点即可获取红包...");
        groupList.add(group);
        //创建Adapter
        GroupAdapter   adapter   = new GroupAdapter(mMainActivity, groupList);
        mGroupListView.setAdapter(adapter);
        startTimerHongbao();
    }
    /**
     * 每天首次进入时，每隔20秒广播一条倒计时消息，倒计时结束后广播每日登录红包
     */
    private void startTimerHongbao() {
        // Number of 20-second countdown ticks, from the stored wait with integer division. For
        // example, 60 gives 3 ticks, and any value under 20 gives 0, so the reward goes out on the
        // very first tick.
        final int nAllTms = YPref.getInt(mMainActivity, "time_wait")/20;
        String strDatePr = YPref.getString(mMainActivity, "day_hongbao_date");
        String strDateCurr = MyDate.getDateCurrEn();

        // The stored date is updated before the timer starts, so the countdown runs at most once
        // per date string, even if the fragment is created again later the same day.
        if (!strDatePr.equals(strDateCurr)) {
            YPref.saveString(mMainActivity, "day_hongbao_date", strDateCurr);

            timer = new Timer();
            // The first run has no delay, then the task repeats every 20000 ms on the Timer's own
            // thread, not on the UI thread.
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   // Trace with nAllTms 3: ticks at 0, 20 and 40 s broadcast 60,
                                   // 40 and 20 seconds remaining while nTms goes from 1 to 3. At
                                   // 60 s nTms is 4, so the timer is cancelled and the reward
                                   // message is sent.
                                   if (nTms == nAllTms + 1) {
                                       timer.cancel();
                                       TranObject<String> trans = new TranObject<String>(TranObjectType.MESSAGE);
                                       TextMessage msg = new TextMessage();
                                       msg.fromNick = "管理员";
                                       msg.fromImg = 9;
                                       msg.setFromUser(1);
                                       msg.setMessage("每日登录红包奖励");
                                       msg.setToUser(1);
                                       // nType 2 marks the reward message, which carries nMoney
                                       // 20; the countdown messages use nType 1 and set no amount.
                                       msg.nType = 2;
                                       msg.nMoney = 20;
                                       msg.created = System.currentTimeMillis()/1000;
                                       trans.setObject(msg.toString());
                                       Intent broadCast = new Intent();
                                       broadCast.setAction(YGlobal.ACTION);
                                       broadCast.putExtra(YGlobal.MSGKEY, trans);
                                       mMainActivity.sendBroadcast(broadCast);
                                   } else {
                                       TranObject<String> trans = new TranObject<String>(TranObjectType.MESSAGE);
                                       TextMessage msg = new TextMessage();
                                       msg.fromNick = "管理员";
                                       msg.fromImg = 9;
                                       msg.setFromUser(1);
                                       String strMsg = String.format(Locale.US, "%d秒后将有一个红包！", (nAllTms-nTms+1)*20);
                                       msg.setMessage(strMsg);
                                       msg.setToUser(1);
                                       msg.nType = 1;
                                       msg.created = System.currentTimeMillis()/1000;
                                       trans.setObject(msg.toString());
                                       Intent broadCast = new Intent();
                                       broadCast.setAction(YGlobal.ACTION);
                                       broadCast.putExtra(YGlobal.MSGKEY, trans);
                                       mMainActivity.sendBroadcast(broadCast);
                                       nTms++;
                                   }
                               }
                           }, 0/*第一次运行的延迟*/, 20000);//每隔多少毫秒运行一次
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Each item carries an intent, so selecting it starts that activity when nothing else
        // handles the selection.
        menu.add("发红包").setIntent(new Intent(mMainActivity, PosthongbaoActivity.class));
        menu.add("充值").setIntent(new Intent(mMainActivity, ChongzhiActivity.class));
    }
    /**
     * 刷新群列表数据
     */
    public void refreshData() {
        // Uses the adapter set in onActivityCreated, so this must not be called before that
        // callback.
        GroupAdapter   adapter   = (GroupAdapter) mGroupListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mQueue.stop();
        // The timer is cancelled only when the host activity is finishing; otherwise it keeps
        // running after this fragment is destroyed.
        if (timer != null && mMainActivity.isFinishing()) {
            timer.cancel();
        }
    }
}
