// Stand-in for the design library's Snackbar: a bar with one text view, laid over the bottom of
// the window content for its duration.
package android.support.design.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import mabi.android.gcmrunner_legacy.R;

public final class Snackbar {
    /** Duration in milliseconds. */
    public static final int LENGTH_LONG = 2750;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new LinearLayout(parent.getContext());
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setText(text);
        textView.setPadding(24, 24, 24, 24);
        view.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Unlike the library, this never stops at a CoordinatorLayout, only at the content view.
     */
    public static Snackbar make(View view, CharSequence text, int duration) {
        View content = view;
        while (content.getId() != android.R.id.content && content.getParent() instanceof View) {
            content = (View) content.getParent();
        }
        return new Snackbar((ViewGroup) content, text, duration);
    }

    /** The bar's view. */
    public View getView() {
        return view;
    }

    /** Shows the bar. */
    public void show() {
        // Unlike the library, there is no queue or animation: the bar is added at once and removed
        // after duration milliseconds.
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, duration);
    }
}
