// Stand-in for a Fabric SDK kit type, named by the io.fabric interfaces only.
package io.fabric.sdk.android;

public class n {
}
