// Stand-in for the Fabric SDK's HTTP method type, with the PUT that q passes.
package io.fabric.sdk.android.services.network;

public enum d {
    PUT
}
