// Stand-in for the Fabric SDK's request factory type, named by the io.fabric files only.
package io.fabric.sdk.android.services.network;

public class k {
}
