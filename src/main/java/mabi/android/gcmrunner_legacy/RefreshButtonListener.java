package mabi.android.gcmrunner_legacy;

import android.view.View;

/**
 * Click handler that only asks MainActivity to refresh its status.
 */
final class RefreshButtonListener implements View.OnClickListener {

    private MainActivity activity;

    RefreshButtonListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(View v) {
        activity.refreshStatus();
    }
}
