/*
 * Reuses one Stop with EstTimeView: 600 seconds shows 10分 in the normal colour, 120 seconds shows
 * 將到站 in a different colour, and a not-departed stop shows 尚未發車 in a third colour.
 */
package tw.valnolix.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.valnolix.bus.model.Stop;
import tw.valnolix.bus.view.EstTimeView;

@RunWith(RobolectricTestRunner.class)
public class EstTimeViewTest {

	@Test
	public void showsEstimateArrivingAndNotDeparted() {
		EstTimeView view = new EstTimeView(RuntimeEnvironment.getApplication(), null);
		Stop stop = new Stop();

		stop.status = Stop.STATUS_NORMAL;
		stop.estimate = 600;
		view.setStop(stop);
		assertEquals("10分", view.getText().toString());
		// The colours are compared with each other rather than with fixed values, so the test
		// holds whatever colour the theme gives normal text.
		int normal = view.getCurrentTextColor();

		stop.estimate = 120;
		view.setStop(stop);
		assertEquals("將到站", view.getText().toString());
		int arriving = view.getCurrentTextColor();
		assertNotEquals(normal, arriving);

		stop.status = Stop.STATUS_NOT_DEPARTED;
		stop.estimate = -1;
		view.setStop(stop);
		assertEquals("尚未發車", view.getText().toString());
		assertNotEquals(normal, view.getCurrentTextColor());
		assertNotEquals(arriving, view.getCurrentTextColor());
	}
}
