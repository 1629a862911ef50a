/*
 * Subclass of a whose constructor forwards every argument unchanged and fixes the request method
 * to network.d.PUT.
 */
package io.fabric.sdk.android.services.e;

public final class q extends a {
    public q(io.fabric.sdk.android.n kit, String protocolAndHostOverride, String url, io.fabric.sdk.android.services.network.k requestFactory) {
        super(kit, protocolAndHostOverride, url, requestFactory, io.fabric.sdk.android.services.network.d.PUT);
    }
}
