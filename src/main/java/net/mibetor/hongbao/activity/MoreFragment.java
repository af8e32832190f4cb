/*
 * Shows a "more" screen: onCreateView inflates the layout, hides both navigation buttons and sets
 * the title, and onActivityCreated then fills the list with the rows from getData and opens
 * AboutActivity when the first row is tapped. The list view is kept in a field during onCreateView
 * so the later callback can attach the adapter, which relies on onCreateView having run first.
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

public class MoreFragment extends Fragment {
    Activity    mMainActivity;
    private Button  mBtnPost;
    private Button  mBtnBack;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View moreLayout = inflater.inflate(R.layout.layout_more, container, false);
        // The buttons and title are looked up inside this fragment's own inflated layout, not in
        // the host activity's views.
        mBtnBack = (Button) moreLayout.findViewById(R.id.nav_back_btn);
        mBtnBack.setVisibility(View.GONE);
        mBtnPost = (Button) moreLayout.findViewById(R.id.nav_back_right);
        mBtnPost.setVisibility(View.GONE);
        TextView title = (TextView) moreLayout.findViewById(R.id.nav_back_title);
        title.setText("更多");

        mListView = (ListView) moreLayout.findViewById(R.id.more_listView);

        return moreLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity currentActivity        = getActivity();
        String[]       strings                = new String[]{"title"};
        int[]          ids                    = new int[]{R.id.cell_text_title};
        // SimpleAdapter copies the value under the key "title" in each map into the view
        // cell_text_title of a cell_text_simple row, so the keys produced by getData must match
        // the strings array.
        SimpleAdapter  simpleAdapter          = new SimpleAdapter(currentActivity, getData(), R.layout.cell_text_simple, strings, ids);
        mListView.setAdapter(simpleAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 设置项的单击事件监听器
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the only row getData creates, the "关于" entry; a tap on any other
                // position does nothing.
                if (position == 0) {
                    // 调用Intent构造函数，实现启动另一个Activity
                    Intent intent = new Intent(currentActivity, AboutActivity.class);

                    // 调用startActivity()方法，使新Activity启动
                    currentActivity.startActivity(intent);
                }
            }
        });
    }
    /**
     * Each map is one list row; exactly one row, keyed "title", is produced.
     */
    private List<HashMap<String, Object>> getData() {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("title", "关于");
        list.add(map);
        return list;
    }
}
