/*
 * Shows four printer type buttons and reports the tapped one to the hosting activity as one of the
 * PRINTER_* strings. One click handler serves every button. It maps the view id to a constant, and
 * any id it does not know, such as the close button, becomes null. The result reaches the activity
 * only when it implements the type interface. If the activity listens to clicks itself, the close
 * button goes to it and this fragment never sends null for it.
 */
package cn.valrano.shop.print;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrano.shop.R;

/**
 * 选择打印机类型。The printer_type values of the server's printer configs are these constants; the
 * picked one goes to the activity's {@link type#selectType}, null when the picker is cancelled.
 */
public class PrintTypeFragment extends Fragment implements View.OnClickListener {

    /**
     * These strings are the server's printer_type values, so changing one breaks matching against
     * stored configs.
     */
    public static final String PRINTER_USB = "usb";
    public static final String PRINTER_BLE = "bluetooth";
    public static final String PRINTER_ETH = "network";
    public static final String PRINTER_GPRS = "gprs";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print_type, container, false);
        view.findViewById(R.id.type_usb).setOnClickListener(this);
        view.findViewById(R.id.type_bluetooth).setOnClickListener(this);
        view.findViewById(R.id.type_network).setOnClickListener(this);
        view.findViewById(R.id.type_gprs).setOnClickListener(this);
        // The close button is the activity's to handle when it listens to clicks.
        view.findViewById(R.id.cancel_info).setOnClickListener(
                getActivity() instanceof View.OnClickListener ? (View.OnClickListener) getActivity() : this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for any view that is not a type button, which turns the close button into a
        // cancel.
        String picked = null;
        int id = v.getId();
        if (id == R.id.type_usb) {
            picked = PRINTER_USB;
        } else if (id == R.id.type_bluetooth) {
            picked = PRINTER_BLE;
        } else if (id == R.id.type_network) {
            picked = PRINTER_ETH;
        } else if (id == R.id.type_gprs) {
            picked = PRINTER_GPRS;
        }
        // Without a type activity the click is ignored, and nothing tells the user.
        if (getActivity() instanceof type) {
            ((type) getActivity()).selectType(picked);
        }
    }

    /**
     * The hosting activity implements this to receive the pick.
     */
    public interface type {
        /**
         * @param type one of the PRINTER_* values, or null when cancelled
         */
        void selectType(String type);
    }
}
