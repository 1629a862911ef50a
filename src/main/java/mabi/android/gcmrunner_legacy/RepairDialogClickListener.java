/*
 * Shows a confirm dialog that cannot be cancelled by back or an outside tap, with an HTML message
 * from R.string.repairinfo. Re-pair hands off to RepairConfirmListener; Cancel has no listener, so
 * it only dismisses the dialog.
 */
package mabi.android.gcmrunner_legacy;

import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;

final class RepairDialogClickListener implements View.OnClickListener {

    private MainActivity activity;

    RepairDialogClickListener(MainActivity a) {
        activity = a;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Confirm");
        builder.setCancelable(false);
        String repairstr = activity.getString(R.string.repairinfo);
        // Html.fromHtml with a mode flag exists only from API 24 (N); older releases use the
        // one-argument form, which is deprecated, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setMessage(Html.fromHtml(repairstr, Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            builder.setMessage(Html.fromHtml(repairstr));
        }

        builder.setPositiveButton("Re-pair", new RepairConfirmListener(this));

        builder.setNegativeButton("Cancel", null);

        builder.show();

    }

}
