/*
 * Delivers each WarningReport to one optional callback, always on the main thread: it calls the
 * callback directly when already on the main looper and otherwise posts to a main-looper Handler.
 * Reports are dropped while no callback is set.
 */
package atlas.dailyyoga.com.cn

import android.os.Handler
import android.os.Looper

/**
 * 警告报告基类，通过回调通知外部
 */
abstract class BaseTrackReportWarning {

    private var reportWarningCallback: WarningReportCallback? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    fun onReportWarning(report: WarningReport) {
        val callback = reportWarningCallback ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onReportWarning(report)
        } else {
            mainHandler.post { callback.onReportWarning(report) }
        }
    }

    /**
     * 设置警告回调
     * @param callback 回调接口
     */
    fun setErrorReportCallback(callback: WarningReportCallback?) {
        this.reportWarningCallback = callback
    }
}
