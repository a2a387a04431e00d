/*
 * Timer task for a zoom step: each run posts message code 0 with the stored bundle to the graph's
 * handler, so the step runs on the handler's thread rather than the timer's; GraphHandler maps
 * code 0 to performZoomStep.
 */
package com.rallevex.mymedical;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

final class ZoomAnimationTask extends TimerTask {
	
	final GraphView graphView;
	private final Bundle data;
	
	ZoomAnimationTask(GraphView graphView, Bundle data) {
		this.graphView = graphView;
		this.data = data;
	}

	@Override
	public final void run() {
		Message message = graphView.handler.obtainMessage();
		message.what = 0;
		message.setData(data);
		message.sendToTarget();
	}
}
