package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a view that displays a legend for a graph.
 *
 */
public class GraphLegendView extends LinearLayout
{
	/**
	 * Created on the first addEntry. Each entry also adds two children: a swatch, then a label.
	 */
	private List<Pair<String, Integer>> entries;

	public GraphLegendView(Context context)
	{
		super(context);
	}

	public GraphLegendView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Adds an entry to the legend view.
	 * 
	 * @param name The name of the entry.
	 * @param color The color of the entry.
	 */
	public final void addEntry(String name, int color)
	{
		if (entries == null)
		{
			entries = new ArrayList<Pair<String, Integer>>();
		}

		// Add the entry to the list.
		entries.add(new Pair<String, Integer>(name, color));

		// Display the swatch.
		LegendSwatch swatch = new LegendSwatch(color, getContext());
		int swatchSize = ResourceUtils.getDimensionPixelSize(R.dimen.graph_swatch_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
		// Half a swatch of space before and a quarter after, e.g. a 16 px swatch gives 8 px and 4
		// px.
		params.setMargins(swatchSize / 2, 0, swatchSize / 4, 0);
		swatch.setLayoutParams(params);
		addView(swatch);

		// Display the entry's name.
		TextView label = new TextView(getContext());
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		label.setLayoutParams(params);
		label.setText(name);
		label.setTextColor(Color.DKGRAY);
		float textSize = ResourceUtils.getDimensionFloat(R.dimen.graph_legend_text_size);
		label.setTextSize(textSize);
		label.setShadowLayer(3, 0, 1, Color.WHITE);
		addView(label);
	}

	/**
	 * Displays a color swatch for the legend view.
	 *
	 */
	public static class LegendSwatch extends View
	{
		/**
		 * Stays 0, which is transparent, when built through the XML constructors until setColor is
		 * called.
		 */
		private int color;

		public LegendSwatch(int color, Context context)
		{
			super(context);
			this.color = color;
		}

		public LegendSwatch(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public LegendSwatch(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		protected int getColor()
		{
			return color;
		}

		protected void setColor(int color)
		{
			this.color = color;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			// Override the color if in edit mode.
			if (isInEditMode())
			{
				// In the layout editor yellow replaces the color for good, so the swatch is visible.
				color = Color.YELLOW;
			}

			canvas.drawColor(color);
		}
	}
}
