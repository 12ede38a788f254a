/*
 * Builds and shows a centered, non-cancelable dialog that lists device serial numbers as radio
 * buttons and reports choices to a DeviceSelectAction. The saved serial starts out checked.
 * Checking a button records its text as the current selection and calls onSelect. The test and
 * save buttons act on that selection and show a toast instead while it is empty. refreshSnList
 * works on the radio group that showDialog looks up, so it belongs after showDialog.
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
import cn.valrano.shop.utils.ToastUtils;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.socks.library.KLog;

import java.util.List;

public class BluetoothPrinterSettingsDialog {

    private static final String TAG = "BuletoothDeviceSettingsDialog: ";
    private Context context;
    private DialogPlus dialogPlus;
    private String title;
    private RadioGroup radioGroup;
    private List<String> snList;
    private DeviceSelectAction listener;
    private String savedDeviceSn;
    private TextView tvTest;
    private int type;

    public BluetoothPrinterSettingsDialog(Context context, String title, List<String> snList, String savedDeviceSn, int type, DeviceSelectAction listener) {
        this.context=context;
        this.title=title;
        this.snList=snList;
        this.savedDeviceSn=savedDeviceSn;
        this.listener=listener;
        this.type=type;
    }

    public void showDialog(){
        dialogPlus = DialogPlus.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .setMargin(300, 150, 300, 150)
                .setContentHolder(new ViewHolder(R.layout.dialog_bluetooth_printer_select))
                .create();
        View holderView = dialogPlus.getHolderView();
        radioGroup = holderView.findViewById(R.id.rg_bluetooth_device);
        // A one-element array, so the lambdas below can change the selection. It starts as the
        // saved serial, so test and save work before any button is tapped.
        String[] sn = {savedDeviceSn};
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Scans all buttons for the checked one instead of using checkedId. It passes the
            // dialog itself so the listener can call back into it, for example through
            // updateTestText.
            for (int i=0;i<group.getChildCount();i++){
                RadioButton button = (RadioButton) group.getChildAt(i);
                if(button.isChecked()){
                    KLog.i(TAG,"选择了蓝牙设备： "+button.getText());
                    sn[0] =button.getText().toString();
                    if(listener!=null){
                        listener.onSelect(sn[0],this);

                    }
                }
            }
        });
        if(snList!=null&&snList.size()>0){
            for (String deviceSn:snList){
                RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.radio_button,null);
                radioButton.setText(deviceSn);
                // A button starts out checked only when a non-empty saved serial equals its text.
                if(!TextUtils.isEmpty(savedDeviceSn)){
                    if(savedDeviceSn.equals(deviceSn)){
                        radioButton.setChecked(true);
                    }
                }
                radioGroup.addView(radioButton);
            }
        }

        // Checks the saved button again through the group, so the group's own checked id also
        // matches the saved serial.
        for (int i=0;i<radioGroup.getChildCount();i++){
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            if(!TextUtils.isEmpty(savedDeviceSn)){
                if(savedDeviceSn.equals(button.getText())){
                    radioGroup.check(button.getId());
                }
            }
        }

        TextView tvTitle = holderView.findViewById(R.id.tv_bluetooth_settings_title);
        if(!TextUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
        tvTest = holderView.findViewById(R.id.tv_test);
        // Only the printer type gets a test label; other types show a placeholder, though the
        // click handler is still attached.
        if(type== BluetoothDeviceType.PRINTER.getType()){
            tvTest.setText(Html.fromHtml("打印测试"));
        }else {
            tvTest.setText("---");
        }
        tvTest.setOnClickListener((view) -> {
            if(TextUtils.isEmpty(sn[0])){
                ToastUtils.showToast(context,"请先连接一个蓝牙设备");
                return;
            }
            if(listener!=null){
                listener.onTest(sn[0]);
            }
        });

        TextView tvAdd = holderView.findViewById(R.id.tv_add);
        tvAdd.setOnClickListener((view) -> {
            if(listener!=null){
                listener.onAddClick();
            }
        });

        TextView tvClose = holderView.findViewById(R.id.tv_close);
        tvClose.setOnClickListener((view) -> {
            dialogPlus.dismiss();
        });



        TextView tvSave = holderView.findViewById(R.id.tv_save);
        // Save needs a selection, tells the listener, then closes; close only dismisses and
        // reports nothing.
        tvSave.setOnClickListener((view) -> {
            if(TextUtils.isEmpty(sn[0])){
                ToastUtils.showToast(context,"请先连接一个已配对的蓝牙设备并在测试通过后保存");
                return;
            }
            if(listener!=null){
                listener.onSave(sn[0]);
            }
            dialogPlus.dismiss();
        });

        dialogPlus.show();
    }

    public void updateTestText(String text){
        if(tvTest!=null){
            tvTest.setText(text);
        }
    }

    /**
     * A null list leaves the buttons as they are. Otherwise every button is replaced, and none of
     * the new ones is checked, whatever the saved serial is.
     */
    public void refreshSnList(List<String> snList){
        if(snList==null){
            return;
        }
        radioGroup.removeAllViews();
        for (String sn:snList){
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.radio_button, null);
            radioButton.setText(sn);
            radioGroup.addView(radioButton);
        }
    }

    /**
     * Returns false until showDialog has created the dialog.
     */
    public boolean isShowing() {
        if(dialogPlus==null){
            return false;
        }
        return dialogPlus.isShowing();
    }



    public interface DeviceSelectAction {
        void onSave(String sn);
        void onSelect(String sn, BluetoothPrinterSettingsDialog dialog);
        void onTest(String sn);
        void onAddClick();
    }
}
