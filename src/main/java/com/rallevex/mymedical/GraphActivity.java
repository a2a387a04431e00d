package com.rallevex.mymedical;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuInflater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows one record's test results as a graph with a legend. It is also the graph's data source,
 * supplying points, axis ticks, labels, range bounds and point details.
 */
public class GraphActivity extends PasswordLockActivity implements GraphDataSource
{
	private GraphView graphView;
	private GraphLegendView legendView;

	private long recordId;
	private TestIdentity identity;

	private File imageFile;

	private Cursor cursor;

	private DataPoint[][] points;
	private int[][] pointIndexes;

	@Override
	public final boolean isLockedNow()
	{
		// Locked only when the base lock is in force and the privacy preference for tests is set.
		// ItemsActivity reads the same key, and a missing preference counts as false.
		boolean isLocked = super.isLockedNow();
		if (isLocked)
		{
			isLocked = ItemsActivity.isPrivacyEnabled(this, RecordSource.TESTS);
		}
		return isLocked;
	}

	@Override
	public final void openAuthentication() 
	{
		// When authentication is needed, this screen closes instead of prompting.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph_activity);
		
		graphView = (GraphView) findViewById(R.id.graph_view);
		graphView.setProvider(this);
		legendView = (GraphLegendView)findViewById(R.id.graph_legend_view);

		// First launch reads the intent extras. Recreation reads the keys written in
		// onSaveInstanceState, so those two key pairs must stay in step.
		if (savedInstanceState == null)
		{
			recordId = getIntent().getLongExtra("com.rallevex.mymedical.intent_record_id", 0L);
			identity = getIntent().getParcelableExtra("testIdentity");
		}
		else
		{
			recordId = savedInstanceState.getLong("recordID");
			identity = savedInstanceState.getParcelable("identity");
		}
		// getExternalCacheDir returns null when external storage is unavailable. imageFile then
		// stays null and sharing shows the file error toast.
		imageFile = getExternalCacheDir();
		if (imageFile != null) 
		{
			imageFile = new File(imageFile, "graphImage.jpg");
		}

		// Both the legend and the title need identity, so it must arrive through the intent or the
		// saved state.
		populateLegend();

		String title = identity.getName();
		getSupportActionBar().setTitle(title);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("recordID", recordId);
		outState.putParcelable("identity", identity);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.graph_menu, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean wasHandled = false;

		if (item.getItemId() == android.R.id.home)
		{
			finish();
			wasHandled = true;
		}
		else if (item.getItemId() == R.id.menu_item_fit_graph) 
		{
			graphView.resetZoom();
			wasHandled = true;
		}
		else if (item.getItemId() == R.id.menu_item_share)
		{
			try
			{
				// Get the widget hierarchy view to drawn.
				ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
				// Captures the whole activity layout rather than only the graph view.
				View view = root.getChildAt(0);

				// Render the view to a bitmap.
				Bitmap bmRender = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmRender);
				view.draw(canvas);
				if (bmRender == null) throw new FileNotFoundException();
				// A missing cache directory becomes FileNotFoundException so it takes the same
				// toast path as a failed write.
				if (imageFile == null) throw new FileNotFoundException();
				// Save the bitmap to a file.
				imageFile.delete();
				OutputStream stream = null;
				try
				{
					stream = new BufferedOutputStream(new FileOutputStream(imageFile));
					// A false return from compress is turned into IOException so the user sees the
					// same toast.
					boolean success = bmRender.compress(Bitmap.CompressFormat.JPEG, 85, stream);
					if (success == false) throw new IOException();
				}
				finally
				{
					if (stream != null)
					{
						try
						{
							stream.close();
						}
						catch (IOException e)
						{
							// Ignore the exception, nothing can be done
						}
					}
				}

				// Send sharing intent;
				String fileName = identity.getName() + ".jpg";
				Uri imageLocation = Uri.fromFile(imageFile);
				shareFile(imageLocation, fileName, null, null);
			}
			catch (IOException e)
			{
				ToastHelper.showToast(R.string.file_uncreatable_message);
			}
			// Counted as handled even when saving failed.
			wasHandled = true;
		}
		else
		{
			wasHandled = super.onOptionsItemSelected(item);
		}

