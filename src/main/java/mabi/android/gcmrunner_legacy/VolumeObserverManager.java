/*
 * Watches a stream's volume with a VolumeObserver registered for Settings.System and all URIs
 * below it, and passes changes to a VolumeChangeListener. The AudioManager is fetched once in the
 * constructor and handed to each observer.
 */
package mabi.android.gcmrunner_legacy;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

final class VolumeObserverManager {
    private final Context context;
    private final AudioManager audioManager;
    private VolumeObserver volumeObserver;

    VolumeObserverManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    final void startObserving(int streamType, VolumeChangeListener listener) {
        // new Handler() binds to the calling thread's Looper, so startObserving must run on a
        // thread that has one, and observer callbacks arrive on that thread.
        Handler handler = new Handler();
        volumeObserver = new VolumeObserver(handler, audioManager, streamType, listener);
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    final void stopObserving() {
        if (volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            // Clearing the field makes a second stopObserving call a no-op.
            volumeObserver = null;
        }
    }
}
