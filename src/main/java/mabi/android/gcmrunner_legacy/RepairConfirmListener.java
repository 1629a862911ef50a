/*
 * Positive button of the repair dialog. It starts BleManager.repair2 for the stored address with
 * justturnedon false and both unpair and toggle true, which queues the full timed chain.
 */
package mabi.android.gcmrunner_legacy;

import android.content.DialogInterface;

final class RepairConfirmListener implements DialogInterface.OnClickListener {

    private RepairDialogClickListener repairDialog;

    RepairConfirmListener(RepairDialogClickListener a) {
        repairDialog = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GCMApplication.logEvent("btnRepair click", "Buttons");
        BleManager.repair2(GCMApplication.readPref("address"), false, true, true);
    }

}
