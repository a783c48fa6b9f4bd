/*
 * Robolectric test of CarAdapter's pin button. Clicking pin on a tracked bus removes it from the
 * shared list and rewrites the stickedBuses preference, which load parses back into plate and
 * alias pairs. The test checks that the remaining buses keep their order, that 上班 survives as an
 * alias, that an empty alias reads back as null, and that removing every bus leaves no entries.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import tw.valnolix.bus.adapter.CarAdapter;
import tw.valnolix.bus.model.BusCar;

@RunWith(RobolectricTestRunner.class)
public class CarAdapterTest {

	ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
	ArrayList<BusCar> buses = new ArrayList<BusCar>();

	BusCar add(String carId, String alias) {
		BusCar bus = new BusCar(1);
		bus.carId = carId;
		bus.alias = alias;
		bus.sticked = true;
		buses.add(bus);
		return bus;
	}

	// 依 CarQuery.loadStickedBuses 的格式讀回：每台為 {carId, alias}
	ArrayList<String[]> load() {
		ArrayList<String[]> result = new ArrayList<String[]>();
		// The default _| splits to an empty array because Java drops trailing empty strings, so a
		// missing value loads as zero entries.
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("stickedBuses", "_|");
		for (String entry : saved.split("_\\|")) {
			String[] data = entry.split(",");
			// With no comma, or only a trailing one, split yields a single element and the alias
			// becomes null.
			result.add(new String[] {data[0], data.length > 1 ? data[1] : null});
		}
		return result;
	}

	void clickPin(CarAdapter adapter, int position) {
		// Builds a row for the position and clicks its pin button directly, without the row being
		// shown in a list.
		adapter.getView(position, null, new ListView(context)).findViewById(R.id.btnPin).performClick();
	}

	@Test
	public void pinRemovesBusAndSavesTheRest() {
		add("123-AB", null);
		add("456-CD", "上班");
		add("789-EF", "");
		CarAdapter adapter = new CarAdapter(context, buses);

		// Unpins the first bus, 123-AB.
		clickPin(adapter, 0);

		assertEquals(2, buses.size());
		ArrayList<String[]> loaded = load();
		assertEquals(2, loaded.size());
		assertEquals("456-CD", loaded.get(0)[0]);
		assertEquals("上班", loaded.get(0)[1]);
		assertEquals("789-EF", loaded.get(1)[0]);
		assertEquals(null, loaded.get(1)[1]);

		// 全部移除後不留下空車號
		clickPin(adapter, 0);
		clickPin(adapter, 0);
		// Zero means the value is missing or holds only separators; a stored empty string would
		// split into one blank entry and fail here.
		assertEquals(0, load().size());
	}
}
