// Stand-in for the support library's big-text notification style: holds the text that bb shows
// expanded.
package android.support.v4.app;

public class ba {
    CharSequence text;

    public ba a(CharSequence text) {
        this.text = text;
        return this;
    }
}
