// Stand-in for the support library's ServiceCompat, named by the io.fabric interfaces only.
package android.support.v4.app;

public class ServiceCompat {
}
