/*
 * Builds a ServiceCompat from a b.q provider and JSON, letting JSONException propagate.
 */
package io.fabric.sdk.android.services.e;

import android.support.v4.app.ServiceCompat;

import org.json.JSONException;
import org.json.JSONObject;

public interface o {
    ServiceCompat a(io.fabric.sdk.android.services.b.q provider, JSONObject json) throws JSONException;
}
