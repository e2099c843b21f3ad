// Replacement for betterpickers' HmsPickerDialogFragment: a dialog with hour, minute and second
// pickers, starting at the given time. OK passes the chosen time to each handler once.
package com.codetroopers.betterpickers.hmspicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HmsPickerDialogFragment extends DialogFragment {

    public interface HmsPickerDialogHandlerV2 {
        void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds);
    }

    private static final String ARG_STYLE = "style";
    private static final String ARG_SECONDS = "seconds";

    private final List<HmsPickerDialogHandlerV2> handlers = new ArrayList<>();

    static HmsPickerDialogFragment newInstance(int styleResId, int timeInSeconds) {
        HmsPickerDialogFragment fragment = new HmsPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STYLE, styleResId);
        args.putInt(ARG_SECONDS, timeInSeconds);
        fragment.setArguments(args);
        return fragment;
    }

    void setHandlers(List<HmsPickerDialogHandlerV2> handlers) {
        this.handlers.clear();
        this.handlers.addAll(handlers);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int seconds = getArguments().getInt(ARG_SECONDS);
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER);
        final NumberPicker hours = addPicker(row, 99, seconds / 3600, "h");
        final NumberPicker minutes = addPicker(row, 59, seconds / 60 % 60, "m");
        final NumberPicker secs = addPicker(row, 59, seconds % 60, "s");

        return new AlertDialog.Builder(getActivity(), getArguments().getInt(ARG_STYLE))
                .setView(row)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Commits a value still being typed into a picker.
                    row.clearFocus();
                    for (HmsPickerDialogHandlerV2 handler : handlers) {
                        // isNegative is always false here, because these pickers take no sign. The
                        // library's picker can show a plus-minus key that makes the chosen time
                        // negative.
                        handler.onDialogHmsSet(-1, false, hours.getValue(), minutes.getValue(), secs.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private NumberPicker addPicker(LinearLayout row, int max, int value, String unit) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(Math.min(value, max));
        row.addView(picker);
        TextView label = new TextView(getActivity());
        label.setText(unit);
        row.addView(label);
        return picker;
    }
}
