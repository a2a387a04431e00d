/*
 * Row view that adds a calendar button to the inherited row layout and sends that button's clicks
 * to a listener that can be swapped. initRows adds the button after the parent's rows and creates
 * it lazily through getEventButton, so setEventViewVisible needs initRows to have run first. Until
 * then eventButton is still null. Clicks on the calendar button go to the listener when one is
 * set, and all other clicks go to the parent's handler.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public final class CalendarEventItemView extends MediaTrayItemView {
	private ImageButton eventButton;
	private EventButtonListener eventButtonListener;

	public CalendarEventItemView(Context context, int recordId) {
		super(context, recordId);
	}

	public final void setEventButtonListener(EventButtonListener listener) {
		this.eventButtonListener = listener;
	}

	public final EventButtonListener getEventButtonListener() {
		return eventButtonListener;
	}

	public final void setEventViewVisible(boolean setVisible) {
		eventButton.setVisibility(setVisible ? VISIBLE : GONE);
	}

	@Override
	protected final void initRows() {
		super.initRows();
		addView(getEventButton());
	}

	public final ImageButton getEventButton() {
		if (eventButton == null) {
			int headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_header_height);
			int menuButtonWidth = ResourceUtils.getDimensionPixelSize(R.dimen.item_menu_button_width);
			int menuButtonHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_menu_button_height);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(menuButtonWidth, menuButtonHeight);
			layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.item_menu_button);
			// The top margin centres the button in the header, and the right margin is a quarter
			// of the button width: a 48 px header with a 32 px button gives a top margin of (48 -
			// 32) / 2 = 8 px.
			layoutParams.setMargins(0, (headerHeight - menuButtonHeight) / 2, menuButtonWidth / 4, 0);

			eventButton = new ImageButton(getContext());
			eventButton.setLayoutParams(layoutParams);
			eventButton.setId(R.id.item_calendar_event_button);
			eventButton.setBackgroundDrawable(null);
			eventButton.setImageDrawable(ResourceUtils.getResources().getDrawable(R.drawable.ic_calendar));
			eventButton.setOnClickListener(this);
		}
		return eventButton;
	}

	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.item_calendar_event_button) {
			if (eventButtonListener != null) {
				eventButtonListener.onEventButtonClick(this);
			}
		} else {
			super.onClick(v);
		}
	}
}