		return wasHandled;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The cursor stays open for the activity's lifetime because getPointDetail reads from it.
		closeCursor();
	}

	private void closeCursor()
	{
		// The guard allows calls before any query and repeated calls.
		if (cursor != null && cursor.isClosed() == false)
		{
			cursor.close();
		}
	}

	/**
	 * One legend entry per field. Entries use getSeriesColor so they match the graph lines.
	 */
	private void populateLegend()
	{
		// Populate UI.
		int entryCount = identity.getFieldCount();
		for (int i = 0; i < entryCount; i++)
		{
			String entryName = identity.getFieldName(i);
			int entryColor = getSeriesColor(i);
			legendView.addEntry(entryName, entryColor);
		}
	}

	/**
	 * Built once and cached. points[field] holds only rows whose value parses, and
	 * pointIndexes[field][k] is the cursor row of point k.
	 */
	@Override
	public final DataPoint[][] loadPoints()
	{
		// Get the points for the current value.
		if (points == null)
		{
			// A previous cursor is closed before it is replaced.
			closeCursor();
			cursor = LocalStoreDatabase.getInstance().queryTestsForRecord(recordId, identity.getIdentifier(), true);
			int dateColumn = cursor.getColumnIndex("testDate");

			// Allocate the UI point array.
			int fieldCount = identity.getFieldCount();
			int testCount = cursor.getCount();
			points = new DataPoint[fieldCount][];
			pointIndexes = new int[fieldCount][];

			// Cache column name indexes for performance.
			int[] columnNameIndexes = new int[fieldCount];
			for (int field = 0; field < fieldCount; field++)
			{
				String columnName = TestValuesCursor.columnNameForIndex(field);
				columnNameIndexes[field] = cursor.getColumnIndex(columnName);
			}

			for (int field = 0; field < fieldCount; field++)
			{
				// Insert the points into the array.
				int currentLength = 0;
				List<DataPoint> currentPoints = new ArrayList<DataPoint>();
				// Sized for every row; only the first currentLength entries are filled.
				pointIndexes[field] = new int[testCount];

				// Each field walks the whole cursor, so it is rewound first.
				cursor.moveToPosition(-1);
				for (int index = 0; cursor.moveToNext(); index++)
				{
					String valueString = cursor.getString(columnNameIndexes[field]);
					Float value = MeasurementFormatter.parseFloat(valueString);
					// Rows with unparseable values are skipped. With four rows where row 1 is
					// empty: points come from rows 0, 2, 3 and pointIndexes is [0, 2, 3, 0].
					if (value != null)
					{
						long date = cursor.getLong(dateColumn);
						// Milliseconds become seconds. formatAxisLabel multiplies by 1000 to
						// convert back.
						currentPoints.add(new DataPoint(date / 1000, value));
						pointIndexes[field][currentLength] = index;
						currentLength++;
					}
				}

				// Copy over the list into the permanent array.
				points[field] = currentPoints.toArray(new DataPoint[0]);
			}
		}

		return points;
	}

	@Override
	public final double tickInterval(int axisType, double viewWidth)
	{
		double result;
		// Axis 0 is time in seconds with one tick per day (86400). Otherwise the nearest power of
		// ten: width 350 gives log 2.54, rounded to 3, so 1000; width 250 gives 100.
		if (axisType == 0)
		{
			result = 86400;
		}
		else
		{
			result = Math.pow(10.0, Math.round(Math.log10(viewWidth)));
		}
		return result;
	}

	@Override
	public final String formatAxisLabel(double value, int axisType, double viewWidth)
	{
		String result = null;

		if (axisType == 0)
		{
			// Format the display for the date.
			DateFormat dateFormat;
			// Spans over three days (259200 s) show only the date; narrower spans add the time.
			if (viewWidth > 259200)
			{
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			}
			else
			{
				dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

				// Make sure that the date can fit, by breaking it if the
				// existing pattern is more than a few characters long.
				if (dateFormat instanceof SimpleDateFormat)
				{
					SimpleDateFormat simpleDateFormat = (SimpleDateFormat) dateFormat;
					String pattern = simpleDateFormat.toLocalizedPattern();
					// The first whitespace becomes a newline so date and time stack, e.g. "M/d/yy
					// h:mm a" becomes "M/d/yy" and "h:mm a".
					if (pattern.indexOf(' ') != -1)
					{
						pattern = pattern.replaceFirst("\\s", "\n");
						simpleDateFormat.applyLocalizedPattern(pattern);
					}
				}
			}

			// Display the date based on the localized version.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = new Date((long) (value * 1000));
			result = dateFormat.format(date);
		}
		else
		{
			// The cast truncates toward zero: width 5 gives 2 decimals, 50 gives 1, 500 or more
			// gives 0, and 0.05 gives log -1.3 → -1 → 3 decimals.
			int oom = (int)Math.log10(viewWidth);
			int digits = (oom > 2) ? 0 : 2 - oom;
			
			// Special case for feet/inches readout.
			if (identity.getFieldCount() == 1)
			{
				String fieldName = identity.getFieldName(0);
				if (fieldName.equals(ResourceUtils.getString(R.string.height)))
				{
					float meters = (float)value;
					// The whole part becomes feet and the fraction times 12 becomes inches: 5.5
					// shows as 5' with 6.0 inches.
					if (meters > 0 && Locale.getDefault().getISO3Country().equals("USA"))
					{
						float feet = (float)Math.floor(meters);
						float inches = (meters - feet) * 12;
						result = String.format(Locale.getDefault(), "%d\'%s\"", (int)feet, MeasurementFormatter.formatNumber(inches, 1));
					}
					else
					{
						result = MeasurementFormatter.formatNumber(meters, 1);
					}
				}
				else if (fieldName.equals(ResourceUtils.getString(R.string.weight)))
				{
					result = MeasurementFormatter.formatNumber((float)value, 1);
				}
			}
			// Every other field uses the width-based decimal count.
			if (result == null)
			{
				result = MeasurementFormatter.formatNumber((float)value, digits);
			}
		}

		return result;
	}

	@Override
	public final double getValueBound(int boundType, int field)
	{
		double result;
		// boundType 1 is the upper bound; any other value means lower. A missing range gives
		// ±Double.MAX_VALUE, so no limit.
		if (boundType == 1)
		{
			Double high = identity.getRangeHigh(field);
			if (high == null)
			{
				result = Double.MAX_VALUE;
			}
			else
			{
				result = high.doubleValue();
			}
		}
		else
		{
			Double low = identity.getRangeLow(field);
			if (low == null)
			{
				result = -Double.MAX_VALUE;
			}
			else
			{
				result = low.doubleValue();
			}
		}
		return result;
	}

	@Override
	public final String getTooltipText(int boundType, int field)
	{
		String result = null;

		// Returns null when the field has no bound of that kind.
		if (boundType == 1)
		{
			Double high = identity.getRangeHigh(field);
			if (high != null)
			{
				result = identity.getFieldName(field) + " High: " + String.valueOf(high);
			}
		}
		else
		{
			Double low = identity.getRangeLow(field);
			if (low != null)
			{
				result = identity.getFieldName(field) + " Low: " + String.valueOf(low);
			}
		}

		return result;
	}

	@Override
	public final int getSeriesColor(int field)
	{
		return hueForSeries(field);
	}

	@Override
	public final String getPointDetail(int selectedIndex, int field)
	{
		// selectedIndex is a position in points[field]. This needs loadPoints to have run and the
		// cursor to still be open.
		int index = pointIndexes[field][selectedIndex];
		cursor.moveToPosition(index);

		// Get the value for this measurement.
		String columnName = TestValuesCursor.columnNameForIndex(field);
		int valueColumn = cursor.getColumnIndex(columnName);
		String value = cursor.getString(valueColumn);

		// Get the date for the measurement.
		Long date = cursor.getLong(cursor.getColumnIndex("testDate"));
		Integer elementCount = null;
		int elementColumn = cursor.getColumnIndex("testDateElements");
		// The element count column may be null; DateValue then gets a null count.
		if (cursor.isNull(elementColumn) == false)
		{
			elementCount = Integer.valueOf(cursor.getInt(elementColumn));
		}
		DateValue dateValue = new DateValue(date, elementCount);

		// Build a string that reads "date\nName: value".
		String result = dateValue.format() + "\n";
		result += identity.getFieldName(field) + ": ";
		result += value;
		return result;
	}

	/**
	 * Retrieves a color for a given field. The same value will always be returned for a given input value.
	 * 
	 * @param field
	 *            The field value, from 0 and up.
	 * @return A color.
	 */
	private static int hueForSeries(int field)
	{
		// Reverse the bits, so that the nearby fields will have a high distance between them.
		int value = field;
		// Reverses the low 31 bits: field 1 becomes 2^30 and field 2 becomes 2^29.
		int mask = 0;
		for (int i = 0; i < 31; i++)
		{
			mask <<= 1;
			mask |= value & 1;
			value >>= 1;
		}

		// Scale the hue to a 0..360 scale value, starting at +0.6 to avoid a
		// color that is too similar to first value.
		float reversedFieldAsFloat = mask / (float)Integer.MIN_VALUE;
		float fractionalPart = reversedFieldAsFloat + 0.6f;
		float hue = (fractionalPart - (float)Math.floor(fractionalPart)) * 360;
		float[] hsv = new float[] { hue, 0.75f, 0.9f };
		return Color.HSVToColor(hsv);
	}
}
