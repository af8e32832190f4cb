/*
 * Adapts a list of GroupEntity to rows inflated from cell_group, each showing the group's name and
 * text. The adapter keeps a reference to the caller's list, so changes to it show after
 * notifyDataSetChanged.
 */
package net.mibetor.hongbao.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.mibetor.hongbao.R;

public class GroupAdapter extends BaseAdapter {
	private Context mContext;
	private List<GroupEntity> mGroups;

	public GroupAdapter(Context context, List<GroupEntity> groups) {
		mContext = context;
		mGroups = groups;
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused; both text views are set on every call, so no text from an
		// earlier row remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_group, parent, false);
		}
		GroupEntity group = mGroups.get(position);
		((TextView) convertView.findViewById(R.id.group_name)).setText(group.strName);
		((TextView) convertView.findViewById(R.id.group_text)).setText(group.strText);
		return convertView;
	}
}
