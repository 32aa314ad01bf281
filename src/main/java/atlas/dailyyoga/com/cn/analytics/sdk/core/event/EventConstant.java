/*
 * Shared constants for event processing: a default query count, plus the string keys for lifecycle
 * event names and their properties. Senders and readers use these so they agree on the same
 * spellings.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

public class EventConstant {
    public static final int DEFAULT_QUERY_COUNT = 30;
    // 流程事件 Properties Key
    public static final String RUN_SECONDS = "run_seconds";
    public static final String EXITED_WAY = "exited_way";
    public static final String IS_FIRST_TIME = "is_first_time";
    public static final String LAUNCH_WAY = "launch_way";
    public static final String _REPORT_ERROR = "_report_error";
    public static final String _APP_INSTALLED = "_app_installed";
    public static final String _APP_LAUNCHED = "_app_launched";
    public static final String _APP_EXITED = "_app_exited";
    public static final String IS_FIRST_DAY = "is_first_day";
    public static final String IS_RESUME_FROM_BACKGROUND = "is_resume_from_background";
}
