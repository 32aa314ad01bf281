/*
 * Provides one shared analytics error reporter, configuring the base error-reporting code with its
 * own database name, table name and dispatchers. getInstance returns it; setup then hands every
 * setting to the base init and only afterwards sets distinctId, and only when it is non-empty.
 */
package atlas.dailyyoga.com.cn.analytics.sdk

import android.content.Context
import atlas.dailyyoga.com.cn.BaseTrackReportError
import atlas.dailyyoga.com.cn.util.Dispatcher

class TrackReportError private constructor() : BaseTrackReportError() {

    companion object {
        private const val DB_NAME = "atlas_error_report"
        private const val TABLE_NAME = "atlas_errors"

        @Volatile
        private var instance: TrackReportError? = null

        @JvmStatic
        fun getInstance(): TrackReportError {
            // Returns without locking once created; @Volatile ensures a write made on another
            // thread is seen.
            instance?.let { return it }
            return synchronized(this) {
                // The second check under the lock keeps concurrent first calls from building two
                // instances.
                instance ?: TrackReportError().also { instance = it }
            }
        }
    }

    fun setup(
        context: Context,
        url: String?,
        distinctId: String = "",
        signKey: String,
        signValue: String,
        aesKey: String,
        aesOffset: String,
        startupWindowSec: Long = DEFAULT_STARTUP_WINDOW_SEC,
        batchSize: Int = DEFAULT_BATCH_SIZE,
    ) {
        init(
            context,
            DB_NAME,
            TABLE_NAME,
            url,
            Dispatcher.getErrorReportInstance(),
            Dispatcher.getErrorReportNetworkInstance(),
            signKey,
            signValue,
            aesKey,
            aesOffset,
            startupWindowSec,
            batchSize,
        )
        // An empty distinctId, the default, leaves distinctId unset.
        if (distinctId.isNotEmpty()) {
            this.distinctId = distinctId
        }
    }
}
