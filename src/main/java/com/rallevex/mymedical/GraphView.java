package com.rallevex.mymedical;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays a series of point-to-point plots between items in the data source.
 *
 * Supports two-finger scaling, double-tap zooming, panning, and tap-to-inspect.
 * Incorporates gestures from Android's {@link ScaleGestureDetector} and {@link GestureDetector},
 * all wrapped up and ready to use.
 */
public class GraphView extends View
    implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener {

    // regarding DataPoint as a two-dimensional vector makes this much more natural!

    private static final DataPoint MIN_SCALE = new DataPoint(0.001, 0.001);
    private static final DataPoint MAX_SCALE = new DataPoint(1000, 1000);
    private static final DataPoint DEFAULT_SCALE = new DataPoint(1.0, 1.0);
    private static final DataPoint DOUBLE_TAP_SCALE = new DataPoint(10.0, 10.0);

    /**
     * These dimensions are read once, when the class is first initialised, and shared by every
     * instance.
     */
    private static final float POINT_RADIUS
        = ResourceUtils.getDimensionFloat(R.dimen.graph_point_radius);
    private static final float LINE_WIDTH
        = ResourceUtils.getDimensionFloat(R.dimen.graph_line_width);
    private static final double POINT_TOUCH_TOLERANCE
        = ResourceUtils.getDimensionFloat(R.dimen.graph_point_touch_tolerance);
    private static final double TICK_INTERVAL_MIN
        = ResourceUtils.getDimensionFloat(R.dimen.graph_tick_interval_min);
    private static final double TICK_INTERVAL_MAX
        = ResourceUtils.getDimensionFloat(R.dimen.graph_tick_interval_max);
    private static final PointF X_AXIS_TICK_OFFSET
        = new PointF(ResourceUtils.getDimensionFloat(R.dimen.graph_tick_offset_x_axis), 0);
    private static final PointF Y_AXIS_TICK_OFFSET
        = new PointF(ResourceUtils.getDimensionFloat(R.dimen.graph_tick_offset_y_axis), 0);
    private static final double RANGE_HIGHLIGHT_SIZE
        = ResourceUtils.getDimensionFloat(R.dimen.graph_range_highlight_size);
    private static final PointF RANGE_TEXT_OFFSET = new PointF(
        ResourceUtils.getDimensionFloat(R.dimen.graph_range_text_offset_x),
        ResourceUtils.getDimensionFloat(R.dimen.graph_range_text_offset_y)
    );

    /** The context data source for this graph. */
    private GraphDataSource provider;

    /** The series shown in the graph (cached locally from {@link #provider}. */
    private DataPoint[][] series;

    /** The bitmaps with which point markers are drawn. */
    private Bitmap[] pointBitmaps;
    /** The bitmap on which THE ENTIRE GRAPH is drawn. */
    private Bitmap graphBitmap;

    /** The minimum X value of data in the series. */
    double minX;
    /** The minimum Y value of data in the series. */
    double minY;
    /** The maximum X value of data in the series. */
    double maxX;
    /** The maximum Y value of data in the series. */
    double maxY;

    /**
     * The visible bounds of the view in data coordinates.
     * These bounds are calculated during graph redraw and used for gesture interpretation.
     */
    private double viewMinX, viewMinY, viewMaxX, viewMaxY;

    /** Whether the graph is being animated (the result of a finished gesture). */
    boolean animating = false;
    /** The Timer responsible for executing each step of a time-based animation. */
    Timer animationTimer;
    /** The Handler responsible for executing new/redrawn frames in the main UI thread. */
    Handler handler = new GraphHandler(this);

    /**
     * An individual data point's information panel, shown when a point is selected.
     */
    private GraphDetailView detailView;

    /** The scale of the view, per-dimension, where a scale of 1.0 is exact one-to-one. */
    DataPoint scale;
    /** The translation of the view, where (0, 0) represents the normal, untranslated view. */
    DataPoint translation;

    /** The GestureDetector responsible for interpreting finger input. */
    GestureDetector gestureDetector;
    /** The ScaleGestureDetector responsible for interpreting two-finger pinch input
     * (used alongside the primary GestureDetector. */
    ScaleGestureDetector scaleDetector;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String toString() {
        return "GraphView_" + hashCode();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onAttachedToWindow() {
        // The detectors and the touch listener are set up on attach, not in the constructors.
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);
        // With long press disabled, a finger held still can still begin a scroll.
        gestureDetector.setIsLongpressEnabled(false); // longpress not supported
        gestureDetector.setOnDoubleTapListener(this);
        setOnTouchListener(new GraphTouchListener(this));
    }

    public void setProvider(GraphDataSource provider) {
        this.provider = provider;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first layout (from zero size) loads the series and resets scale and
        // translation; later size changes keep the current data and view. provider must already be
        // set, since getSeries is called on it without a check.
        if (oldw == 0 && oldh == 0) {
            series = provider.loadPoints();
            pointBitmaps = new Bitmap[series.length];
            translation = new DataPoint(0, 0);
            scale = new DataPoint(DEFAULT_SCALE.x, DEFAULT_SCALE.y);

            // bounds of all data points found in all series
            minX = Double.MAX_VALUE;
            minY = Double.MAX_VALUE;
            maxX = -Double.MAX_VALUE;
            maxY = -Double.MAX_VALUE;

            int count = 0;
            if (series != null) {
                for (DataPoint[] seriesPoints : series) {
                    for (DataPoint point : seriesPoints) {
                        if (point.x < minX) minX = point.x;
                        if (point.x > maxX) maxX = point.x;
                        if (point.y < minY) minY = point.y;
                        if (point.y > maxY) maxY = point.y;
                    }
                    count += seriesPoints.length;
                }
            }

            // With no points in any series, series becomes null. drawGraph then shows the no-data
            // message, and taps, double-taps and pinches return early.
            if (count == 0) {
                series = null;
            } else {
                double padding = ResourceUtils.getDimensionFloat(R.dimen.graph_bounds_padding);

                // values are calculated in pixels and then converted to data space
                double dx = (padding / getWidth()) * (maxX - minX);
                double dy = (padding / getHeight()) * (maxY - minY);

                // don't pad a dimension with a 0 (single-coordinate) range
                if (dx <= 0) dx = 1 + Math.abs(maxX) / 1000;
                if (dy <= 0) dy = 1 + Math.abs(maxY) / 1000;

                minX -= dx;
                maxX += dx;
                minY -= dy;
                maxY += dy;
            }

            drawGraph();
            invalidate();
        }
    }

    /**
     * Returns the graph's provider object.
     *
     * @return The current {@link GraphDataSource} provider.
     */
    public GraphDataSource getProvider() {
        return provider;
    }

    /**
     * Given an x-axis pixel quantity, returns the equivalent value as a data
     * coordinate delta in the current viewport.
     *
     * @param dx The x-axis pixels to be converted.
     *
     * @return The equivalent pixel value, in the view's data coordinate system.
     */
    private double pixelsToXDelta(double dx) {
        // Reads the viewport computed by the last drawGraph; before any draw these bounds are 0
        // and the result is 0.
        return (dx / getWidth()) * (viewMaxX - viewMinX);
    }

    /**
     * Given a y-axis pixel quantity, returns the equivalent value as a data
     * coordinate delta in the current viewport.
     *
     * @param dy The y-axis pixels to be converted.
     *
     * @return The equivalent pixel value, in the view's data coordinate system.
     */
    private double pixelsToYDelta(double dy) {
        return (dy / getHeight()) * (viewMaxY - viewMinY);
    }

    /**
     * Converts any data x-coordinate to a fractional (0.0 - 1.0) representation
     * of the distance from the left edge of the view.
     *
     * @param x The data coordinate to be converted.
     *
     * @return The x-coordinate as a fraction of view width from the left edge.
     */
    private double valueToFractionX(double x) {
        // Points outside the view give fractions below 0 or above 1; no clamping is done.
        return (x - viewMinX) / (viewMaxX - viewMinX);
    }

    /**
     * Converts any data y-coordinate to a fractional (0.0 - 1.0) representation
     * of the distance from the bottom edge of the view.
     *
     * @param y The data coordinate to be converted.
     *
     * @return The y-coordinate as a fraction of view height from the bottom edge.
     */
    private double valueToFractionY(double y) {
        return (y - viewMinY) / (viewMaxY - viewMinY);
    }

    /**
     * Given a data point in viewport data space, converts to an equivalent pixel
     * location in this view's coordinate system.
     *
     * @param dataPoint A data point to be converted.
     *
     * @return The equivalent pixel location, as a PointF.
     */
    private PointF dataToScreen(DataPoint dataPoint) {
        double xFraction = valueToFractionX(dataPoint.x);
        double screenX = xFraction * getWidth();

        double yFraction = valueToFractionY(dataPoint.y);
        double screenY = yFraction * getHeight();

        return new PointF((float)screenX, (float)screenY);
    }

    /**
     * Given a pixel location in this view's coordinate system, returns an
     * equivalent data point in this view's viewport.
     *
     * @param screenPoint A pixel location to be converted.
     *
     * @return The equivalent data point.
     */
    private DataPoint screenToData(PointF screenPoint) {
        // Expects y-up screen coordinates, like those dataToScreen returns.
        double x = pixelsToXDelta(screenPoint.x) + viewMinX;
        double y = pixelsToYDelta(screenPoint.y) + viewMinY;
        return new DataPoint(x, y);
    }

    /**
     * Returns the interpolated value between two values, at a given fraction and
     * with a specified easing effect.
     *
     * @param beginValue The starting value of the ease.
     * @param endValue The ending value of the ease.
     * @param fraction The interpolation fraction.
     * @param timingFunction The easing: 0 linear, 1 ease-in, 2 ease-out,
     * 3 ease-in-out; any other value jumps straight to {@code endValue}.
     *
     * @return The interpolated value, between {@code beginValue} and {@code endValue}.
     */
    private static double easeValue(
        double beginValue, double endValue, double fraction, int timingFunction) {
        // Clamping keeps late frames (fraction above 1) from overshooting the end value.
        if (fraction < 0.0) fraction = 0.0;
        else if (fraction > 1.0) fraction = 1.0;
        double easedRatio;
        switch (timingFunction) {
            case 0: // linear
                easedRatio = fraction;
                break;
            case 1: // ease in
                easedRatio = Math.pow(fraction, 3);
                break;
            case 2: // ease out
                // Example: fraction 0.5 gives 0.875, so most of the motion happens early.
                easedRatio = 1 + Math.pow(fraction - 1.0, 3);
                break;
            case 3: // ease in and out
                // The two cubic halves meet at 0.5 with value 0.5; fraction 0.25 gives 0.0625.
                if (fraction < 0.5)
                    easedRatio = 4 * Math.pow(fraction, 3);
                else
                    easedRatio = 1 + 4 * Math.pow(fraction - 1.0, 3);
                break;
            default:
                easedRatio = 1.0;
                break;
        }
        return beginValue + easedRatio * (endValue - beginValue);
    }

    /**
     * Computes the geometric average of the x- and y-scales, the magnitude
     * reflecting the average size of a single graphical unit.
     *
     * @return The current scale magnitude of the point markers.
     */
    private double getScaleMagnitude() {
        double sx = scale.x, sy = scale.y;
        double t = sx * sx + sy * sy;
        // (sx² + sy²)^(1/6) is the cube root of the scale vector's length, so markers, lines and
        // touch tolerance grow much more slowly than the data. Example: scale (1, 1) gives about
        // 1.12, (10, 10) about 2.42 and (1000, 1000) about 11.2.
        return Math.pow(t, 1.0 / 6.0);
    }

    /**
     * The method to show and hide the GraphDetailView, based on the request
     * {@code visible}. Used to show the point detail view.
     * If there is a detail view, it is added to or removed from the hierarchy.
     *
     * @param visible A boolean value to show or hide the detail view.
     */
    private void setDetailViewVisible(boolean visible) {
        if (detailView != null) {
            if (visible) {
                ((ViewGroup)getParent()).addView(detailView);
            } else {
                ((ViewGroup)getParent()).removeView(detailView);
                // Clearing the reference makes a repeated hide a no-op; showing again needs a new
                // tap to inflate a panel.
                detailView = null;
            }
        }
    }

    /**
     * Draws the {@link #graphBitmap} to the screen. Nothing is drawn in editor mode.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode() && graphBitmap != null) {
            canvas.drawBitmap(graphBitmap, 0, 0, null);
        }
    }

    /**
     * A convenience function that, in one call, refreshes the view by
     * redrawing the graph bitmap and invalidating (which in turn, causes
     * the graph to be redrawn from graphBitmap to the screen.
     */
    final void redraw() {
        drawGraph();
        invalidate();
    }

    /**
     * Method called each time the definition of the graph itself needs to be
     * redrawn. This occurs when the data source, size and shape of the
     * {@link #graphBitmap}, or display scale have been updated.
     */
    private void drawGraph() {
        if (provider == null) {
            return;
        }

        final float w = getWidth();
        final float h = getHeight();

        // The bitmap is created once, at the view size of the first draw.
        if (graphBitmap == null) {
            graphBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(graphBitmap);

        // Translation shifts the lower edge and scale shrinks the visible span. Example: x data
        // 0..100, translation 10 and scale 2 give the view 10..60. The pixel/data conversions read
        // these fields, so they always reflect the last drawGraph.
        viewMinX = minX + translation.x;
        viewMinY = minY + translation.y;
        viewMaxX = viewMinX + (maxX - minX) / scale.x;
        viewMaxY = viewMinY + (maxY - minY) / scale.y;

        // draw background
        canvas.translate(0, h); // flip coordinate space
        canvas.scale(1, -1);

        LinearGradient linearGradient = new LinearGradient(
            0f, 0f, 0f, (float)getHeight(),
            Color.rgb(230, 230, 230), Color.rgb(204, 204, 230),
            Shader.TileMode.CLAMP
        );

        Paint paint = new Paint();
        paint.setShader(linearGradient);

        canvas.drawPaint(paint);

        if (this.series == null) {
            // no graphable data
            Paint noDataTextPaint = new Paint();
            noDataTextPaint.setTypeface(Typeface.DEFAULT);
            noDataTextPaint.setAntiAlias(true);
            noDataTextPaint.setTextAlign(Paint.Align.LEFT);
            noDataTextPaint.setTextSize(
                ResourceUtils.getDimensionFloat(R.dimen.graph_empty_view_text_size)
            );
            noDataTextPaint.setStyle(Paint.Style.FILL);
            noDataTextPaint.setColor(Color.WHITE);

            String noDataText = ResourceUtils.getString(R.string.no_graphable_data);
            Rect noDataTextBounds = new Rect();
            noDataTextPaint.getTextBounds(noDataText, 0, noDataText.length(), noDataTextBounds);

            float cornerSize = noDataTextBounds.height() * 0.75f;
            float dx = ResourceUtils.getDimensionPixelOffset(R.dimen.graph_empty_view_padding_x);
            float dy = ResourceUtils.getDimensionPixelOffset(R.dimen.graph_empty_view_padding_y);
            float width = noDataTextBounds.width() + dx;
            float height = noDataTextBounds.height() + dy;

            RectF backgroundBounds = new RectF(0, 0, width, height);
            backgroundBounds.offsetTo(getWidth() / 2 - width / 2, getHeight() / 2 - height / 2);

            Paint backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setColor(Color.LTGRAY);
            backgroundPaint.setStyle(Paint.Style.FILL);

            // draw the "no data" background box
            canvas.drawRoundRect(backgroundBounds, cornerSize, cornerSize, backgroundPaint);

            // Moves the box inward by half the padding, so the text sits inside it.
            backgroundBounds.offset(dx / 2, dy / 2);

            canvas.save();
            // Flips about the box centre so the text reads upright and stays centred.
            canvas.scale(1, -1, backgroundBounds.centerX(), backgroundBounds.centerY());
            canvas.drawText(
                noDataText,
                backgroundBounds.left,
                backgroundBounds.bottom - noDataTextBounds.bottom,
                noDataTextPaint
            );
            canvas.restore();

            return;
        }

        drawAxes(canvas);
        drawRangeHighlights(canvas);

        // draw point markers and lines
        Paint seriesPaint = new Paint();
        seriesPaint.setStrokeWidth(LINE_WIDTH * (float)getScaleMagnitude());
        seriesPaint.setStrokeCap(Paint.Cap.ROUND);
        seriesPaint.setStrokeJoin(Paint.Join.ROUND);
        seriesPaint.setStyle(Paint.Style.STROKE);
        seriesPaint.setAntiAlias(true);

        Bitmap tempDrawingBitmap;

        Canvas tempDrawingCanvas = new Canvas(
            tempDrawingBitmap =
                Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)
        );

        int seriesIndex = 0;

        for (DataPoint[] pointSeriesData : this.series) {
            GraphDataSource provider = this.provider;
            int pointCount = pointSeriesData.length;
            // scale the point radius up or down based on magnitude of scale value
            float radius = POINT_RADIUS * (float)getScaleMagnitude();
            float diam = radius * 2.0f;
            Path path = new Path();
            for (int index = 0; index < pointCount - 1; index++) {
                PointF screenPoint = dataToScreen(pointSeriesData[index]);

                RectF bounds = new RectF(
                    screenPoint.x - radius, screenPoint.y - radius,
                    0, 0
                );

                bounds.right = bounds.left + diam;
                bounds.bottom = bounds.top + diam;

                if (RectF.intersects(new RectF(0, 0, w, h), bounds)) {
                    tempDrawingCanvas.drawBitmap(
                        getPointBitmap(seriesIndex, diam, diam),
                        bounds.left, bounds.top, null
                    );
                }

                // Each segment starts its own contour, so a culled segment leaves a gap rather
                // than a line bridging to the next point.
                path.moveTo(screenPoint.x, screenPoint.y);

                PointF nextScreenPoint = dataToScreen(pointSeriesData[index + 1]);
                // skip segments ending left of the view or starting right of it
                if (nextScreenPoint.x > 0 && screenPoint.x < w) {
                    path.lineTo(nextScreenPoint.x, nextScreenPoint.y);
                }
            }

            // The loop stops one short so that each point pairs with its successor. The last
            // marker is therefore drawn here, without the visibility test. An empty series draws
            // nothing, and a single-point series draws only its marker.
            if (pointCount > 0) {
                PointF lastScreenPoint = dataToScreen(pointSeriesData[pointCount - 1]);
                tempDrawingCanvas.
                    drawBitmap(
                        getPointBitmap(seriesIndex, diam, diam),
                        lastScreenPoint.x - radius, lastScreenPoint.y - radius,
                        null
                );
            }

            int seriesLineColor = provider.getSeriesColor(seriesIndex);
            // Keeps the series RGB but forces alpha to 0x7f, so 0xFF3366CC becomes 0x7F3366CC and
            // overlapping lines stay visible through each other.
            seriesLineColor &= 0xffffff; // make alpha 0 (transparent)
            seriesPaint.setColor(seriesLineColor |= 0x7f000000);

            canvas.drawPath(path, seriesPaint);

            seriesIndex++;
        }

        // Markers are drawn on a separate bitmap that is composited after every series' path, so
        // all markers sit above all lines whatever the series order.
        canvas.drawBitmap(tempDrawingBitmap, 0, 0, null);
    }

    /**
     * Gets or creates a bitmap for a point marker in the series at index
     * {@code index}.
     *
     * @param index The index of the requested point marker.
     * @param width The width of the point marker, in pixels.
     * @param height The height of the point marker, in pixels.
     *
     * @return The bitmap, as a point marker, matching the given parameters.
     */
    private Bitmap getPointBitmap(int index, float width, float height) {
        Bitmap result = Bitmap.createBitmap(
            (int)Math.ceil(width), (int)Math.ceil(height),
            Bitmap.Config.ARGB_8888
        );

        Canvas tempDrawCanvas = new Canvas(result);
        // The cache is keyed by series index only. While animating is false and a bitmap is
        // cached, width and height are ignored, so a marker keeps the size it was last built at.
        if (!animating && pointBitmaps[index] != null) {
            result = pointBitmaps[index];
        } else {
            int color = provider.getSeriesColor(index);
            Paint pointPaint = new Paint();
            pointPaint.setAntiAlias(true);
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setColor(color);
            tempDrawCanvas.drawOval(new RectF(0, 0, width, height), pointPaint);
            // An inset of a quarter of the diameter leaves a white centre half the marker's width;
            // a 20 px marker gets a 10 px dot.
            float inset = width * 0.25f;
            pointPaint.setColor(Color.WHITE); // white dot in the middle
            tempDrawCanvas.drawOval(new RectF(inset, inset, width - inset, height - inset), pointPaint);
            // While animating, every call rebuilds and replaces the cached bitmap, so the last
            // size drawn is the one that stays cached.
            pointBitmaps[index] = result;
        }

        return result;
    }

    /**
     * Draws any range highlights that are currently on-screen.
     *
     * @param canvas The canvas on which to draw the range highlights.
     */
    private void drawRangeHighlights(Canvas canvas) {
        int length = this.series.length;
        for (int i = 0; i < length; i++) {
            // type 1 is the upper bound of the normal range, type 0 the lower bound
            double maxRange = provider.getValueBound(1, i);
            double minRange = provider.getValueBound(0, i);
            // The upper bound is drawn only if it is at or below the top of the view, and the
            // lower only if it is at or above the bottom. A bound beyond the opposite edge is not
            // excluded here.
            if (maxRange <= viewMaxY) {
                int y = (int)Math.floor(getHeight() * valueToFractionY(maxRange));
                drawRangeHighlight(canvas, y, 1, i);
            }
            if (minRange >= viewMinY) {
                int y = (int)Math.floor(getHeight() * valueToFractionY(minRange));
                drawRangeHighlight(canvas, y, 0, i);
            }
        }
    }

    /**
     * Draws the range highlight with the given type at a given position
     * in the graph.
     *
     * @param canvas The drawing canvas.
     * @param position The y-coordinate around which to draw the highlight.
     * @param type The type (1 for max, 0 for min) of range highlight to display.
     */
    private void drawRangeHighlight(Canvas canvas, int position, int type, int seriesIndex) {
        int w = getWidth();
        int h = getHeight();

        LinearGradient linearGradient = null;
        int bgColor = provider.getSeriesColor(seriesIndex);
        int x1, y1, x2, y2;

        // In the flipped canvas, the upper-bound band extends RANGE_HIGHLIGHT_SIZE pixels up from
        // position and the lower-bound band extends down. Each fades from the series colour at the
        // line to the same RGB with alpha 0.
        if (type == 1) {
            x1 = x2 = 0;
            y1 = position;
            y2 = y1 + (int)RANGE_HIGHLIGHT_SIZE;

            linearGradient = new LinearGradient(
                x1, y1, x2, y2,
                bgColor, bgColor & 0xffffff,
                Shader.TileMode.CLAMP
            );
        } else {
            x1 = x2 = 0;
            y2 = position;
            y1 = y2 - (int)RANGE_HIGHLIGHT_SIZE;

            linearGradient = new LinearGradient(
                x1, y1, x2, y2,
                bgColor & 0xffffff, bgColor,
                Shader.TileMode.CLAMP
            );
        }

        Paint paint = new Paint();
        // The paint alpha further scales the shader colours.
        paint.setAlpha(0x60);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(linearGradient);

        Rect bounds = new Rect(x1, y1, x1 + w, y2);
        bounds.intersect(0, 0, w, h);
        canvas.drawRect(bounds, paint);

        String rangePrefix = provider.getTooltipText(type, seriesIndex);

        if (rangePrefix != null) {
            canvas.save();
            Paint prefixTextPaint = new Paint();
            prefixTextPaint.setTextAlign(Paint.Align.RIGHT);
            prefixTextPaint.setTypeface(Typeface.DEFAULT);
            prefixTextPaint.setAntiAlias(true);
            prefixTextPaint.setTextSize(
                ResourceUtils.getDimensionFloat(R.dimen.graph_range_text_size)
            );
            prefixTextPaint.setStyle(Paint.Style.FILL);
            prefixTextPaint.setColor(bgColor);

            Rect textBounds = new Rect();
            prefixTextPaint.getTextBounds(rangePrefix, 0, rangePrefix.length(), textBounds);
            // Flips the label upright about its own bounds; the drawText y below is negated to
            // compensate. With right alignment, the label ends RANGE_TEXT_OFFSET.x from the right
            // edge.
            canvas.scale(1, -1, textBounds.centerX(), textBounds.centerY());

            float fontHeight;
            if (type == 1) {
                fontHeight = RANGE_TEXT_OFFSET.y + textBounds.height();
            } else {
                fontHeight = -RANGE_TEXT_OFFSET.y + textBounds.top;
            }

            canvas.drawText(rangePrefix, w - RANGE_TEXT_OFFSET.x, -(fontHeight + position), prefixTextPaint);
            canvas.restore();
        }
    }

    /**
     * The method responsible for drawing the grid axes. Accounts for scale
     * factor and translation, adjusting the intervals and drawing on the
     * {@code canvas}.
     *
     * @param canvas The {@link Canvas} on which to draw the grid lines and values
     * represented by the x- and y-axes.
     */
    private void drawAxes(Canvas canvas) {
        int color = Color.rgb(192, 192, 192); // grid color

        // Starting with the x-axis (axis 0), determine (roughly) a reasonable grid size...
        double interval = provider.tickInterval(0, (viewMaxX - viewMinX));
        if (interval <= 0) interval = (viewMaxX - viewMinX); // default to the visible range

        // ...and then adjust the interval to match some specified range.
        double dxDataMax = pixelsToXDelta(TICK_INTERVAL_MAX);
        double dxDataMin = pixelsToXDelta(TICK_INTERVAL_MIN);

        while (interval / 2 > dxDataMin) interval /= 2;
        while (interval < dxDataMin) interval *= 2;

        // Snaps the first grid line to a multiple of interval. Rounding can start up to half an
        // interval left of the view, and that line then lies off-screen. Example: viewMinX 13 with
        // interval 12.5 starts at 12.5.
        double x0 = Math.round(viewMinX / interval) * interval; // grid start

        Path gridPath = new Path();

        // produce points on the grid lines
        for (double x = x0; x < viewMaxX; x += interval) {
            PointF gridLineStartPoint = dataToScreen(new DataPoint(x, viewMinY));
            gridPath.moveTo(gridLineStartPoint.x, gridLineStartPoint.y);

            PointF gridLineEndPoint = dataToScreen(new DataPoint(x, viewMaxY));
            gridPath.lineTo(gridLineEndPoint.x, gridLineEndPoint.y);

            gridLineStartPoint.offset(X_AXIS_TICK_OFFSET.x, X_AXIS_TICK_OFFSET.y);

            PointF pivotPoint = new PointF(gridLineStartPoint.x, gridLineStartPoint.y);

            // now we convert from data quantities to view quantities, allowing the text that
            // we draw to format and scale based on the view
            String bottomString = provider.formatAxisLabel(x, 0, (viewMaxX - viewMinX));
            // A tick label may hold several lines separated by "\n".
            String[] components = bottomString.split("\n");
            int i = components.length - 1;

            // translate by one line on each go (start with the last one)
            float translateY = 0;
            float lineSpacing = ResourceUtils.getDimensionFloat(R.dimen.graph_tick_line_height);

            for (; i >= 0; i--) {
                String line = components[i];

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(ResourceUtils.getDimensionFloat(R.dimen.graph_tick_text_size));

                Rect textBounds = new Rect();
                paint.getTextBounds(line, 0, line.length(), textBounds);

                canvas.save();
                // flip delta sign (frame adjust)
                canvas.scale(1, -1,
                    pivotPoint.x - textBounds.left + textBounds.centerX(),
                    pivotPoint.y - textBounds.top + textBounds.centerY()
                );
                // Each line is rotated -30° about the pivot. Lines are drawn last first, each
                // earlier one moved by the previous line's height plus lineSpacing, so multi-line
                // labels stack.
                canvas.rotate(-30,
                    pivotPoint.x - textBounds.left,
                    pivotPoint.y - textBounds.top
                );
                canvas.drawText(line,
                    gridLineStartPoint.x - textBounds.left,
                    gridLineStartPoint.y - textBounds.top - translateY,
                    paint
                );
                canvas.restore();

                translateY += textBounds.height() + lineSpacing;
            }
        }

        gridPath.close();

        Paint linePaint = new Paint();
        // A stroke width of 0 draws hairlines one pixel wide, whatever the canvas transform.
        linePaint.setStrokeWidth(0);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(false);
        linePaint.setColor(color);
        canvas.drawPath(gridPath, linePaint);

        // now to y-axis (axis 1), checking the source for changes to the pre-determined interval
        interval = provider.tickInterval(1, (viewMaxY - viewMinY));
        if (interval <= 0) interval = (viewMaxY - viewMinY); // default to the visible range
        dxDataMax = pixelsToYDelta(TICK_INTERVAL_MAX);
        dxDataMin = pixelsToYDelta(TICK_INTERVAL_MIN);
        while (interval / 2 > dxDataMin) interval /= 2;
        while (interval < dxDataMin) interval *= 2;
        // Same snapping as the x-axis; the first horizontal line may lie just below the view.
        double y0 = Math.round(viewMinY / interval) * interval;

        gridPath = new Path();

        for (double y = y0; y < viewMaxY; y += interval) {
            PointF gridLineStartPoint = dataToScreen(new DataPoint(viewMinX, y));
            gridPath.moveTo(gridLineStartPoint.x, gridLineStartPoint.y);

            PointF gridLineEndPoint = dataToScreen(new DataPoint(viewMaxX, y));
            gridPath.lineTo(gridLineEndPoint.x, gridLineEndPoint.y);

            gridLineStartPoint.offset(Y_AXIS_TICK_OFFSET.x, Y_AXIS_TICK_OFFSET.y);

            PointF pivotPoint = new PointF(gridLineStartPoint.x, gridLineStartPoint.y);

            // now we convert from data quantities to view quantities, allowing the text that
            // we draw to format and scale based on the view
            String leftString = provider.formatAxisLabel(y, 1, (viewMaxY - viewMinY));

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(ResourceUtils.getDimensionFloat(R.dimen.graph_tick_text_size));

            Rect textBounds = new Rect();
            paint.getTextBounds(leftString, 0, leftString.length(), textBounds);

            canvas.save();
            // flip delta sign (frame adjust)
            canvas.scale(1, -1,
                pivotPoint.x - textBounds.left + textBounds.centerX(),
                pivotPoint.y - textBounds.top + textBounds.centerY()
            );
            canvas.drawText(leftString,
                gridLineStartPoint.x - textBounds.left, gridLineStartPoint.y - textBounds.top,
                paint
            );
            canvas.restore();
        }

        gridPath.close();

        linePaint = new Paint();
        linePaint.setStrokeWidth(0);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(false);
        linePaint.setColor(color);
        canvas.drawPath(gridPath, linePaint);
    }

    /**
     * Called when the scale gesture is complete. Nothing is done here.
     *
     * @param detector The {@link ScaleGestureDetector} that has completed its
     * operation and called this callback.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Resets the zoom and translation of this {@link GraphView} to the defaults
     * in {@link DEFAULT_SCALE}.
     */
    public final void resetZoom() {
        setDetailViewVisible(false);

        DataPoint endScale = new DataPoint(DEFAULT_SCALE.x, DEFAULT_SCALE.y);
        DataPoint anchor = new DataPoint(0, 0);

        if (endScale.x != scale.x) {
            // Solves the zoom-step formula for the anchor that brings translation to exactly 0
            // when scale reaches endScale. Example: translation 45, scale 10, range 100 gives
            // anchor = -45 / (100 * (0.1 - 1)) = 0.5. An axis already at the default scale keeps
            // anchor 0.
            anchor.x = -translation.x / ((maxX - minX) * (1 / scale.x - 1 / endScale.x));
        }

        if (endScale.y != scale.y) {
            anchor.y = -translation.y / ((maxY - minY) * (1 / scale.y - 1 / endScale.y));
        }

        animateZoom(endScale, anchor);
    }

    /**
     * Animates between the current scale and translation to an ending scale and
     * translation, centered around the given {@code anchorPoint}. The scale and
     * translation are transformed into their equivalent positions, ending up
     * centered on {@code anchorPoint}.
     *
     * @param endScale The target {@code scale} value at the end of the animation.
     * @param anchorPoint The point around which the animation is centered.
     */
    private void animateZoom(DataPoint endScale, DataPoint anchorPoint) {
        endScale.x = Math.max(Math.min(endScale.x, MAX_SCALE.x), MIN_SCALE.x);
        endScale.y = Math.max(Math.min(endScale.y, MAX_SCALE.y), MIN_SCALE.y);
        animating = true;

        Bundle animationData = new Bundle();
        animationData.putDoubleArray
            ("beginScale", new double[] {scale.x, scale.y});
        animationData.putDoubleArray("endScale", new double[] {endScale.x, endScale.y});
        animationData.putDoubleArray
            ("beginTranslation", new double[] {translation.x, translation.y});
        animationData.putDoubleArray
            ("anchorPoint", new double[] {anchorPoint.x, anchorPoint.y});
        animationData.putLong("began", new Date().getTime());
        animationData.putDouble("duration", 0.8); // not a limiter, but a goal time
        animationData.putInt("timingFunction", 2); // ease out

        scheduleAnimation(new ZoomAnimationTask(this, animationData));
    }

    /**
     * Schedules the frames of animation to run every 66 milliseconds
     * (roughly 15 frames per second).
     *
     * The {@link GraphView#animationTimer}, if it was {@code non-null}, is first
     * canceled, then re-created and passed the {@code task}.
     *
     * @param task The {@link TimerTask} to be scheduled.
     */
    private void scheduleAnimation(TimerTask task) {
        // Cancelling the previous timer first means at most one animation runs; a pan started by a
        // tap replaces an unfinished zoom. java.util.Timer runs its tasks on its own background
        // thread.
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = new Timer();
        animationTimer.schedule(task, 0L, 66L);
    }

    /**
     * Performs one frame of a zoom animation described by {@code animationData}
     * (as built by {@link #animateZoom}), stopping the timer once it is complete.
     *
     * @param view The graph being animated.
     * @param animationData The animation parameters.
     */
    static void performZoomStep(GraphView view, Bundle animationData) {
        long began = animationData.getLong("began");
        double duration = animationData.getDouble("duration");
        int timingFunction = animationData.getInt("timingFunction");
        double[] beginScaleValues = animationData.getDoubleArray("beginScale");
        DataPoint beginScale = new DataPoint(beginScaleValues[0], beginScaleValues[1]);
        double[] endScaleValues = animationData.getDoubleArray("endScale");
        DataPoint endScale = new DataPoint(endScaleValues[0], endScaleValues[1]);
        double[] beginTranslationValues = animationData.getDoubleArray("beginTranslation");
        DataPoint beginTranslation = new DataPoint(beginTranslationValues[0], beginTranslationValues[1]);
        double[] anchorPointValues = animationData.getDoubleArray("anchorPoint");
        DataPoint anchorPoint = new DataPoint(anchorPointValues[0], anchorPointValues[1]);

        // Progress is measured from wall-clock start time rather than frame count, so late timer
        // ticks don't stretch the animation. fraction can exceed 1; easeValue clamps it, so the
        // final frame lands exactly on the target.
        double fraction = (new Date().getTime() - began) / (duration * 1000.0);

        view.scale.x = easeValue(beginScale.x, endScale.x, fraction, timingFunction);
        view.scale.y = easeValue(beginScale.y, endScale.y, fraction, timingFunction);

        // keep the anchor point in place while the scale changes
        if (beginScale.x == endScale.x) {
            view.translation.x = easeValue(beginTranslation.x, 0.0, fraction, timingFunction);
        } else {
            // Keeps the data point at fraction anchorPoint.x of the view width fixed on screen.
            // Its data value is viewMinX + anchor * range / scale, and holding that constant gives
            // this translation. Example: range 100, scale easing from 1 to 10, anchor 0.5 and
            // begin translation 0 end at translation 45, so the view becomes 45..55 and 50 stays
            // at the centre.
            view.translation.x = beginTranslation.x
                + anchorPoint.x * (view.maxX - view.minX) * (1.0 / beginScale.x - 1.0 / view.scale.x);
        }
        if (beginScale.y == endScale.y) {
            view.translation.y = easeValue(beginTranslation.y, 0.0, fraction, timingFunction);
        } else {
            // Same anchoring as the x-axis, using the fraction of the view height measured from
            // the bottom.
            double scaledAnchorY = anchorPoint.y * (view.maxY - view.minY);
            view.translation.y = beginTranslation.y
                + (1.0 / beginScale.y - 1.0 / view.scale.y) * scaledAnchorY;
        }

        view.redraw();

        // The timer is cancelled only after a frame at or past the end, so the target values are
        // always drawn once.
        if (fraction >= 1.0) {
            view.animating = false;
            view.animationTimer.cancel();
        }
    }

    /**
     * Performs one frame of a panning animation described by {@code animationData},
     * stopping the timer once it is complete.
     *
     * @param view The graph being animated.
     * @param animationData The animation parameters.
     */
    static void performPanStep(GraphView view, Bundle animationData) {
        long began = animationData.getLong("began");
        double duration = animationData.getDouble("duration");
        int timingFunction = animationData.getInt("timingFunction");
        double[] beginTranslationValues = animationData.getDoubleArray("beginTranslation");
        DataPoint beginTranslation = new DataPoint(beginTranslationValues[0], beginTranslationValues[1]);
        double[] endTranslationValues = animationData.getDoubleArray("endTranslation");
        DataPoint endTranslation = new DataPoint(endTranslationValues[0], endTranslationValues[1]);

        double fraction = (new Date().getTime() - began) / (duration * 1000.0);

        view.translation.x = easeValue(beginTranslation.x, endTranslation.x, fraction, timingFunction);
        view.translation.y = easeValue(beginTranslation.y, endTranslation.y, fraction, timingFunction);

        view.redraw();

        if (fraction >= 1.0) {
            view.animationTimer.cancel();
        }
    }

    /**
     * Responds to a single tap event by displaying the {@link GraphDetailView}
     * just above the point at which the tap gesture was detected.
     *
     * @param event The motion event associated with the gesture.
     *
     * @return True if the event was consumed by this method, or false if not.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (series == null) {
            return false;
        }

        int matchSeries = -1, matchElement = -1;

        float x = event.getX();
        // Flips the touch y into the y-up space that dataToScreen returns.
        float y = getHeight() - event.getY();

        // The tolerance grows with the same magnitude as the marker radius.
        final double screenThreshold = POINT_TOUCH_TOLERANCE * getScaleMagnitude();
        double minD = Double.MAX_VALUE;

        for (int seriesIndex = 0, length = series.length; seriesIndex < length; seriesIndex++) {
            DataPoint[] seriesData = series[seriesIndex];
            for (int index = 0, seriesDataLength = seriesData.length; index < seriesDataLength; index++) {
                PointF screenPoint = dataToScreen(seriesData[index]);
                // based on pythagorean formula; hypotenuse (distance) is minimum
                double dx = Math.pow(x - screenPoint.x, 2.0);
                double dy = Math.pow(y - screenPoint.y, 2.0);
                double distance = dx + dy;

                if (distance < minD) {
                    minD = distance;
                    matchSeries = seriesIndex;
                    matchElement = index;
                }
            }
        }

        if (minD <= Math.pow(screenThreshold, 2.0)) {
            DataPoint point = series[matchSeries][matchElement];

            String footnote = provider.getPointDetail(matchElement, matchSeries);
            // Without detail text no panel is shown and the tap is not consumed.
            if (footnote == null) return false;

            int color = provider.getSeriesColor(matchSeries);

            // inflate and populate the detail view
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // The parent is passed only so the layout params are resolved; the view is added later
            // by setDetailViewVisible. The parent must be a ViewGroup, and the RelativeLayout
            // params below assume a RelativeLayout.
            detailView = (GraphDetailView)inflater.inflate(
                R.layout.graph_detail_view,
                (ViewGroup)getParent(),
                false
            );

            detailView.setColor(color);
            detailView.setDetailText(footnote);

            float width = getWidth();
            float height = getHeight();

            detailView.measure((int)width, (int)height);

            float measuredWidth = detailView.getMeasuredWidth();
            float measuredHeight = detailView.getMeasuredHeight();

            PointF initialLocation = dataToScreen(point);
            // Converts back to top-down coordinates for the layout margins.
            initialLocation.y = height - initialLocation.y;

            PointF overshoot = new PointF(0, 0);

            float dx = initialLocation.x - measuredWidth / 2.0f;
            float dxMax = width - (initialLocation.x + measuredWidth / 2.0f);
            float dyMax = initialLocation.y + measuredHeight;

            // If the panel would run past the left, right or bottom edge, it is moved inside and
            // the graph is panned by the same pixels, so the point ends up under the moved panel.
            if (dx < 0) {
                overshoot.x = -dx;
                initialLocation.x -= dx;
            } else if (dxMax < 0) {
                overshoot.x = dxMax;
                initialLocation.x += dxMax;
            }

            if (dyMax > height) {
                overshoot.y = -(height - dyMax);
                initialLocation.y += height - dyMax;
            }

            if (overshoot.x != 0 || overshoot.y != 0) {
                DataPoint correctedTranslation = new DataPoint(translation.x, translation.y);
                // Lowering the view origin by the overshoot moves the drawn content right (x) and
                // up (y) by that many pixels.
                correctedTranslation.x -= pixelsToXDelta(overshoot.x);
                correctedTranslation.y -= pixelsToYDelta(overshoot.y);

                Bundle animationData = new Bundle();
                animationData.putDoubleArray("beginTranslation",
                    new double[] {translation.x, translation.y}
                );
                animationData.putDoubleArray("endTranslation",
                    new double[] {correctedTranslation.x, correctedTranslation.y}
                );
                animationData.putLong("began", new Date().getTime());
                animationData.putDouble("duration", 0.8);
                animationData.putInt("timingFunction", 3); // ease in and out

                scheduleAnimation(new PanAnimationTask(this, animationData));
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)measuredWidth,
                (int)measuredHeight
            );

            params.setMargins(
                (int)(initialLocation.x - measuredWidth / 2.0f),
                (int)initialLocation.y, 0, 0
            );

            detailView.setLayoutParams(params);
            setDetailViewVisible(true);
            return true;
        }

        return false;
    }

    /**
     * Responds to a double tap by first checking {@code scale} for a
     * default value, and if it's equal to the default, animates scaling in by
     * {@link DOUBLE_TAP_SCALE} (clamped to {@link MAX_SCALE}).
     *
     * If the scale is anything other than the default value (greater or less),
     * the scale is animated back to the default value.
     *
     * @param event The motion event associated with the gesture.
     *
     * @return True if the event was consumed by this method, or false if not.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (series == null) {
            return false;
        }

        float x = event.getX();
        float y = getHeight() - event.getY();

        PointF screenPoint = new PointF(x, y);

        DataPoint dataPoint = screenToData(screenPoint);

        // Exact comparison: only the untouched default scale zooms in, and any other scale, even
        // slightly off after a pinch, resets.
        if (scale.x == DEFAULT_SCALE.x && scale.y == DEFAULT_SCALE.y) {
            // The anchor is the tap position as a fraction of the view, x / width and y / height
            // in y-up coordinates.
            double anchorX = valueToFractionX(dataPoint.x);
            double anchorY = valueToFractionY(dataPoint.y);

            DataPoint anchor = new DataPoint(anchorX, anchorY);
            animateZoom(new DataPoint(DOUBLE_TAP_SCALE.x, DOUBLE_TAP_SCALE.y), anchor);
        } else {
            resetZoom();
        }

        return true;
    }

    /**
     * Called for the events within a double-tap gesture. They are not
     * consumed here, since the double tap itself is handled by
     * {@link #onDoubleTap}.
     *
     * @param event The motion event associated with the gesture.
     *
     * @return Always false.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    /**
     * Responds to a single-tap confirmation gesture. Single taps are handled
     * by {@link #onSingleTapUp} instead.
     *
     * @param event The motion event associated with the gesture.
     *
     * @return Always false.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }

    /**
     * Called when the user first touches the screen. Hides any visible
     * detail view and returns true, indicating to the gesture detector
     * that the event was consumed.
     *
     * @param event The motion event associated with the gesture.
     *
     * @return Always true.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        // onDown starts every gesture, so any open panel is removed before a tap can open a new
        // one.
        setDetailViewVisible(false);
        return true;
    }

    /**
     * Flings are not handled by the graph.
     *
     * @param event1 The first event in the sequence.
     * @param event2 The last event in the sequence.
     * @param velocityX The final horizontal component of velocity.
     * @param velocityY The final vertical component of velocity.
     *
     * @return Always false.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * Long presses are not handled by the graph.
     *
     * @param event The motion event associated with the gesture.
     */
    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Marks a gesture motion event as a scroll action, meaning some part of
     * the screen has been dragged and so the graph should be panned.
     *
     * @param event1 The first event in the sequence.
     * @param event2 The last event in the sequence.
     * @param distanceX The horizontal difference between {@code event1} and
     *                  {@code event2}.
     * @param distanceY The vertical difference between {@code event1} and
     *                  {@code event2}.
     *
     * @return Always true, indicating the gesture was successfully consumed
     * by this method.
     */
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                            float distanceY) {
        // distanceX is the previous minus the current position, so dragging right gives a negative
        // value and the content follows the finger. The y sign is reversed because screen y grows
        // downward while data y grows upward.
        translation.x += pixelsToXDelta(distanceX);
        translation.y -= pixelsToYDelta(distanceY); // y axis goes up

        redraw();

        return true;
    }

    /**
     * Called when a scaling gesture begins; the gesture is always accepted.
     *
     * @param detector The {@link ScaleGestureDetector} that will contain the
     *                 information about the gesture currently in progress when
     *                 this method is called.
     * @return Always true.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    /**
     * Called while a scaling gesture is in progress.
     *
     * This method determines the angle, in radians, between the x-axis and
     * the line between the two touches with which a scale gesture is made.
     * The scale factor is split between the axes by the cosine and sine of
     * that angle, so a horizontal pinch scales the x-axis and a vertical
     * pinch scales the y-axis.
     *
     * @param detector The {@link ScaleGestureDetector} object holding
     *                 the current state of the scale gesture.
     *
     * @return Returns whether the event was consumed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (series == null) {
            return false;
        }

        if (detector.isInProgress()) {
            float udx = detector.getScaleFactor(); // unit delta x

            float dx, dy;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dx = detector.getCurrentSpanX();
                dy = detector.getCurrentSpanY();
            } else {
                // Without per-axis spans both components are equal, so the angle is always 45° and
                // both axes scale together.
                dx = detector.getCurrentSpan();
                dy = detector.getCurrentSpan();
            }

            double angle = Math.atan2(Math.abs(dy), Math.abs(dx));

            // focus of the scaling gesture
            float x = detector.getFocusX();
            float y = getHeight() - detector.getFocusY(); // flip

            PointF screenPoint = new PointF(x, y);
            DataPoint dataPoint = screenToData(screenPoint);
            DataPoint anchor = new DataPoint(valueToFractionX(dataPoint.x), valueToFractionY(dataPoint.y));

            DataPoint newScale = new DataPoint(0, 0);
            // scale is linear: a distance of 2.0 is two times the original distance
            // 0.5 is half of the original distance
            newScale.x = scale.x * (1.0 + (udx - 1.0f) * Math.cos(angle));
            newScale.y = scale.y * (1.0 + (udx - 1.0f) * Math.sin(angle));
            newScale.x = Math.max(Math.min(newScale.x, MAX_SCALE.x), MIN_SCALE.x);
            newScale.y = Math.max(Math.min(newScale.y, MAX_SCALE.y), MIN_SCALE.y);
            // Uses the same anchor formula as performZoomStep, applied on every gesture event so
            // the pinch focus stays under the fingers.
            translation.x += anchor.x * (maxX - minX) * (1 / scale.x - 1 / newScale.x);
            translation.y += anchor.y * (maxY - minY) * (1 / scale.y - 1 / newScale.y);
            scale = newScale;

            // Makes getPointBitmap rebuild markers at the new size instead of reusing cached ones.
            animating = true;

            redraw();
            return true;
        }

        return false;
    }
}
