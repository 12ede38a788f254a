/*
 * Support-phone dialog. It reads the service number from the resources, shows it and, on call,
 * closes itself and hands the number to the dialer.
 */
package cn.valrano.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import cn.valrano.shop.dialog.BaseDialog;

/**
 * The support-phone dialog that every printer screen's "call" text opens: it shows the service
 * number and, on request, hands it to the dialer.
 */
public class CustomDialog extends BaseDialog {

    public CustomDialog(Context context) {
        // Theme 0 makes Dialog use the context's default dialog theme.
        super(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_service);
        final String phone = getContext().getString(R.string.service_phone);
        ((TextView) findViewById(R.id.tv_service_phone)).setText(phone);
        findViewById(R.id.tv_service_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_service_call).setOnClickListener(v -> {
            dismiss();
            // ACTION_DIAL only fills in the dialer, so no call permission is needed and the user
            // still confirms the call.
            getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        });
    }

    public void showDialog() {
        // Keeps a second show from stacking when the call text is tapped twice.
        if (!isShowing()) {
            show();
        }
    }
}
