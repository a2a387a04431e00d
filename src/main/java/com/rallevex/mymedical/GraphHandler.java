package com.rallevex.mymedical;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Routes timer messages: what 0 runs a zoom step (performZoomStep) and 1 a pan step
 * (performPanStep). Other codes are ignored.
 */
final class GraphHandler extends Handler {
	
	/**
	 * Weak, so pending messages don't keep the view alive.
	 */
	private final WeakReference viewRef; 
	
	public GraphHandler(GraphView graphView) {
		viewRef = new WeakReference<GraphView>(graphView);
	}
	
	@Override
	public final void handleMessage(Message message) {
		GraphView graphView = (GraphView)viewRef.get();
		Bundle data = message.getData();
		// A message that outlives its view is dropped.
		if(graphView == null) {
			return;
		} else if(message.what == 0) {
			GraphView.performZoomStep(graphView, data);
		} else if(message.what == 1) {
			GraphView.performPanStep(graphView, data);
		} 
	}
}
