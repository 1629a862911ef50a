// Stand-in for a Fabric SDK provider type, named by the io.fabric interfaces only.
package io.fabric.sdk.android.services.b;

public class q {
}
