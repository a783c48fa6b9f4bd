/*
 * Turns a route list into rows showing the route name and an origin–destination line; when region
 * is 0, each route's city is put in front of that line.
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
import tw.valnolix.bus.model.Route;

/**
 * 路線列表用adapter
 */
public class RouteAdapter extends BaseAdapter {

	private List<Route> routes;
	private LayoutInflater inflater;
	private int region;

	public RouteAdapter(Context context, List<Route> routes, int region) {
		this.routes = routes;
		this.region = region;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only null views are inflated here; any recycled view is taken to be a route row.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_route, parent, false);

		Route route = routes.get(position);

		((TextView) convertView.findViewById(R.id.routeName)).setText(route.name);

		// 起訖站，其他縣市加上縣市名稱
		String od = route.departure + " – " + route.destination;
		// e.g. with region 0, a route from A to B in city C reads C, a full-width space, then A –
		// B.
		if (region == 0)
			od = route.city + "　" + od;
		((TextView) convertView.findViewById(R.id.routeOd)).setText(od);

		return convertView;
	}

	@Override
	public int getCount() {
		return routes.size();
	}

	@Override
	public Object getItem(int position) {
		return routes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
