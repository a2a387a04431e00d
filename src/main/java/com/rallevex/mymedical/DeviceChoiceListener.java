package com.rallevex.mymedical;

import java.net.InetAddress;

final class DeviceChoiceListener implements ConfirmListener
{
    final DeviceDiscoveryFragment activity;
    private final ConfirmDialogFragment dialog;
    private final InetAddress address;
    private final int port;

    DeviceChoiceListener(DeviceDiscoveryFragment activity, ConfirmDialogFragment dialog, InetAddress address, int port)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.address = address;
        this.port = port;
    }

    @Override
    public final void onDeny()
    {
        dialog.dismiss();

        activity.getFragmentManager().beginTransaction().remove(activity).commit();
    }

    @Override
    public final void onConfirm()
    {
        dialog.dismiss();

        DeviceDiscoveryFragment.sendTo(activity, address, port);
    }
}
