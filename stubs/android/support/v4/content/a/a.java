// Stand-in for a support library data class, named by the io.fabric interfaces only.
package android.support.v4.content.a;

public class a {
}
