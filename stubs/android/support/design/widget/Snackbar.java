// Replacement for the design library's Snackbar: a dark bar with a message and an optional action button, shown at
// the bottom of the window's content for its duration. Its action runs the listener and dismisses the bar; a newer
// Snackbar replaces a showing one.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {

    public static final int LENGTH_LONG = 0;

    private static Snackbar showing;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final Button actionView;
    private final int duration;
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        view = new LinearLayout(context);
        view.setBackgroundColor(0xFF323232);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding / 2, padding / 2, padding / 2);
        view.setElevation(padding / 2f);
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        view.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        actionView = new Button(context, null, android.R.attr.borderlessButtonStyle);
        actionView.setVisibility(View.GONE);
        view.addView(actionView);
    }

    public static Snackbar make(View view, int resId, int duration) {
        // The bar always goes into the window's content view; the library's Snackbar walks up from
        // the given view to the nearest CoordinatorLayout or content frame instead.
        return new Snackbar((ViewGroup) view.getRootView().findViewById(android.R.id.content),
                view.getResources().getText(resId), duration);
    }

    public Snackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        actionView.setText(resId);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        return this;
    }

    public void show() {
        if (showing != null && showing != this) {
            showing.dismiss();
        }
        showing = this;
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        view.removeCallbacks(dismissRunnable);
        // Any duration other than LENGTH_LONG is used as milliseconds, so the library's
        // LENGTH_SHORT (-1) or LENGTH_INDEFINITE (-2) would dismiss at once here, where the
        // library shows them briefly or until dismissed.
        view.postDelayed(dismissRunnable, duration == LENGTH_LONG ? 2750 : duration);
    }

    public void dismiss() {
        view.removeCallbacks(dismissRunnable);
        if (view.getParent() != null) {
            parent.removeView(view);
        }
        if (showing == this) {
            showing = null;
        }
    }
}
