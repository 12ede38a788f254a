/*
 * A vertical LinearLayout that inflates a product row into itself and shows one product's order
 * number, name, price, quantity and subtotal in its five text views.
 */
package cn.valrano.shop.seconddisplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrano.shop.R;

public class SecondProductView extends LinearLayout{
    private TextView tvOrderNO;
    private TextView tvProductName;
    private TextView tvPrice;
    private TextView tvNum;
    private TextView tvSubtotal;
    public SecondProductView(Context context) {
        // Chains to the two-argument constructor with no attributes, so both creation paths
        // inflate and bind the same views.
        this(context,null);
    }

    @SuppressLint("WrongConstant")
    public SecondProductView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Inflating with this view as root attaches the row's children directly to it, so the
        // findViewById calls below must come after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.product_detail_item,this);
        tvOrderNO=findViewById(R.id.tv_Order_NO);
        tvProductName=findViewById(R.id.tv_product_name);
        tvPrice=findViewById(R.id.tvPrice);
        tvNum=findViewById(R.id.tvNum);
        tvSubtotal=findViewById(R.id.tv_subtotal);
    }

    public void setContent(ProductInfo info){
        tvOrderNO.setText(info.getOrderNo()+"");
        tvProductName.setText(info.getProductName());
        tvPrice.setText(info.getPrice());
        tvNum.setText(info.getNumber());
        tvSubtotal.setText(info.getSubTotal());
    }
}
