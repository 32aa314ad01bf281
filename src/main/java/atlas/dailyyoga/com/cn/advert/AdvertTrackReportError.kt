/*
 * Provides one shared advert error reporter that configures the base error-reporting code with its
 * own database name, table name and dispatchers. Callers obtain it from getInstance, then call
 * setup, which passes every setting to the base init and afterwards assigns distinctId only when a
 * non-empty one is given.
 */
package atlas.dailyyoga.com.cn.advert

import android.content.Context
import atlas.dailyyoga.com.cn.BaseTrackReportError
import atlas.dailyyoga.com.cn.util.Dispatcher

class AdvertTrackReportError private constructor() : BaseTrackReportError() {

    companion object {
        private const val DB_NAME = "advert_error_report"
        private const val TABLE_NAME = "advert_errors"

        @Volatile
        private var instance: AdvertTrackReportError? = null

        @JvmStatic
        fun getInstance(): AdvertTrackReportError {
            // Lock-free fast path; @Volatile makes an instance created on another thread visible
            // here.
            instance?.let { return it }
            return synchronized(this) {
                // Checked again under the lock so threads that both missed the fast path still
                // create only one instance.
                instance ?: AdvertTrackReportError().also { instance = it }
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
            Dispatcher.getAdvertErrorReportInstance(),
            Dispatcher.getAdvertErrorReportNetworkInstance(),
            signKey,
            signValue,
            aesKey,
            aesOffset,
            startupWindowSec,
            batchSize,
        )
        // The empty default leaves distinctId unset, so an unset id is never passed on.
        if (distinctId.isNotEmpty()) {
            this.distinctId = distinctId
        }
    }
}
