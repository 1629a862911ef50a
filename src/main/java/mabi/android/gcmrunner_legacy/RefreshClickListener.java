/*
 * Click handler that only forwards to MainActivity.refreshStatus.
 */
package mabi.android.gcmrunner_legacy;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {

    private MainActivity activity;

    RefreshClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.refreshStatus();
    }

}
