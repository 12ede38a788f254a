/*
 * Builds a centred, non-cancelable dialog that lists Bluetooth device serial strings as radio
 * buttons, checks the one matching the saved serial, and forwards scan, select, test, add, close
 * and save clicks to a ScaleDeviceSelectAction listener. showDialog must run first, because it
 * creates the dialog and finds radioGroup and tvScanDevice, which refreshSnList and
 * updateScanState then use without null checks. The listener reports progress back through
 * updateScanState, updateTestText and refreshSnList. The current selection lives in a one-element
 * array shared by the click lambdas.
 */
package cn.valrano.shop.bluetooth;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.utils.DataTools;
import cn.valrano.shop.utils.ToastUtils;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.ViewHolder;
import com.socks.library.KLog;

import java.util.Iterator;
import java.util.List;

/**
 * 蓝牙设备配置对话框
 */

public class BluetoothScaleSettingsDialog {

    private static final String TAG = "BuletoothDeviceSettingsDialog: ";
    /**
     * States accepted by updateScanState; SCAN_END shows the same idle label as SCAN_NO.
     */
    public static final int SCAN_NO = 0;
    public static final int SCAN_START = 1;
    public static final int SCAN_END = 2;
    public static final int CONNECTING = 3;

    private Context context;
    private List<String> snList;
    private String title;
    private DialogPlus dialogPlus;
    private ScaleDeviceSelectAction listener;
    private RadioGroup radioGroup;
    private TextView tvScanDevice;
    private TextView tvTest;
    private String savedDeviceSn;
    /**
     * Compared with BluetoothDeviceType.PRINTER's type to choose the test button label.
     */
    private int type;

    public BluetoothScaleSettingsDialog(Context context,
                                        String title, List<String> snList,
                                        String savedDeviceSn,
                                        int type,
                                        ScaleDeviceSelectAction listener) {
        this.context = context;
        this.title = title;
        this.snList = snList;
        this.savedDeviceSn = savedDeviceSn;
        this.listener = listener;
        this.type = type;
    }

