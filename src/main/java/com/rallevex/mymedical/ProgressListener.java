/*
 * Callback for reporting a task's progress as a fraction and telling when it has finished.
 */
package com.rallevex.mymedical;

public interface ProgressListener {
  public void onProgress(double fractionComplete);
  public void onFinished();
}
