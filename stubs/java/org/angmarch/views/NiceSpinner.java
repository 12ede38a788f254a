// Stand-in for the NiceSpinner library's NiceSpinner (org.angmarch.views): a TextView showing the
// chosen item; a tap lists the items, and choosing one shows it and tells the listener.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NiceSpinner extends AppCompatTextView {

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(NiceSpinner parent, View view, int position, long id);
    }

    private final List<Object> items = new ArrayList<>();
    private SpinnerTextFormatter spinnerTextFormatter = item -> new SpannableString(String.valueOf(item));
    private SpinnerTextFormatter selectedTextFormatter = spinnerTextFormatter;
    private OnSpinnerItemSelectedListener listener;
    private int selectedIndex;
    private int tintColor;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> showDropDown());
    }

    /** The colour resource of the drop-down mark; this stand-in draws no mark and only keeps it. */
    public void setTintColor(int resId) {
        tintColor = resId;
    }

    public void setSpinnerTextFormatter(SpinnerTextFormatter formatter) {
        spinnerTextFormatter = formatter;
    }

    public void setSelectedTextFormatter(SpinnerTextFormatter formatter) {
        selectedTextFormatter = formatter;
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Replaces the items; the first one is shown as chosen (the listener is not told). */
    @SuppressWarnings("unchecked")
    public <T> void attachDataSource(List<T> list) {
        items.clear();
        items.addAll(list);
        selectedIndex = 0;
        setText(items.isEmpty() ? "" : selectedTextFormatter.format(items.get(0)));
    }

    @SuppressWarnings("unchecked")
    private void showDropDown() {
        if (items.isEmpty()) {
            return;
        }
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = spinnerTextFormatter.format(items.get(i));
        }
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                    dialog.dismiss();
                    selectedIndex = which;
                    setText(selectedTextFormatter.format(items.get(which)));
                    if (listener != null) {
                        listener.onItemSelected(this, this, which, which);
                    }
                })
                .show();
    }
}