    public void showDialog() {
        DialogPlusBuilder builder = DialogPlus.newDialog(context)
                .setGravity(Gravity.CENTER);
        dialogPlus = builder
                .setCancelable(false)
                .setMargin(300, 150, 300, 150)
                .setContentHolder(new ViewHolder(R.layout.dialog_bluetooth_scale_select))
                .create();
        View holderView = dialogPlus.getHolderView();
        radioGroup = holderView.findViewById(R.id.rg_bluetooth_device);
        // A one-element array lets the lambdas update the selection; it starts as the saved
        // serial, so test and save work without a fresh pick when a device was saved.
        final String[] selectSn = {savedDeviceSn};
        // Set before refreshSnList, so its programmatic check of the saved device already fires
        // onSelect once the dialog opens.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton btn = (RadioButton) group.getChildAt(i);
                if (btn.isChecked()) {
                    KLog.i(TAG, "选择了蓝牙设备： " + btn.getText());
                    selectSn[0] = btn.getText().toString();
                    if (listener != null)
                        listener.onSelect(selectSn[0],this);
                }
            }
        });
        refreshSnList(snList);
        // Repeats the check that refreshSnList already made; check(button.getId()) relies on the
        // ids RadioGroup gives to children added without one.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            if (!TextUtils.isEmpty(savedDeviceSn) && button.getText().toString().contains(savedDeviceSn)) {
                radioGroup.check(button.getId());
            }
        }

        TextView tvTitle = holderView.findViewById(R.id.tv_bluetooth_settings_title);
        if (!TextUtils.isEmpty(title)) tvTitle.setText(title);

        tvScanDevice = holderView.findViewById(R.id.tv_scan_device);
        tvScanDevice.setOnClickListener(v -> {
            if (listener != null) {
                listener.onScanClick();
            }
        });

        tvTest = holderView.findViewById(R.id.tv_test);
        // Only the printer type gets the print-test label; other types show a placeholder but stay
        // clickable.
        if (type == BluetoothDeviceType.PRINTER.getType()){
            tvTest.setText(Html.fromHtml("打印测试"));
        }else {
            tvTest.setText("---");
        }
        tvTest.setOnClickListener(v -> {
            // With no selection, the test is refused with a toast and the listener is not called.
            if (TextUtils.isEmpty(selectSn[0])) {
                ToastUtils.showToast(context,"请先连接一个蓝牙设备");
                return;
            }
            if (listener != null) {
                listener.onTest(selectSn[0]);
            }
        });

        TextView tvAdd = holderView.findViewById(R.id.tv_add);
        tvAdd.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAddClick();
            }
        });

        TextView tvClose = holderView.findViewById(R.id.tv_close);
        // The listener is told of the cancel before the dialog is dismissed.
        tvClose.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
            dialogPlus.dismiss();
        });

        TextView tvSave = holderView.findViewById(R.id.tv_save);
        tvSave.setOnClickListener(v -> {
            // Save needs a non-empty selection; otherwise a toast is shown and the dialog stays
            // open.
            if (TextUtils.isEmpty(selectSn[0])) {
                ToastUtils.showToast(context,"请先连接一个已配对的蓝牙设备并在测试通过后保存");
                return;
            }
            if (listener != null) {
                listener.onSave(selectSn[0]);
            }
            dialogPlus.dismiss();
        });

        dialogPlus.show();
    }

    public void updateTestText(String text){
        // Null-safe, so it may be called before showDialog has found the view.
        if (tvTest!=null)tvTest.setText(text);
    }

    /**
     * Values other than the four constants leave the label and clickability unchanged.
     */
    public void updateScanState(int state) {
        switch (state) {
            case SCAN_NO:
                tvScanDevice.setClickable(true);
                tvScanDevice.setText("扫描设备");
                break;
            case SCAN_START:
                tvScanDevice.setClickable(false);
                tvScanDevice.setText("设备扫描中...");
                break;
            case SCAN_END:
                // Recurses once into the SCAN_NO branch.
                updateScanState(SCAN_NO);
                break;
            case CONNECTING:
                tvScanDevice.setClickable(false);
                tvScanDevice.setText("设备连接中...");
        }
    }

    /**
     * Mutates the caller's list, so it must be modifiable: later entries containing the saved
     * serial are removed, and the saved serial is put first if none contains it. Example with
     * saved "A1": ["xA1","B2","A1y"] becomes ["xA1","B2"], and ["B2"] becomes ["A1","B2"].
     */
    public void refreshSnList(List<String> snList) {
        // A null list keeps the buttons already shown.
        if (snList == null) return;
        radioGroup.removeAllViews();
        boolean hasDefaultDevice = false;
        for (Iterator<String> iterator = snList.iterator(); iterator.hasNext(); ) {
            String sn = iterator.next();
            // Uses a substring match, not equality, so an entry that merely contains the saved
            // serial counts as the saved device.
            if (!TextUtils.isEmpty(sn) && !TextUtils.isEmpty(savedDeviceSn) && sn.contains(savedDeviceSn)) {
                if (!hasDefaultDevice)
                    hasDefaultDevice = true;
                else
                    iterator.remove();
            }
        }
        if (!hasDefaultDevice && !TextUtils.isEmpty(savedDeviceSn)) {
            snList.add(0, savedDeviceSn);
        }
        for (String sn : snList) {
            // Inflated without a parent, so layout params are set here: wrap-content width and
            // 28dp height.
            RadioButton rb = (RadioButton) LayoutInflater.from(context).inflate(R.layout.radio_button, null);
            rb.setText(sn);
            rb.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    DataTools.dip2px(context, 28.0F)));
            radioGroup.addView(rb);
        }
        // After the de-duplication, at most one button matches; checking it triggers the group
        // listener and so onSelect.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            if (!TextUtils.isEmpty(savedDeviceSn) && button.getText().toString().contains(savedDeviceSn)) {
                radioGroup.check(button.getId());
            }
        }
    }

    public boolean isShowing() {
        // Returns false until showDialog has created the dialog.
        if (dialogPlus == null) return false;
        return dialogPlus.isShowing();
    }

    public interface ScaleDeviceSelectAction {
        /**
         * Receives the dialog itself, so the handler can push state back into it.
         */
        void onSelect(String sn, BluetoothScaleSettingsDialog dialog);
        void onScanClick();
        void onTest(String sn);
        void onCancel();
        void onAddClick();
        void onSave(String sn);
    }
}
