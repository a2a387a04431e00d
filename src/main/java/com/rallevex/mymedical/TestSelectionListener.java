/*
 * Callback that receives the test identity a user picks from the template dialog.
 */
package com.rallevex.mymedical;

public interface TestSelectionListener {

    public void onTestSelected(TestIdentity test);

}
