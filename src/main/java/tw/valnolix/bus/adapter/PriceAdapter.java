/*
 * Adapter turning fare rows, each a map of string fields, into list items showing a stop name and
 * a line with cash and card fares.
 */
package tw.valnolix.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.valnolix.bus.R;

/**
 * 台中市公車票價用adapter
 */
public class PriceAdapter extends BaseAdapter {
	
	/**
	 * Each row needs the keys StopName, CoinAdult, CoinHalf, CardAdult and CardHalf; a missing
	 * CardAdult makes the equals call throw, since HashMap.get returns null.
	 */
	private ArrayList<HashMap<String, String>> priceRows;
	private LayoutInflater inflater;

	public PriceAdapter(Context context, ArrayList<HashMap<String, String>> priceRows) {
		this.priceRows = priceRows;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_item_taichung_price, parent, false);
		
		HashMap<String, String> priceRow = priceRows.get(position);
		
		((TextView)convertView.findViewById(R.id.stopName)).setText(priceRow.get("StopName"));
		
		StringBuilder priceText = new StringBuilder();
		// E.g. CoinAdult "20" and CoinHalf "10" give "投現：全20/半10".
		priceText.append("投現：全" + priceRow.get("CoinAdult") + "/半" + priceRow.get("CoinHalf"));
		// Only the exact text "0" counts as free, and CardHalf is then not shown.
		if (priceRow.get("CardAdult").equals("0"))
			priceText.append("　刷卡：免費");
		else
			priceText.append("　刷卡：全" + priceRow.get("CardAdult") + "/半" + priceRow.get("CardHalf"));
		
		((TextView)convertView.findViewById(R.id.priceInfo)).setText(priceText.toString());
		
		return convertView;
	}

	@Override
	public int getCount() {
		return priceRows.size();
	}

	@Override
	public Object getItem(int position) {
		return priceRows.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

}
