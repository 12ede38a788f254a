/*
 * Debug dialog that shows the current server and, on confirm, saves and applies the typed one
 * through Constants.saveSERVER.
 */
package cn.valrano.shop.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import cn.valrano.shop.Constants;
import cn.valrano.shop.R;

/**
 * Debug dialog: the back office's address; confirming makes it the server and keeps it.
 */
public class ServerSelectDialog extends BaseDialog {

    private EditText etServer;

    public ServerSelectDialog(Context context) {
        super(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_server_select);
        etServer = findViewById(R.id.et_server);
        // Shows the stored value, which never has a trailing slash.
        etServer.setText(Constants.getSERVER());
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Surrounding spaces are dropped; an empty field leaves the server unchanged, but the
            // dialog still closes.
            String server = etServer.getText().toString().trim();
            if (!server.isEmpty()) {
                Constants.saveSERVER(getContext(), server);
            }
            dismiss();
        });
    }
}
