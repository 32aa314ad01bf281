/*
 * Turns activity start and stop callbacks into app launch and exit events. On the caller's thread,
 * a set of activity hash codes makes sure each activity is counted once per start, then a message
 * is posted to a dedicated HandlerThread. That thread keeps a started-activity counter: going from
 * zero to one tracks "_app_launched", and dropping to zero tracks "_app_exited" with the run time.
 * Each of those events is followed by flushing pending messages and error reports.
 */
package atlas.dailyyoga.com.cn.analytics.core.autotrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.InputData;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentLoader;
import atlas.dailyyoga.com.cn.analytics.sdk.internal.beans.EventType;
import atlas.dailyyoga.com.cn.analytics.sdk.monitor.AtlasDataActivityLifecycleCallbacks;
import atlas.dailyyoga.com.cn.analytics.sdk.util.NumberUtils;
import atlas.dailyyoga.com.cn.analytics.sdk.util.TimeUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ActivityLifecycleCallbacks implements AtlasDataActivityLifecycleCallbacks.SAActivityLifecycleCallbacks {
    private static final String TAG = "DataAnalyticsSDK.ActivityLifecycleCallbacks";
    /**
     * Delayed-init starts have their own code, but the handler treats them exactly like ordinary
     * starts.
     */
    private final int MESSAGE_CODE_START = 100;
    private final int MESSAGE_CODE_START_DELAY = 101;
    private final int MESSAGE_CODE_STOP = 200;
    private final ContextManager mContextManager;

    /**
     * Changed only on the handler thread; for example, A started gives 1 (launch event), B started
     * gives 2, A stopped gives 1, and B stopped gives 0 (exit event).
     */
    private int mStartActivityCount;
    /**
     * elapsedRealtime at the last zero-to-one transition; it is the base for run_seconds, so
     * wall-clock changes do not affect the duration.
     */
    private long mStartTime;
    private Handler mHandler;
    /**
     * False only until the first start message is handled; after that, every launch event reports
     * true.
     */
    private boolean resumeFromBackground = false;
    // Hash codes of the activities that are currently started
    private final Set<Integer> startedActivityHashCodes = new HashSet<>();


    public ActivityLifecycleCallbacks(ContextManager contextManager) {
        this.mContextManager = contextManager;
        initHandler();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AnalyticsLog.i(TAG, "onActivityStarted()--hasActivity：" + hasActivity(activity));
        // The start message is posted before the hash is recorded, and a repeated start for an
        // activity already recorded is ignored, so it cannot raise the counter twice.
        if (!hasActivity(activity)) {
            sendActivityHandleMessage(MESSAGE_CODE_START);
            addActivity(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        AnalyticsLog.i(TAG, "onActivityStopped()--hasActivity：" + hasActivity(activity));
        // Only activities recorded by a start are counted down, which keeps a stop with no
        // matching start from reaching the handler.
        if (hasActivity(activity)) {
            sendActivityHandleMessage(MESSAGE_CODE_STOP);
            removeActivity(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Follows the same dedupe-then-post path as onActivityStarted and differs only in the message
     * code it posts.
     */
    public void onDelayInitStarted(Activity activity) {
        AnalyticsLog.i(TAG, "onDelayInitStarted()--hasActivity：" + hasActivity(activity));
        if (!hasActivity(activity)) {
            sendActivityHandleMessage(MESSAGE_CODE_START_DELAY);
            addActivity(activity);
        }
    }

    private void handleStartedMessage(Message msg) {
        try {
            ++mStartActivityCount;

            AnalyticsLog.i(TAG, "handleStartedMessage()--mStartActivityCount：" + mStartActivityCount);
            // Only the first started activity after the counter was zero produces a launch event;
            // later starts just raise the count.
            if (mStartActivityCount == 1) {
                mStartTime = SystemClock.elapsedRealtime();
                // The stored value is the first launch time in milliseconds as a string; an empty
                // value means no launch was ever recorded, so it is written now.
                String time = PersistentLoader.getInstance().getFirstStartPst().get();
                boolean isFirstTime = TextUtils.isEmpty(time);
                if (isFirstTime) {
                    PersistentLoader.getInstance().getFirstStartPst().commit(System.currentTimeMillis() + "");
                }

                final JSONObject properties = new JSONObject();
                properties.put("is_first_time", isFirstTime);
                properties.put("is_resume_from_background", resumeFromBackground);
                // True on the very first launch, otherwise when the stored first-launch time falls
                // on today; because of short-circuiting, time is parsed only when it is non-empty.
                properties.put("is_first_day", isFirstTime
                        || TimeUtils.isToday(NumberUtils.parseLongSafe(time)));
                properties.put("launch_way",mContextManager.getLaunchWay());
                // The properties are built now on the handler thread and captured by the queued
                // task, so the event carries values from this moment even if the task runs later.
                CoreHelper.getInstance().trackQueueEvent(() -> {
                    InputData inputData = new InputData()
                            .setEventName("_app_launched")
                            .setProperties(properties)
                            .setEventType(EventType.TRACK)
                            .setIsInstant(true);
                    CoreHelper.getInstance().trackEvent(inputData);
                });

                mContextManager.getAnalyticsMessages().flush();
                TrackReportError.getInstance().flush();
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
        // Set outside the try, so it becomes true even if building or tracking the launch event
        // throws.
        resumeFromBackground = true;

    }

    private void handleStoppedMessage(Message msg) {
        try {
            --mStartActivityCount;

            AnalyticsLog.i(TAG, "handleStoppedMessage()--mStartActivityCount：" + mStartActivityCount);

            // A count at or below zero is reset to zero, so the next start counts as 1 and
            // produces a new launch event.
            if (mStartActivityCount <= 0) {
                mStartActivityCount = 0;
                final JSONObject properties = new JSONObject();
                properties.put("run_seconds", Math.round(TimeUtils.duration(mStartTime,
                        SystemClock.elapsedRealtime()).floatValue()));
                CoreHelper.getInstance().trackQueueEvent(() -> {
                    InputData inputData = new InputData()
                            .setEventName("_app_exited")
                            .setProperties(properties)
                            .setEventType(EventType.TRACK)
                            .setIsInstant(true);
                    CoreHelper.getInstance().trackEvent(inputData);
                });

                mContextManager.getAnalyticsMessages().flush();
                TrackReportError.getInstance().flush();

            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
    }

    private void initHandler() {
        try {
            // One looper thread handles every start and stop message in order, so the counter and
            // timestamps need no locking.
            HandlerThread thread = new HandlerThread("ATLAS_DATA_THREAD");
            thread.start();
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_CODE_START:
                        case MESSAGE_CODE_START_DELAY:
                            AnalyticsLog.i(TAG, "handleMessage()--code:" + msg.what);

                            handleStartedMessage(msg);
                            break;
                        case MESSAGE_CODE_STOP:
                            AnalyticsLog.i(TAG, "handleMessage()--code:" + msg.what);
                            handleStoppedMessage(msg);
                            resumeFromBackground = true;

                            break;

                        default:
                            break;
                    }
                }
            };

        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
    }

    private void sendActivityHandleMessage(int messageCode) {
        Message message = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        message.what = messageCode;
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Activities are keyed by hashCode, so the set holds no references to the Activity objects; a
     * null activity is never recorded, and hasActivity returns false for it.
     */
    public void addActivity(Activity activity) {
        if (null != activity) {
            startedActivityHashCodes.add(activity.hashCode());
        }
    }

    public void removeActivity(Activity activity) {
        if (null != activity) {
            startedActivityHashCodes.remove(activity.hashCode());
        }
    }

    public boolean hasActivity(Activity activity) {
        if (null != activity) {
            return startedActivityHashCodes.contains(activity.hashCode());
        } else {
            return false;
        }
    }

}
