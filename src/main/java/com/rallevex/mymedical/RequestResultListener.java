package com.rallevex.mymedical;

/**
 * Receives the outcome of an HttpTask request.
 */
public interface RequestResultListener {

    /**
     * Notify caller of the result of a request.
     * 
     * @param isSuccess <code>true</code> if successful.
     * @param status The remote status.
     */
    public void onResult(boolean isSuccess, String status);

}
