// Stand-in for the Fabric SDK's abstract web call, with the constructor that q calls.
package io.fabric.sdk.android.services.e;

import io.fabric.sdk.android.n;
import io.fabric.sdk.android.services.network.d;
import io.fabric.sdk.android.services.network.k;

public abstract class a {
    public a(n kit, String protocolAndHostOverride, String url, k requestFactory, d method) {
    }
}
