// Stand-in for a Fabric SDK settings type, named by the io.fabric interfaces only.
package io.fabric.sdk.android.services.e;

public class l {
}
