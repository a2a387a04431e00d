/*
 * Starts MainActivity on its own, idles the main looper so the list is populated, and checks that
 * the first row shows the record named My information.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void freshStartListsTheFirstRecord() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.record_row_name_text);
		assertEquals("My information", name.getText().toString());
	}
}
