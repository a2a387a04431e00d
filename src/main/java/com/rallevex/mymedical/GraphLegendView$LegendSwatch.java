package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays a color swatch for the legend view.
 *
 */
public class GraphLegendView$LegendSwatch extends View
{
	/**
	 * Stays 0, which is transparent, when built through the XML constructors until setColor is
	 * called.
	 */
	private int color;

	public GraphLegendView$LegendSwatch(int color, Context context)
	{
		super(context);
		this.color = color;
	}

	public GraphLegendView$LegendSwatch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GraphLegendView$LegendSwatch(Context context, AttributeSet attrs, int defStyle)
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
