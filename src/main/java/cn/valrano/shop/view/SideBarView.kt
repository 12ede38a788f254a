/*
 * A sidebar with order, printer and about entries. Each entry has a clickable frame plus selected
 * and unselected frames, and setView switches their visibility. Clicks are forwarded as "order",
 * "printer" or "other" to the jump listener passed to setView. Order and about clicks first set
 * BaseActivity.activity to "baseActivity". The printer click forwards only when the printer flag
 * given to setView is true.
 */
package cn.valrano.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import cn.valrano.shop.BaseActivity
import cn.valrano.shop.R
import cn.valrano.shop.utils.LogUtils

//显示选中图片，需要的类型
class SideBarView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val TAG = "SideBarView"

    private var sidebarOrderFly: FrameLayout? = null
    private var sidebarOtherFly: FrameLayout? = null
    private var sidebarPrinterFly: FrameLayout? = null

    private var sidebarOrderSelectFly: FrameLayout? = null
    private var sidebarPrinterSelectFly: FrameLayout? = null
    private var sidebarOtherSelectFly: FrameLayout? = null

    private var sidebarOrderNoselectFly: FrameLayout? = null
    private var sidebarPrinterNoselectFly: FrameLayout? = null
    private var sidebarOtherNoselectFly: FrameLayout? = null
    /**
     * Gates the printer entry's click. It defaults to true and is replaced by each setView call.
     */
    private var isPrinter: Boolean? = true
    /**
     * Stays null until setView is called; until then, every click handler skips forwarding.
     */
    private var mJump: jump? = null
    private var tvVersion: TextView? = null

    init {
        val view: View = LayoutInflater.from(context).inflate(R.layout.sidebar_port, this)
        sidebarOrderFly = view.findViewById(R.id.sidebar_order_fly)
        sidebarOtherFly = view.findViewById(R.id.sidebar_other_fly)
        sidebarPrinterFly = view.findViewById(R.id.sidebar_printer_fly)
        sidebarOrderSelectFly = view.findViewById(R.id.sidebar_order_select_fly)
        sidebarPrinterSelectFly = view.findViewById(R.id.sidebar_printer_select_fly)
        sidebarOtherSelectFly = view.findViewById(R.id.sidebar_other_select_fly)
        sidebarOrderNoselectFly = view.findViewById(R.id.sidebar_order_noselect_fly)
        sidebarPrinterNoselectFly = view.findViewById(R.id.sidebar_printer_noselect_fly)
        sidebarOtherNoselectFly = view.findViewById(R.id.sidebar_other_noselect_fly)

        tvVersion = view.findViewById(R.id.tv_version)
        // The version label gets this fixed text rather than a value read from the package.
        tvVersion!!.text = "V1.2.0"

        initEvent()
    }

    private fun initEvent() {
        //点击订单
        sidebarOrderFly!!.setOnClickListener {
            // This is assigned before forwarding, so the listener already sees the new value.
            BaseActivity.activity = "baseActivity"
            mJump?.apply {
                putIntent("order")
            }
        }

        //点击关于
        sidebarOtherFly!!.setOnClickListener {
            BaseActivity.activity = "baseActivity"
            if (mJump != null) {
                mJump!!.putIntent("other")
            }
        }

        //点击打印
        sidebarPrinterFly!!.setOnClickListener {
            // Does nothing when setView passed printer = false, which disables the printer entry.
            if (isPrinter!!) {
                if (mJump != null) {
                    mJump!!.putIntent("printer")
                }
            }
        }
    }

    /**
     * The two-argument form always keeps the printer entry clickable.
     */
    fun setView(`object`: Any, type: String) {
        setView(`object`, type, true)
    }

    //type：order      设置订单页面被选中
    //type：other:     设置关于页面被选中
    fun setView(`object`: Any, type: String, printer: Boolean) {
        // The caller must implement jump; otherwise this cast throws ClassCastException.
        mJump = `object` as jump
        this.isPrinter = printer

        LogUtils.w(TAG, "Type=$type")
        // Every branch sets all six state frames, so exactly one entry appears selected. For
        // example, type "order" shows the order selected frame and the unselected frames of
        // printer and about.
        if (type == "order") {
            sidebarOtherSelectFly!!.visibility = View.GONE
            sidebarOtherNoselectFly!!.visibility = View.VISIBLE
            sidebarPrinterSelectFly!!.visibility = View.GONE
            sidebarPrinterNoselectFly!!.visibility = View.VISIBLE
            sidebarOrderNoselectFly!!.visibility = View.GONE
            sidebarOrderSelectFly!!.visibility = View.VISIBLE
        } else if (type == "other") {
            sidebarOtherSelectFly!!.visibility = View.VISIBLE
            sidebarPrinterNoselectFly!!.visibility = View.VISIBLE
            sidebarOrderSelectFly!!.visibility = View.GONE
            sidebarOtherNoselectFly!!.visibility = View.GONE
            sidebarPrinterSelectFly!!.visibility = View.GONE
            sidebarOrderNoselectFly!!.visibility = View.VISIBLE
        } else {
            sidebarOtherNoselectFly!!.visibility = View.VISIBLE
            sidebarPrinterNoselectFly!!.visibility = View.GONE
            sidebarOrderSelectFly!!.visibility = View.GONE
            sidebarOtherSelectFly!!.visibility = View.GONE
            sidebarPrinterSelectFly!!.visibility = View.VISIBLE
            sidebarOrderNoselectFly!!.visibility = View.VISIBLE
        }
    }

    interface jump {
        fun putIntent(value: String?)
    }
}
