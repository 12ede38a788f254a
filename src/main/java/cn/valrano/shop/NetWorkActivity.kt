/*
 * Blocks the user while the device has no network. On each resume it starts a Timer that checks
 * NetStateUtils every 5 seconds and finishes the activity once a connection is found. While
 * offline it swallows the Back key. The timer is replaced on every resume and cancelled in
 * onDestroy.
 */
package cn.valrano.shop

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.WindowManager

import cn.valrano.shop.utils.NetStateUtils

import java.util.Timer
import java.util.TimerTask

class NetWorkActivity : AppCompatActivity() {
    private var timer: Timer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // stop the timer of an earlier resume so it does not keep running
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread. The first check comes 5000 ms after
                // resume and repeats every 5000 ms.
                if (NetStateUtils.hasNetWorkConnection((this@NetWorkActivity))) {
                    this@NetWorkActivity.finish()
                }
            }

        }, 5000, 5000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!NetStateUtils.hasNetWorkConnection(this@NetWorkActivity)) {
                // Returning true consumes Back, so the screen cannot be left while offline.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        timer?.let {
            timer!!.cancel()
        }

        timer = null
        super.onDestroy()
    }
}
