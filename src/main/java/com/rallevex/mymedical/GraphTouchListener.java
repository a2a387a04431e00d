/*
 * Passes each graph touch to both of the view's detectors.
 */
package com.rallevex.mymedical;

import android.view.MotionEvent;
import android.view.View;

final class GraphTouchListener implements View.OnTouchListener {
	
	final GraphView view;
	
	GraphTouchListener(GraphView view) {
		this.view = view;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		// The non-short-circuit | still feeds the scale detector when the gesture detector handles
		// the event.
		return view.gestureDetector.onTouchEvent(event) | 
				view.scaleDetector.onTouchEvent(event);
	}
}
