/*
 * Supplies one shared analytics warning reporter; all behaviour comes from the base warning class,
 * and getInstance creates it once under a lock.
 */
package atlas.dailyyoga.com.cn.analytics.sdk

import atlas.dailyyoga.com.cn.BaseTrackReportWarning

class TrackReportWarning private constructor() : BaseTrackReportWarning() {

    companion object {
        @Volatile
        private var instance: TrackReportWarning? = null

        @JvmStatic
        fun getInstance(): TrackReportWarning {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: TrackReportWarning().also { instance = it }
            }
        }
    }
}
