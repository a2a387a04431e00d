/*
 * Callback that receives an authentication fragment to attach.
 */
package com.rallevex.mymedical;

public interface FragmentAttachListener {
	public void attach(AuthenticationFragment frag);
}
