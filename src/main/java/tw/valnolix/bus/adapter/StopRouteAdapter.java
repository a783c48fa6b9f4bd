/*
 * Adapter listing Stop objects, one row each with its route name, heading and an EstTimeView bound
 * to the stop.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.view.EstTimeView;

/**
 * 站牌路線清單用adapter
 */
public class StopRouteAdapter extends BaseAdapter {
	
	/**
	 * Holds the caller's list itself, not a copy, so the caller's changes show after
	 * notifyDataSetChanged.
	 */
	private List<Stop> stops;
	private LayoutInflater inflater;
	
	public StopRouteAdapter(Context context, List<Stop> stops) {
		this.stops = stops;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; each of the three views is set again below, so no
		// old values remain.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_stop_query, parent, false);
		
		// The heading is headsign after "往  ", and the estimate view is given the whole stop.
		Stop stop = stops.get(position);
		
		// 路線名稱
		((TextView)convertView.findViewById(R.id.routeName)).setText(stop.routeName);
		
		// 方向
		((TextView)convertView.findViewById(R.id.direction)).setText("往  " + stop.headsign);
		
		// 預估時間
		((EstTimeView)convertView.findViewById(R.id.estTime)).setStop(stop);
		
		return convertView;
	}
	
	@Override
	public int getCount() {
		return stops.size();
	}

	@Override
	public Object getItem(int position) {
		return stops.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

}
