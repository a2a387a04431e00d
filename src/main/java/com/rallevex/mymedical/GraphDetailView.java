package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Provides a view object that can be used to display selected data information in a box with an arrow.
 *
 */
public class GraphDetailView extends FrameLayout
{
	/**
	 * The bubble is pre-rendered here, rebuilt on every size change and drawn beneath the
	 * children.
	 */
	private Bitmap shadowBitmap;
	private GraphLegendView.LegendSwatch swatch;
	private String detailText;

	/**
	 * Retrieves the color of the content.
	 * 
	 * @return A color value.
	 */
	public int getColor()
	{
		return swatch.getColor();
	}

	/**
	 * Sets the color of the content.
	 * 
	 * @param value
	 *            A color value.
	 */
	public void setColor(int value)
	{
		swatch.setColor(value);
		requestLayout();
	}

	/**
	 * Retrieves the detail text of the content.
	 * 
	 * @return A text string.
	 */
	public String getDetailText()
	{
		return detailText;
	}

	/**
	 * Sets the detail text of the content.
	 * 
	 * @param value
	 *            A text string.
	 */
	public void setDetailText(String value)
	{
		detailText = value;

		// Relies on a child with id graph_detail_text from the inflated layout.
		TextView textView = (TextView) findViewById(R.id.graph_detail_text);
		textView.setText(detailText);

		requestLayout();
	}

	public GraphDetailView(Context context)
	{
		super(context);
	}

	public GraphDetailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GraphDetailView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		// FrameLayout skips onDraw by default; without this the bubble bitmap never appears.
		setWillNotDraw(false);
		// Looked up once, so getColor and setColor only work after inflation finishes.
		swatch = (GraphLegendView.LegendSwatch) findViewById(R.id.graph_detail_swatch);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// Skipped in the layout editor, where shadowBitmap stays null and nothing is drawn, and for
		// an empty size, which no bitmap can have.
		if (isInEditMode() == false && width > 0 && height > 0)
		{
			shadowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(shadowBitmap);

			// Calculate the shadow box size.
			float rightX = getWidth();
			float bottomY = getHeight();
			float shadowBlurRadius = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_shadow_size);
			float shadowOffset = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_shadow_offset);
			float borderWidth = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_border_width);
			// Insets keep the stroke and the downward shadow inside the bitmap. Border 2, blur 4,
			// offset 2 gives left 3, top 1, right = width - 5, bottom = height - 7.
			float leftX = borderWidth / 2.0f + shadowBlurRadius / 2.0f;
			leftX = (float) Math.ceil(leftX);
			float topY = borderWidth / 2.0f;
			topY = (float) Math.ceil(topY);
			rightX -= (float) Math.floor(leftX + shadowBlurRadius / 2);
			bottomY -= (float) Math.floor(topY + shadowOffset + shadowBlurRadius);
			float midX = (rightX + leftX) / 2.0f;

			Path path = new Path();

			// Build the bubble shape.
			float arrowHeight = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_arrow_height);
			float arrowWidth = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_arrow_width);
			float arrowRadius = ResourceUtils.getDimensionFloat(R.dimen.graph_detail_corner_radius);
			// Starts at the arrow tip at top centre and runs clockwise, with corner arcs at 270,
			// 0, 90 and 180 degrees, back to the arrow's left base.
			float x0 = midX;
			float y0 = topY;
			path.moveTo(x0, y0);

			x0 += arrowWidth / 2.0f;
			y0 += arrowHeight;
			path.lineTo(x0, y0);

			x0 = rightX - arrowRadius;
			path.lineTo(x0, y0);

			float arcX1 = rightX - 2.0f * arrowRadius;
			float arcY1 = topY + arrowHeight;
			float arcX2 = rightX;
			float arcY2 = topY + arrowHeight + 2.0f * arrowRadius;
			RectF arcRect = new RectF(arcX1, arcY1, arcX2, arcY2);
			path.arcTo(arcRect, 270, 90);

			y0 = bottomY - arrowRadius;
			path.lineTo(rightX, y0);

			arcX1 = rightX - 2.0f * arrowRadius;
			arcY1 = bottomY - 2.0f * arrowRadius;
			arcX2 = rightX;
			arcY2 = bottomY;
			arcRect = new RectF(arcX1, arcY1, arcX2, arcY2);
			path.arcTo(arcRect, 0, 90);

			x0 = leftX + arrowRadius;
			path.lineTo(x0, bottomY);

			arcX1 = leftX;
			arcY1 = bottomY - 2.0f * arrowRadius;
			arcX2 = leftX + 2.0f * arrowRadius;
			arcY2 = bottomY;
			arcRect = new RectF(arcX1, arcY1, arcX2, arcY2);
			path.arcTo(arcRect, 90, 90);

			y0 = topY + arrowHeight + arrowRadius;
			path.lineTo(leftX, y0);

			arcX1 = leftX;
			arcY1 = topY + arrowHeight;
			arcX2 = leftX + 2.0f * arrowRadius;
			arcY2 = topY + arrowHeight + 2.0f * arrowRadius;
			arcRect = new RectF(arcX1, arcY1, arcX2, arcY2);
			path.arcTo(arcRect, 180, 90);

			x0 = midX - arrowWidth / 2.0f;
			y0 = topY + arrowHeight;
			path.lineTo(x0, y0);

			path.close();

			// Draw the shadow border.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(borderWidth);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStyle(Paint.Style.STROKE);
			// The white stroke carries the blurred shadow.
			paint.setShadowLayer(shadowBlurRadius, 0, shadowOffset, Color.DKGRAY);
			canvas.drawPath(path, paint);
			
			// Fill in the center of the shadow box.
			paint.setColor(Color.argb(0xFF, 0xEB, 0xEB, 0xEB));
			paint.setStyle(Paint.Style.FILL);
			// A zero radius clears the shadow, so the fill covers the inside without a second
			// shadow.
			paint.setShadowLayer(0, 0, shadowOffset, Color.DKGRAY);
			canvas.drawPath(path, paint);			
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (shadowBitmap != null)
		{
			canvas.drawBitmap(shadowBitmap, 0.0f, 0.0f, null);
		}
	}
}
