/*
 * Static helpers, callable from Java through @JvmStatic. One reads the app's version name from
 * PackageManager. The others report the current time as a formatted string, as milliseconds or as
 * whole seconds.
 */
package cn.valrano.shop.utils

import android.content.Context
import android.content.pm.PackageManager

import java.text.SimpleDateFormat
import java.util.Date

class StringUtils {
    companion object {
        @JvmStatic
        fun getAppVersion(context: Context): String {
            val manager = context.packageManager
            // Stays an empty string when the package lookup throws NameNotFoundException.
            var name = ""
            try {
                val info = manager.getPackageInfo(context.packageName, 0)
                name = info.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return name
        }

        /**
         * 获取当前系统时间
         * @return 返回当前时间
         */
        @JvmStatic
        fun getSystemTime(
        ): String {
            // Uses the default locale and time zone, with three spaces between the date and time
            // parts. A new formatter is made on each call.
            val format = SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss")
            return format.format(Date(System.currentTimeMillis()))
        }

        /**
         * 获取当前毫秒数
         * @return 返回当前时间
         */
        @JvmStatic
        fun getCurrentMillis(
        ): Long {
            return System.currentTimeMillis()
        }

        /**
         * 获取当前秒数
         * @return 返回当前时间
         */
        @JvmStatic
        fun getCurrentSeconds(
        ): Long {
            // Integer division truncates, so 1999 ms gives 1 second.
            return System.currentTimeMillis() / 1000
        }
    }
}
