/*
 * Supplies a ServiceCompat either without input or from an l source.
 */
package io.fabric.sdk.android.services.e;

import android.support.v4.app.ServiceCompat;

public interface m {
    ServiceCompat a();

    ServiceCompat a(l source);
}
