/*
 * Builds the personal-center tab as a fragment with a three-row list. onCreateView inflates the
 * layout, hides both navigation buttons, sets the title and keeps the list view. onActivityCreated
 * then takes the host activity, binds the rows from getData through a SimpleAdapter and starts an
 * activity for the tapped row by its position. The row order in getData must match the position
 * checks in the click listener.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.mibetor.hongbao.R;

public class FragPersonal extends Fragment {
    /**
     * Set in onActivityCreated and used as the Context for the adapter and for each startActivity
     * call.
     */
    Activity mMainActivity;

    /**
     * Assigned in onCreateView and used in onActivityCreated, which relies on the view being
     * created first.
     */
    private ListView mListView;

    private Button mBtnBack;
    private Button mBtnPost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View moreLayout = inflater.inflate(R.layout.lay_personal, container, false);

        mBtnBack = (Button)moreLayout.findViewById(R.id.nav_back_btn);
        mBtnBack.setVisibility(View.GONE);

        mBtnPost = (Button)moreLayout.findViewById(R.id.nav_back_right);
        mBtnPost.setVisibility(View.GONE);

        TextView textTitle = (TextView)moreLayout.findViewById(R.id.nav_back_title);
        textTitle.setText("个人中心");

        mListView = (ListView)moreLayout.findViewById(R.id.more_listView);

        return moreLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = this.getActivity();

        // 准备要添加的数据条目
        String [] strings = { "title" };
        // Pairs one to one with the keys array: each map's "title" value is shown in
        // cell_text_title of cell_text_simple.
        int [] ids = { R.id.cell_text_title };

        SimpleAdapter simpleAdapter = new SimpleAdapter(mMainActivity, getData(),
                R.layout.cell_text_simple, strings, ids);

        mListView.setAdapter(simpleAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions follow the insertion order in getData: 0 opens EditInfoActivity, 1
                    // opens ChgpwdActivity and 2 opens TixianActivity. Any other position does
                    // nothing.
                    if (position == 0) {
                        Intent intent = new Intent(mMainActivity, EditInfoActivity.class);
                        mMainActivity.startActivity(intent);

                    } else if (position == 1) {
                        Intent intent = new Intent(mMainActivity, ChgpwdActivity.class);
                        mMainActivity.startActivity(intent);

                    } else if (position == 2) {
                        Intent intent = new Intent(mMainActivity, TixianActivity.class);
                        mMainActivity.startActivity(intent);
                    }
                }
        });
    }

    /**
     * Returns a fresh list on each call, with one map per row keyed by "title". Adding, removing
     * or reordering entries here shifts the positions the click listener depends on.
     */
    private List<HashMap<String, Object>> getData() {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("title", "我的信息");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "修改密码");
        list.add(map);

        map = new HashMap<String, Object>();
        map.put("title", "提现");
        list.add(map);

        return list;
    }
}
