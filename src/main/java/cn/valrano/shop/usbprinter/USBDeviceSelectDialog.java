/*
 * A dialog that lets the user pick one USB printer from a supplied list and, on confirm, reports
 * the chosen device id and a label-printer flag to a listener. The constructor fixes the printer
 * type, onCreate builds and wires the views, and setPrintTypeItemList fills the spinner and
 * defaults the selection to the first entry. Because setPrintTypeItemList uses the spinner and
 * checkbox created in onCreate, it has to be called after the dialog is created or shown. Confirm
 * is refused while the selected device already carries a non-empty alias.
 */
package cn.valrano.shop.usbprinter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valrano.shop.FileOutputStyle;
import cn.valrano.shop.R;
import cn.valrano.shop.dialog.BaseDialog;
import cn.valrano.shop.item.PrintTypeItem;

import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;

public class USBDeviceSelectDialog extends BaseDialog {

    public static final String TAG = "USBDeviceSelectDialog";

    private TextView tvSelectPrinterName;
    private TextView tvAlert;
    private NiceSpinner niceSpinner;
    private AppCompatCheckBox cbLabelPrinter;
    private TextView tvPrintTest;
    private TextView tvConfirm;
    private List<PrintTypeItem> printTypeItemList;

    private String mSelectDeviceId;
    private int usbPrinterType;
    private boolean isLabelPrinter;
    private OnUsbPrinterSelectedListener onUsbPrinterSelectedListener;
    private Activity activity;


    public USBDeviceSelectDialog(Context context, int usbPrinterType) {
        super(context, 0);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        activity = (Activity)context;
        this.usbPrinterType = usbPrinterType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_usb_printer);
        initView();
    }



    private void initView() {
        tvSelectPrinterName = findViewById(R.id.tv_select_printer_name);
        tvAlert = findViewById(R.id.tv_alert);
        // Type 0 is the ordinary printer; any other value switches the title to label printer and
        // presets the flag, though setPrintTypeItemList later resets it to false.
        if (usbPrinterType == 0) {
            tvSelectPrinterName.setText("选择USB打印机");
        } else {
            isLabelPrinter = true;
            tvSelectPrinterName.setText("选择USB标签打印机");
        }
        niceSpinner = findViewById(R.id.nice_spinner);
        niceSpinner.setTextColor(ContextCompat.getColor(getContext(), R.color.black_50));
        niceSpinner.setTintColor(R.color.black_50);
        PrinterTextFormatter formatter = new PrinterTextFormatter();

        niceSpinner.setSpinnerTextFormatter(formatter);
        niceSpinner.setSelectedTextFormatter(formatter);
        cbLabelPrinter = findViewById(R.id.cb_lable_printer);
        // Checking or unchecking overrides the label flag that will be sent to the listener on
        // confirm.
        cbLabelPrinter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                isLabelPrinter = isChecked;

        });
        tvPrintTest = findViewById(R.id.tv_print_test);
        tvConfirm = findViewById(R.id.tv_confirm);

        tvPrintTest.setOnClickListener(v -> {
            // Only type 1 runs the label test print; every other type, including 0, uses the
            // ordinary USB test on the currently selected device.
            if (usbPrinterType == 1) {
                KLog.i(TAG, "标签打印机打印： " + mSelectDeviceId);
                FileOutputStyle style = new FileOutputStyle(getContext());
                style.tagPrinterTest(mSelectDeviceId);
            } else {
                KLog.i(TAG, "通常打印机打印： " + mSelectDeviceId);
                FileOutputStyle style = new FileOutputStyle(getContext());
                style.usbPrinterTest(mSelectDeviceId);
            }
        });
        tvConfirm.setOnClickListener(v -> {
            // Stops here with the dialog still open when alert() finds the selection already
            // aliased.
            if (alert()) {
                return;
            }
            if (onUsbPrinterSelectedListener != null) {
                onUsbPrinterSelectedListener.onSelected(mSelectDeviceId, isLabelPrinter);
            }
            dismiss();
        });
    }

    /**
     * Scans the stored items for the selected device; the first match with a non-empty alias shows
     * that alias in the warning and returns true, otherwise the warning is hidden and false is
     * returned.
     */
    private boolean alert() {
        for (PrintTypeItem item : printTypeItemList) {
            if (item.getDevice().equals(mSelectDeviceId) && !TextUtils.isEmpty(item.getAlias())) {
                tvAlert.setVisibility(View.VISIBLE);
                tvAlert.setText(getContext().getString(R.string.usb_select_alter, item.getAlias()));
                return true;
            }
        }
        tvAlert.setVisibility(View.GONE);
        return false;
    }

    public void setPrintTypeItemList(List<PrintTypeItem> printTypeItemList, OnUsbPrinterSelectedListener onUsbPrinterSelectedListener) {
        this.printTypeItemList = printTypeItemList;
        List<PrinterTextFormatter.PrinterText> data = new ArrayList<>();
        for (PrintTypeItem item : printTypeItemList) {
            KLog.i(TAG, item.getDevice());
            PrinterTextFormatter.PrinterText printerText = new PrinterTextFormatter.PrinterText();
            printerText.printerSn = item.getDevice();
            printerText.printerSetName = item.getAlias();
            data.add(printerText);
        }
        KLog.i(TAG, "setPrintTypeItemList.size: " + printTypeItemList.size());
        niceSpinner.attachDataSource(data);
        this.onUsbPrinterSelectedListener = onUsbPrinterSelectedListener;
        // Preselects the first entry, which also means an empty list throws
        // IndexOutOfBoundsException here.
        mSelectDeviceId = data.get(0).printerSn;
        isLabelPrinter = false;
        niceSpinner.setOnSpinnerItemSelectedListener((parent, view, position, id) -> {
            mSelectDeviceId = data.get(position).printerSn;
            KLog.i(TAG, "选择了打印机： " + mSelectDeviceId);
            alert();
            // A spinner change can only raise the flag from the checkbox, never clear it; clearing
            // happens through the checkbox listener.
            if (cbLabelPrinter.isChecked()) {
                isLabelPrinter = true;
            }
        });
    }

    public interface OnUsbPrinterSelectedListener {
        void onSelected(String deviceId, boolean isLabelPrinter);
    }


}
