/*
 * Turns stop groups into rows titled by the first stop's name, followed by the names of the routes
 * that pass the group, joined by an ideographic comma.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.model.StopGroup;

/**
 * 站牌群組清單用adapter
 */
public class StopGroupAdapter extends BaseAdapter {

	public enum ListType { MyStops }

	private List<StopGroup> groups;
	private LayoutInflater inflater;

	public StopGroupAdapter(Context context, List<StopGroup> groups, ListType type) {
		this.groups = groups;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_stop_group, parent, false);

		// getFirst expects every group to hold at least one stop.
		StopGroup group = groups.get(position);

		// 行經路線（不重複）
		List<String> names = new ArrayList<String>();
		// Duplicates are dropped in first-seen order, so stops on routes 12, 12 and 5 read 12、5;
		// contains scans the list once for each stop.
		for (Stop stop : group) {
			if (!names.contains(stop.routeName))
				names.add(stop.routeName);
		}

		((TextView) convertView.findViewById(R.id.stopName)).setText(group.getFirst().name);
		((TextView) convertView.findViewById(R.id.routeNames)).setText(TextUtils.join("、", names));

		return convertView;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
