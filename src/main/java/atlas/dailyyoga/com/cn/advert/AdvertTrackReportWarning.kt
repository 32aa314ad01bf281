/*
 * Supplies one shared advert warning reporter and adds nothing to the base warning class except
 * lazy creation, using a volatile check followed by a locked recheck.
 */
package atlas.dailyyoga.com.cn.advert

import atlas.dailyyoga.com.cn.BaseTrackReportWarning

class AdvertTrackReportWarning private constructor() : BaseTrackReportWarning() {

    companion object {
        @Volatile
        private var instance: AdvertTrackReportWarning? = null

        @JvmStatic
        fun getInstance(): AdvertTrackReportWarning {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: AdvertTrackReportWarning().also { instance = it }
            }
        }
    }
}
