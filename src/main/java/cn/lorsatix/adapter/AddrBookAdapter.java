/*
 * Shows contacts in an expandable list built from two parallel lists held by reference: group
 * gives one heading per section, and user gives that section's contacts at the same index. Group
 * rows show the heading. Child rows show a contact's "name" and "phone" values and make the call
 * icon dial through UIHelper.callPhone. Every list count and lookup goes through these two lists,
 * so user must have an entry for each index of group.
 */
package cn.lorsatix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorsatix.app.R;
import cn.lorsatix.common.UIHelper;

import java.util.List;
import java.util.Map;

/**
 * 通讯录列表: 按首字母分组, 每个联系人显示姓名和电话, 点电话图标拨号
 */
public class AddrBookAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> group;
	/**
	 * One inner list per group index, each a list of contact maps read by the keys "name" and
	 * "phone"; a missing key shows as empty text.
	 */
	private List<List<Map<String, String>>> user;

	public AddrBookAdapter(Context context, List<String> group, List<List<Map<String, String>>> user) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.group = group;
		this.user = user;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Indexes user with the group position, so an empty inner list gives a heading with no
		// children.
		return user.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return user.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only unique within a group, which is why hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated only when no recycled view is passed in; a reused row is refilled
			// below.
			convertView = mInflater.inflate(R.layout.addr_book_group, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.group_name);
		name.setText(group.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.addr_book_child, null);
		}
		// Final so the click listener below dials the number of this exact contact.
		final Map<String, String> item = user.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.user_name)).setText(item.get("name"));
		((TextView) convertView.findViewById(R.id.user_phone)).setText(item.get("phone"));
		ImageView call = (ImageView) convertView.findViewById(R.id.iv_call_phone);
		// A new listener is set on each bind because a recycled row may still hold the previous
		// contact's listener.
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialing needs an Activity, so a click does nothing when the adapter was built
				// with another kind of Context.
				if (mContext instanceof Activity) {
					UIHelper.callPhone((Activity) mContext, item.get("phone"));
				}
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
