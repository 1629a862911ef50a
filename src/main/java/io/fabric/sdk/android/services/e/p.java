/*
 * Converts a content.a.a data value into a JSONObject.
 */
package io.fabric.sdk.android.services.e;

import org.json.JSONObject;

public interface p {
    JSONObject a(android.support.v4.content.a.a data);
}
