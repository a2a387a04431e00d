/*
 * Handles the user's answer to the device-found prompt for one discovered address and port.
 */
package com.rallevex.mymedical;

import java.net.InetAddress;

final class DeviceChoiceListener implements ConfirmListener
{
    final DeviceDiscoveryFragment fragment;
    private final ConfirmDialogFragment dialog;
    private final InetAddress address;
    private final int port;

    DeviceChoiceListener(DeviceDiscoveryFragment fragment, ConfirmDialogFragment dialog, InetAddress address, int port)
    {
        this.fragment = fragment;
        this.dialog = dialog;
        this.address = address;
        this.port = port;
    }

    /**
     * Either answer first dismisses the dialog this listener was built with. Denying then removes
     * the discovery fragment without sending.
     */
    @Override
    public final void onDeny()
    {
        dialog.dismiss();

        fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    public final void onConfirm()
    {
        dialog.dismiss();

        // The address and port captured at construction decide where sendTo connects.
        DeviceDiscoveryFragment.sendTo(fragment, address, port);
    }
}
