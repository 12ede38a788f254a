/*
 * Shows the error screen with the display kept on. Builds with BuildConfig.debug_webview_enable
 * get an underlined server-address label, and tapping it opens ServerSelectDialog so the server
 * can be switched.
 */
package cn.valrano.shop

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import cn.valrano.shop.dialog.ServerSelectDialog

class ErrorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_error)

        val tvUrl: TextView? = findViewById<TextView>(R.id.tv_url)
        // The label shows Constants.SERVER followed by the switch hint, rendered as underlined
        // HTML.
        tvUrl?.text = Html.fromHtml("<u>${Constants.SERVER}(点此切换服务端地址)</u>")

        // Visibility and the click handler are set only when the debug flag is true; otherwise the
        // label keeps the visibility from its layout.
        if (BuildConfig.debug_webview_enable) {
            tvUrl?.visibility = View.VISIBLE
            tvUrl?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    ServerSelectDialog(this@ErrorActivity).show()
                }
            })
        }
    }
}
