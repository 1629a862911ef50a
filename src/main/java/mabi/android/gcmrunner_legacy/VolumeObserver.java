/*
 * Watches settings changes and reads the volume of one audio stream on each notification. It calls
 * the listener with the current and maximum volume only when the value differs from the last one
 * seen. The baseline is read in the constructor, so the first notification only reports a real
 * change since creation.
 */
package mabi.android.gcmrunner_legacy;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

public final class VolumeObserver extends ContentObserver {
    private final AudioManager audioManager;
    private final int streamType;
    private final VolumeChangeListener listener;
    /**
     * Last volume passed to the listener, or the value read at construction.
     */
    private int lastVolume;

    VolumeObserver(Handler handler, AudioManager audioManager, int streamType, VolumeChangeListener listener) {
        super(handler);
        this.audioManager = audioManager;
        this.streamType = streamType;
        this.listener = listener;
        this.lastVolume = this.audioManager.getStreamVolume(this.streamType);
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        // With no manager or no listener, the notification is ignored.
        if ((this.audioManager == null) || (this.listener == null)) {
            return;
        }

        // The maximum is read again on every change rather than cached, so the listener always
        // gets it together with the current value.
        int max = audioManager.getStreamMaxVolume(streamType);
        int current = audioManager.getStreamVolume(streamType);

        // Only notify if the volume has actually changed
        if (current != lastVolume) {
            // Updated before the callback, so repeated notifications at the same level, such as 5
            // then 5, are dropped, while 5 then 6 delivers (6, max) once.
            lastVolume = current;
            listener.onVolumeChanged(current, max);
        }
    }
}
