/*
 * Builds diagnostic and error records as JSON strings and enqueues them on one ErrorReportMessages
 * instance, which init creates once and which flush delegates to. Until init has run, or while
 * that instance's report URL is null or empty, both track methods return without building
 * anything. Each record gets the current time in milliseconds and, when distinctId is non-empty, a
 * distinct_id field.
 */
package atlas.dailyyoga.com.cn

import android.content.Context

import atlas.dailyyoga.com.cn.report.ErrorReportMessages
import atlas.dailyyoga.com.cn.util.Dispatcher

import org.json.JSONException
import org.json.JSONObject

/**
 * 错误报告基类，负责消息队列和上报逻辑
 */
abstract class BaseTrackReportError {
    /**
     * Volatile so that a queue published by init on one thread is visible to track and flush calls
     * made on other threads.
     */
    @Volatile
    private var messages: ErrorReportMessages? = null

    // 用户 distinct_id，非空时随上报数据一起发送
    @Volatile
    var distinctId: String = ""

    companion object {
        /** 启动窗口时长（秒） */
        const val DEFAULT_STARTUP_WINDOW_SEC = 2 * 60L
        /** 批量上报条数 */
        const val DEFAULT_BATCH_SIZE = 5
    }

    fun init(
        context: Context,
        dbName: String,
        tableName: String,
        url: String?,
        dispatcher: Dispatcher,
        networkDispatcher: Dispatcher,
        signKey: String,
        signValue: String,
        aesKey: String,
        aesOffset: String,
        startupWindowSec: Long = DEFAULT_STARTUP_WINDOW_SEC,
        batchSize: Int = DEFAULT_BATCH_SIZE
    ) {
        // A repeated init is ignored, so the first call's database, dispatchers, keys, URL and
        // batch settings stay in effect.
        if (messages != null) return
        val m = ErrorReportMessages(
            context,
            dbName,
            tableName,
            dispatcher,
            networkDispatcher,
            signKey,
            signValue,
            aesKey,
            aesOffset,
            startupWindowSec,
            batchSize
        )
        // The URL is set before the instance is stored in messages, so a thread that sees a
        // non-null queue also sees its URL.
        m.setReportUrl(url)
        messages = m
    }

    /**
     * 发送诊断信息
     * @param step 步骤名称
     * @param extra 消息内容
     */
    @Throws(JSONException::class)
    fun trackDiagnostic(step: String, extra: String = "") {
        // With init never called, messages is null and reportUrl is null, so the call is a no-op.
        val reportUrl = messages?.getReportUrl()
        if (reportUrl.isNullOrEmpty()) return

        val diagnosticJson = JSONObject()
        diagnosticJson.put("step", step)

        // With the default empty extra, the "msg" key is left out of the record entirely.
        if (extra.isNotEmpty()) {
            diagnosticJson.put("msg", extra)
        }
        diagnosticJson.put("timestamp", System.currentTimeMillis())

        // 加入 distinct_id
        if (distinctId.isNotEmpty()) {
            diagnosticJson.put("distinct_id", distinctId)
        }

        messages?.enqueue(diagnosticJson.toString())
    }

    /**
     * 报告错误信息
     */
    fun trackReportError(error: ReportError, extraMsg: String?) {
        val reportUrl = messages?.getReportUrl()
        if (reportUrl.isNullOrEmpty()) return

        val errorJson = JSONObject()
        // The numeric code is sent as a string, for example 1001 becomes "1001".
        errorJson.put("code", error.code.toString())
        errorJson.put("msg", error.message)

        // Both null and empty extraMsg leave "msgExtra" out of the record.
        if (!extraMsg.isNullOrEmpty()) {
            errorJson.put("msgExtra", extraMsg)
        }
        errorJson.put("timestamp", System.currentTimeMillis())

        // 加入 distinct_id
        if (distinctId.isNotEmpty()) {
            errorJson.put("distinct_id", distinctId)
        }

        messages?.enqueue(errorJson.toString())
    }

    /**
     * 刷新队列
     */
    fun flush() {
        messages?.flush()
    }
}
