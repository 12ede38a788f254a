/*
 * Builds the spinner text for a printer from its serial number and optional alias. When there is
 * an alias, two spans over the same range shrink and colour the part in parentheses. The serial
 * number stays plain.
 */
package cn.valrano.shop.usbprinter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import org.angmarch.views.SpinnerTextFormatter;

/**
 * Spinner label: the serial number, then the alias in parentheses shown green at half size.
 */
public class PrinterTextFormatter implements SpinnerTextFormatter<PrinterTextFormatter.PrinterText> {
    @Override
    public Spannable format(PrinterText o) {
        SpannableString tempSpannString;
        // An empty or null alias leaves just the plain serial number.
        if (!TextUtils.isEmpty(o.printerSetName)) {
            // The span ends cover the "(" and ")" added around the alias, hence the two + 1 terms.
            String temp = o.printerSn + "(" + o.printerSetName + ")";
            tempSpannString = new SpannableString(temp);
            ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.parseColor("#FF69B219"));
            // The span covers the bracketed alias. For serial "ABC" and alias "Bar" the text is
            // "ABC(Bar)" and the span runs 3 to 8. printerSn must not be null.
            tempSpannString.setSpan(new RelativeSizeSpan(0.5f), o.printerSn.length(), o.printerSn.length() + 1 + o.printerSetName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tempSpannString.setSpan(greenSpan, o.printerSn.length(), o.printerSn.length() + 1 + o.printerSetName.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // A null serial number here reaches the SpannableString constructor unchecked.
            String temp = o.printerSn;
            tempSpannString = new SpannableString(temp);
        }
        return tempSpannString;
    }

    /**
     * The fields have package access and no constructor, so only classes in this package can fill
     * them.
     */
    public static class PrinterText {
        String printerSn;
        String printerSetName;
    }
}
