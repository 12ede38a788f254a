package cn.valrano.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.LogUtils;

import java.util.List;

/**
 * Adapter for print device rows. Every list element must be a PrintTypeItem, since getExView casts
 * each one.
 */
public class PrintDeviceAdapter<T> extends RootAdapter<T> {

    public static final String TAG = "PrintDeviceAdapter";

    /**
     * Type codes compared with PrintTypeItem.getType(). Any other value sets no icon, so a
     * recycled row keeps its previous icon.
     */
    public static int TYPE_USB_PRINT = 1;
    public static int TYPE_BLUETOOTH_PRINT = 2;
    public static int TYPE_ETH_PRINT = 3;
    public static int TYPE_GPRS_PRINT = 4;


    MyClickListener myClickListener;

    public PrintDeviceAdapter(Context context,MyClickListener myClickListener) {
        super(context);
        this.myClickListener = myClickListener;
    }

    @Override
    public List<T> getList() {
        return super.getList();
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    class ViewHolder {
        ImageView mImageView;
        TextView mDeviceName;
        ImageView mInfoButton;

        ImageView connectStatusImg;
        TextView connectStatusTxt;
        FrameLayout mPrintFly;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        // Only a new row is inflated and bound; a recycled row carries its holder in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.common_list_item, null);
            viewHolder.mImageView = view.findViewById(R.id.print_type_img);
            viewHolder.mDeviceName = view.findViewById(R.id.device_name);
            viewHolder.mInfoButton = view.findViewById(R.id.group_info_img);
            viewHolder.connectStatusImg = view.findViewById(R.id.connect_status_img);
            viewHolder.connectStatusTxt = view.findViewById(R.id.connect_status_txt);
            viewHolder.mPrintFly = view.findViewById(R.id.print_fly);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // A position past the list end returns the row without rebinding it.
        if (mList.size() > position) {
            PrintTypeItem item = (PrintTypeItem) mList.get(position);
            LogUtils.w(TAG,item.getAlias()+"("+item.getDevice()+")");
            viewHolder.mDeviceName.setText(item.getAlias()+"("+item.getDevice()+")");
            // The position travels in the tag so MyClickListener can pass it to myOnClick. It is
            // reset on every bind because rows are reused.
            viewHolder.mPrintFly.setTag(position);
            viewHolder.mPrintFly.setOnClickListener(myClickListener);

            if (item.getType() == TYPE_USB_PRINT) {
                viewHolder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_usb));
            }else if (item.getType() == TYPE_BLUETOOTH_PRINT) {
                viewHolder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bluetooth));
            }else if (item.getType() == TYPE_ETH_PRINT) {
                viewHolder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_eth));
            }else if (item.getType() == TYPE_GPRS_PRINT) {
                viewHolder.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_gprs));
            }

            // The status image is shown only while disconnected.
            if (item.isIsconnect()) {
                viewHolder.connectStatusTxt.setTextColor(context.getResources().getColor(R.color.green));
                viewHolder.connectStatusTxt.setText(context.getString(R.string.connected));
                viewHolder.connectStatusImg.setVisibility(View.GONE);
            }else {
                viewHolder.connectStatusTxt.setTextColor(context.getResources().getColor(R.color.titleBar));
                viewHolder.connectStatusTxt.setText(context.getString(R.string.disconnected));
                viewHolder.connectStatusImg.setVisibility(View.VISIBLE);
            }

        }

        return view;
    }

    /**
     * Click listener that hands myOnClick the position stored in the clicked view's tag. The tag
     * must be an Integer, or the cast in onClick throws.
     */
    public static abstract class MyClickListener implements View.OnClickListener {

        public abstract void myOnClick(int position, View view);

        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }

    }
}
