/*
 * Backs the tracked-cars list. Each row shows a car's alias and number with its status. The row's
 * pin button drops the car from the shared list and rewrites the saved preference, and save writes
 * out every car still marked sticked.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import tw.valnolix.bus.R;
import tw.valnolix.bus.model.BusCar;

/**
 * 追蹤車輛清單用adapter
 */
public class CarAdapter extends BaseAdapter {

	private Context context;
	private List<BusCar> buses;
	/**
	 * When true, cars with a negative routeId, such as cars the server did not find, are drawn as
	 * hidden rows.
	 */
	private boolean showOnlineOnly = false;

	public CarAdapter(Context context, List<BusCar> buses) {
		this.context = context;
		this.buses = buses;
	}

	public void setShowOnlineOnly(boolean showOnlineOnly) {
		this.showOnlineOnly = showOnlineOnly;
	}

	// 儲存追蹤的車輛：carId[,alias] 以 "_|" 相接
	public void save() {
		StringBuilder text = new StringBuilder();
		// Only sticked cars are written; e.g. car 123-AB with alias Home and car 456-CD with no
		// alias give 123-AB,Home_|456-CD.
		for (BusCar bus : buses) {
			if (!bus.sticked)
				continue;
			if (text.length() > 0)
				text.append("_|");
			text.append(bus.carId);
			if (bus.alias != null && bus.alias.length() > 0)
				text.append(',').append(bus.alias);
		}
		// 空字串會被讀成一台空車號，沒有車輛時寫入 "_|"
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("stickedBuses", text.length() > 0 ? text.toString() : "_|").apply();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BusCar bus = buses.get(position);

		// 只顯示在線車輛：無資料的車輛給一個隱藏的列，位置仍與 buses 對齊
		if (showOnlineOnly && bus.routeId < 0) {
			View hidden = new View(context);
			hidden.setVisibility(View.GONE);
			return hidden;
		}

		// A recycled hidden row has no btnPin, so it is replaced by a freshly inflated car row
		// instead of being reused.
		if (convertView == null || convertView.findViewById(R.id.btnPin) == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_car, parent, false);

		String name = bus.carId;
		if (bus.alias != null && bus.alias.length() > 0)
			name = bus.alias + "（" + bus.carId + "）";
		((TextView) convertView.findViewById(R.id.carName)).setText(name);
		((TextView) convertView.findViewById(R.id.carStatus)).setText(bus.statusText);

		// 大頭釘：取消追蹤
		convertView.findViewById(R.id.btnPin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The car is removed from the list passed to the constructor before save runs,
				// because save walks that same list; the list is then redrawn.
				bus.sticked = false;
				buses.remove(bus);
				save();
				notifyDataSetChanged();
				Toast.makeText(context, "已取消追蹤", Toast.LENGTH_SHORT).show();
			}
		});

		return convertView;
	}

	@Override
	public int getCount() {
		return buses.size();
	}

	@Override
	public Object getItem(int position) {
		return buses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
