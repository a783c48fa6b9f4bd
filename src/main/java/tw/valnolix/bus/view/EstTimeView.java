/*
 * Shows a stop's estimate text, coloured grey when there is no estimate, red when the estimate is
 * under three minutes, and in the view's original colour otherwise.
 */
package tw.valnolix.bus.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import tw.valnolix.bus.model.Stop;

/**
 * 顯示到站時間
 */
public class EstTimeView extends TextView {

	// 一般預估時間用原本的文字顏色
	private final ColorStateList normalColor;

	public EstTimeView(Context context) {
		this(context, null);
	}

	public EstTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured once at construction, before setStop changes the colour, so the normal case can
		// restore it.
		normalColor = getTextColors();
	}

	public void setStop(Stop stop) {
		stop.updateEstimateText();
		setText(stop.estimateText);

		if (!stop.hasEstimate())
			setTextColor(Color.GRAY);          // 無預估時間
		else if (stop.estimate < 180)
			setTextColor(0xFFE53935);          // 即將進站
		else
			setTextColor(normalColor);
	}
}
