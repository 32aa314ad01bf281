/*
 * Keeps error reports in a database table through ErrorReportDbHelper and uploads them in batches.
 * enqueue and flush post their work to dispatcher, so inserting, counting and picking a batch
 * happen one after another on that single thread. The chosen rows are marked sending, then
 * encrypted and posted on networkDispatcher. An OK response deletes the rows; a non-OK response or
 * an exception puts them back to pending for a later send. Nothing is uploaded until setReportUrl
 * has given a non-empty URL.
 */
package atlas.dailyyoga.com.cn.report

import android.content.Context
import atlas.dailyyoga.com.cn.AnalyticsLog
import atlas.dailyyoga.com.cn.network.HttpMethod
import atlas.dailyyoga.com.cn.network.RequestHelper
import atlas.dailyyoga.com.cn.util.AesUtil
import atlas.dailyyoga.com.cn.util.Dispatcher

/**
 * 错误报告的存储与上报：报告先写入数据库，启动窗口内立即上报，之后攒够一批或 flush 时上报。
 * 自身的失败只记日志，不再上报。
 */
class ErrorReportMessages(
    context: Context,
    dbName: String,
    tableName: String,
    private val dispatcher: Dispatcher,
    private val networkDispatcher: Dispatcher,
    private val signKey: String,
    private val signValue: String,
    private val aesKey: String,
    private val aesOffset: String,
    private val startupWindowSec: Long,
    private val batchSize: Int
) {
    private val tag = "ErrorReportMessages[$tableName]"
    private val dbHelper = ErrorReportDbHelper.getInstance(context, dbName, tableName)
    /**
     * Start of the startup window that enqueue measures against, taken when the object is built.
     */
    private val createdAt = System.currentTimeMillis()

    /**
     * Written by setReportUrl on the caller's thread and read by send on the dispatcher thread, so
     * the write must be visible across threads.
     */
    @Volatile
    private var reportUrl: String? = null

    init {
        // Rows left sending by an earlier process were never confirmed, so they are sent again.
        dispatcher.post { dbHelper.resetAllSending() }
    }

    fun setReportUrl(url: String?) {
        reportUrl = url
    }

    fun getReportUrl(): String? = reportUrl

    fun enqueue(json: String) {
        dispatcher.post {
            dbHelper.insert(json)
            // Seconds become milliseconds here. With startupWindowSec 1, a report enqueued 400 ms
            // after construction is sent at once; one enqueued after 1200 ms is not.
            val inStartupWindow = System.currentTimeMillis() - createdAt < startupWindowSec * 1000
            // Outside the window with batchSize 2, the first pending row waits and the second
            // triggers a send of both.
            if (inStartupWindow || dbHelper.countPending() >= batchSize) {
                send()
            }
        }
    }

    fun flush() {
        dispatcher.post { send() }
    }

    /** Runs on dispatcher: picks one batch, then posts it on networkDispatcher. */
    private fun send() {
        // Read once, so one batch goes to one URL even if setReportUrl runs while the request is
        // built.
        val url = reportUrl
        if (url.isNullOrEmpty()) return
        // A null result means there is nothing to send, and no network task is posted; otherwise
        // the rows are marked before the request leaves.
        val (ids, jsonArray) = dbHelper.queryAndMarkSending(batchSize) ?: return
        networkDispatcher.post {
            try {
                val body = AesUtil.encryptStr(jsonArray, aesKey, aesOffset)
                val response = RequestHelper.Builder(HttpMethod.POST, url)
                    .header(mapOf(signKey to signValue))
                    .jsonData(body)
                    .executeSync()
                if (response.isOK) {
                    dbHelper.delete(ids)
                } else {
                    AnalyticsLog.e(tag, "report failed: $response")
                    dbHelper.resetPending(ids)
                }
            } catch (e: Exception) {
                AnalyticsLog.e(tag, "report failed", e)
                dbHelper.resetPending(ids)
            }
        }
    }
}
