/*
 * A clickable text item that inflates the landscape or portrait layout depending on
 * Application.isLand. When tapped, it passes its stored value to the listener given in setView.
 * setView must be called before the first click, because the click handler dereferences the
 * listener with !!.
 */
package cn.valrano.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import cn.valrano.shop.Application
import cn.valrano.shop.R

class LocationView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var viewLocationTxt: TextView? = null
    private var mLocation: location? = null
    private var value: String? = null

    init {
        val view: View = if (Application.isLand) {
            LayoutInflater.from(context).inflate(R.layout.view_location_item_land, this)
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_location_item_port, this)
        }
        viewLocationTxt = view.findViewById(R.id.view_location_txt)
        initEvent()
    }

    private fun initEvent() {
        viewLocationTxt!!.setOnClickListener {
            // Sends the value stored by the latest setView call; that value may be null if setView
            // was never called.
            mLocation!!.putValue(value)
        }
    }

    fun setView(`object`: Any, text: String, value: String) {
        viewLocationTxt?.let {
            viewLocationTxt!!.text = text
        }
        this.value = value
        // The first argument must implement location; any other type throws ClassCastException.
        mLocation = `object` as location
    }

    interface location {
        /**
         * 点击了
         */
        fun putValue(value: String?);

    }
}
