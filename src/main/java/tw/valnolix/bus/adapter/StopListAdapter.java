/*
 * Turns a route's stops into rows showing the stop name, an estimate view given the whole Stop,
 * and one line for each bus at that stop; setShowProvider adds each bus's provider name to its
 * line.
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
import tw.valnolix.bus.model.BusCar;
import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.view.EstTimeView;

/**
 * 路線站牌清單用adapter
 */
public class StopListAdapter extends BaseAdapter {

	private List<Stop> stops;
	private LayoutInflater inflater;
	private boolean showProvider = false;

	public StopListAdapter(Context context, List<Stop> stops) {
		this.stops = stops;
		inflater = LayoutInflater.from(context);
	}

	// 是否顯示客運業者
	public void setShowProvider(boolean showProvider) {
		this.showProvider = showProvider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_stop, parent, false);

		Stop stop = stops.get(position);

		((TextView) convertView.findViewById(R.id.stopName)).setText(stop.name);
		((EstTimeView) convertView.findViewById(R.id.estTime)).setStop(stop);

		// 在此站的車輛
		StringBuilder text = new StringBuilder();
		// Buses are joined one per line, e.g. two buses give ABC-123 and DEF-456 on separate
		// lines, and the provider name follows after two spaces when it is enabled and known.
		if (stop.buses != null) {
			for (BusCar bus : stop.buses) {
				if (text.length() > 0)
					text.append('\n');
				text.append(bus.carId);
				if (showProvider && bus.providerName != null)
					text.append("  ").append(bus.providerName);
			}
		}
		TextView busInfo = (TextView) convertView.findViewById(R.id.busInfo);
		busInfo.setText(text);
		// The bus line is hidden when no bus is at the stop, so a recycled row does not keep an
		// empty gap.
		busInfo.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);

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
