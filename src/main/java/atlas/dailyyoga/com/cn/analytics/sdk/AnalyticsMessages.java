/*
 * Queues flush and delete requests onto one background Handler thread and, on flush, uploads
 * stored events in batches. flush() or deleteAll() wraps a code in a Message and hands it to
 * AnalyticsWorker, whose WorkerHandler runs sendData() or DbAdapter.deleteAllEvents() on that
 * thread, so the two never overlap. sendData reads event ids and payload from the "events" table,
 * gzips and URL-encodes the payload, has sendHttpRequest sign the raw payload and post it, then
 * deletes the sent rows once the response is OK. One instance is kept per application context.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import atlas.dailyyoga.com.cn.AdvertAnalyticsNotifier;
import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.WarningReport;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.EventConstant;
import atlas.dailyyoga.com.cn.analytics.sdk.data.adapter.DbAdapter;
import atlas.dailyyoga.com.cn.analytics.sdk.util.TimeUtils;
import atlas.dailyyoga.com.cn.network.HttpMethod;
import atlas.dailyyoga.com.cn.network.RealResponse;
import atlas.dailyyoga.com.cn.network.RequestHelper;
import atlas.dailyyoga.com.cn.remote.SecreteKey;
import atlas.dailyyoga.com.cn.util.DataHelper;
import atlas.dailyyoga.com.cn.util.EncryptionUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 分析管理类，Message消息队列发送和处理事件
 */
public class AnalyticsMessages {

    //TAG
    private static final String TAG = "DataAnalyticsSDK.AnalyticsMessages";

    //常量
    private static final int FLUSH_QUEUE = 3;
    private static final int DELETE_ALL = 4;
    /**
     * Caches one instance per application context; the three-argument getInstance guards it by
     * synchronizing on the map itself.
     */
    private static final Map<Context, AnalyticsMessages> S_INSTANCES = new HashMap<>();
    // 成员变量
    private final Context mContext;
    private final AnalyticsWorker mWorker;
    private final DbAdapter mDbAdapter;
    private final AtlasDataAPI mAtlasDataAPI;
    private final ContextManager mContextManager;
    /**
     * Each diagnostic below is reported at most once per instance: the first upload attempt and
     * the first successful upload. Both flags are set from sendData on the worker thread.
     */
    private volatile boolean mDiagnosticBeforeFired = false;
    private volatile boolean mDiagnosticSuccessFired = false;

    /**
     * Creating the worker here starts its HandlerThread at once, so each new instance owns one
     * background thread for its lifetime.
     */
    private AnalyticsMessages(Context context, AtlasDataAPI atlasDataAPI, ContextManager contextManager) {
        mContext = context;
        mDbAdapter = DbAdapter.getInstance();
        mWorker = new AnalyticsWorker();
        this.mAtlasDataAPI = atlasDataAPI;
        this.mContextManager = contextManager;
    }

    public static AnalyticsMessages getInstance(Context messageContext, AtlasDataAPI atlasDataAPI, ContextManager contextManager) {
        synchronized (S_INSTANCES) {

            // The key is always the application context, so a passed Activity is not retained and
            // all components of one app share the instance. Once cached, later calls return it
            // unchanged even if they pass a different AtlasDataAPI or ContextManager.
            Context appContext = messageContext.getApplicationContext();

            AnalyticsMessages ret;
            if (!S_INSTANCES.containsKey(appContext)) {
                ret = new AnalyticsMessages(appContext, atlasDataAPI, contextManager);
                S_INSTANCES.put(appContext, ret);
            } else {
                ret = S_INSTANCES.get(appContext);
            }

            return ret;
        }
    }

    /**
     * Plain lookup by exact key: it returns null unless this same object was used as the key in
     * the other getInstance, so callers must pass the application context.
     */
    public static AnalyticsMessages getInstance(Context context) {
        return S_INSTANCES.get(context);
    }

    //发送数据给服务端

    private void sendData() {
        //通知外部开始发送数据
        AdvertAnalyticsNotifier.notifyFlush();
        // Without a key nothing can be signed, so the flush stops here after asking the remote
        // manager to fetch config; the events stay stored for a later flush.
        if (mContextManager.getRemoteManager().getSecreteKey() == null) {//防止没有生成secreteKey,需要额外从服务端获取该秘钥
            mContextManager.getRemoteManager().pullSDKConfigFromServer();
            AnalyticsLog.i(TAG, "secreteKey is null or empty.");
            TrackReportError.getInstance().trackReportError(ReportError.SECRET_KEY_NULL, null);
            return;

        }

        // count bounds the loop and afterwards holds whatever cleanupEvents returns, so the loop
        // ends once that is zero or less; httpCount is the retry budget for consecutive failed
        // requests.
        int count = 100;
        int httpCount = 3;
        while (count > 0) {
            String[] eventsData;
            synchronized (mDbAdapter) {
                // Returns ids and payload as a pair for up to EventConstant.DEFAULT_QUERY_COUNT
                // rows; null means nothing to send and ends the loop. Holding the adapter lock
                // keeps this read from interleaving with other code that synchronizes on it.
                eventsData = mDbAdapter.generateDataString("events", EventConstant.DEFAULT_QUERY_COUNT);
            }
            if (eventsData == null) {
                break;
            }
            // Index 0 is the ids as JSON array text, parsed later to delete the sent rows; index 1
            // is the payload that is both signed and sent.
            String eventIds = eventsData[0];
            String rawMessage = eventsData[1];
            AnalyticsLog.i(TAG, "eventIds:" + eventIds);
            AnalyticsLog.i(TAG, "rawMessage:" + rawMessage);

            try {
                AnalyticsLog.i(TAG, "data:" + rawMessage);
                if (!mDiagnosticBeforeFired) {
                    mDiagnosticBeforeFired = true;
                    TrackReportError.getInstance().trackDiagnostic("atlas_AnalyticsMessages_sendHttpRequest_before", "");
                }
                // The payload is gzipped and then URL-encoded as UTF-8, while the signature is
                // computed over the uncompressed rawMessage, so it covers the text, not the bytes
                // on the wire.
                String gzipData = URLEncoder.encode(DataHelper.gzipData(rawMessage), StandardCharsets.UTF_8.name());
                RealResponse realResponse = sendHttpRequest(mAtlasDataAPI.getServerUrl(), rawMessage, gzipData);
                if (realResponse.isOK()) {
                    if (!mDiagnosticSuccessFired) {
                        mDiagnosticSuccessFired = true;
                        TrackReportError.getInstance().trackDiagnostic("atlas_AnalyticsMessages_sendHttpRequest_success", rawMessage);
                    }
                    try {
                        // Rows are deleted only after an OK response, so a failed request leaves
                        // the batch in the table to be read again. A cleanup failure ends the
                        // flush and leaves the rows in place.
                        count = mDbAdapter.cleanupEvents(new JSONArray(eventIds));
                    } catch (Exception e) {
                        AnalyticsLog.printStackTrace(e);
                        TrackReportError.getInstance().trackReportError(ReportError.DB_CLEANUP_FAILED, e.getMessage());
                        return;
                    }
                    // Any success restores the full retry budget for the next batch.
                    httpCount = 3;
                    AnalyticsLog.i(TAG, String.format(TimeUtils.SDK_LOCALE, "Remote request was successful,response data is:%s--count:%s", realResponse.toString(), count));
                } else {
                    // A rejected key clears the cached remote config and refetches it, then ends
                    // this flush; the unsent batch waits for a later flush.
                    if (realResponse.isSecretKeyError()) {
                        if (realResponse.httpCode >= 400) {
                            TrackReportWarning.getInstance().onReportWarning(new WarningReport(realResponse.httpCode, mAtlasDataAPI.getServerUrl(), realResponse.toString()));
                        }
                        TrackReportError.getInstance().trackReportError(ReportError.SECRET_KEY_INVALID, realResponse.toString());
                        AtlasDataAPI.sharedInstance().getContextManager().getRemoteManager().clearRemoteConfig();
                        AtlasDataAPI.sharedInstance().getContextManager().getRemoteManager().pullSDKConfigFromServer();
                        return;
                    } else {
                        TrackReportError.getInstance().trackReportError(ReportError.HTTP_STATUS_ERROR, realResponse.toString());
                        if (realResponse.httpCode >= 400) {
                            TrackReportWarning.getInstance().onReportWarning(new WarningReport(realResponse.httpCode, mAtlasDataAPI.getServerUrl(), realResponse.toString()));
                        }
                    }
                    // Worked example: httpCount starts at 3, so failures one to three decrement it
                    // to 2, 1, 0 and the loop tries again; the fourth consecutive failure sees 0
                    // and returns. count is unchanged on failure, so the loop ends only through
                    // these returns or a later success.
                    if (httpCount <= 0) {

                        return;
                    }
                    httpCount--;
                    AnalyticsLog.i(TAG, String.format(TimeUtils.SDK_LOCALE, "Remote request was successful,response data is:%s--count:%s", realResponse.toString(), count));
                }
            } catch (Exception e) {
                e.printStackTrace();
                TrackReportError.getInstance().trackReportError(ReportError.HTTP_EXCEPTION, e.getMessage());
                return;
            }

        }
    }

    /**
     * 发送http请求
     */

    private RealResponse sendHttpRequest(String urlStr, String rawMessage, String gzipData) {
        // Returns the server response, or on any exception a fresh RealResponse carrying that
        // exception, so sendData always gets a non-null object to inspect.
        RealResponse realResponse;
        try {
            SecreteKey secreteKey = mContextManager.getRemoteManager().getSecreteKey();
            // HMAC over the UTF-8 bytes of the uncompressed payload, keyed with the access secret;
            // sendData has already checked that the key object is non-null.
            String signature = EncryptionUtils.INSTANCE.computeHMAC(
                    rawMessage.getBytes(StandardCharsets.UTF_8),
                    secreteKey.getAccessSecret()
            );
            Map<String, String> headers = new HashMap<>();
            // Key id, algorithm label and signature travel as headers; gzip=1 marks the body as
            // compressed.
            headers.put("X-ATLAS-CRYPTO-ALGO", "HMAC-SHA256");
            headers.put("X-ATLAS-KEY-ID", secreteKey.getAccessKeyId());
            headers.put("X-ATLAS-SIGNATURE", signature);

            headers.put("gzip", "1");
            // Runs synchronously on the worker thread with 30-second connect and read timeouts, so
            // one request can hold back later queued messages for up to about a minute.
            realResponse = new RequestHelper.Builder(HttpMethod.POST, urlStr)
                    .header(headers)
                    .jsonData(gzipData)
                    .connectionTimeout(30 * 1000)
                    .readTimeout(30 * 1000)
                    .executeSync();
        } catch (Exception e) {
            TrackReportError.getInstance().trackReportError(ReportError.ENCRYPTION_ERROR, e.getMessage());
            realResponse = new RealResponse();
            realResponse.exception = e;
        }
        return realResponse;
    }

    //删除所有数据

    public void deleteAll() {
        try {
            // Message.obtain takes a pooled Message; the delete runs later on the worker, after
            // any flush already queued.
            Message m = Message.obtain();
            m.what = DELETE_ALL;

            mWorker.enqueue(m);
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
    }

    public void flush() {
        try {
            Message m = Message.obtain();
            m.what = FLUSH_QUEUE;
            mWorker.enqueue(m);
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
    }

    /**
     * Owns the single background thread; messages run one at a time in the order they were
     * enqueued.
     */
    public class AnalyticsWorker {
        public final Object lock = new Object();

        //通过子线程发送、处理消息
        public final Handler handler;

        public AnalyticsWorker() {
            // The thread is started before getLooper, since getLooper waits until the thread has
            // prepared its Looper.
            HandlerThread thread =
                    new HandlerThread("com.dailyyoga.atlas.android.sdk.AnalyticsMessages.Worker",
                            1);
            thread.start();
            handler = new WorkerHandler(thread.getLooper());
        }

        public void enqueue(Message msg) {
            // Enqueueing only posts to the handler's queue under the lock; the work itself happens
            // later on the worker thread.
            synchronized (lock) {
                if (handler == null) {
                    AnalyticsLog.i(TAG, "Dead worker dropping a message: " + msg.what);
                } else {
                    handler.sendMessage(msg);
                }
            }
        }

        public class WorkerHandler extends Handler {
            public WorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Catching everything keeps the Looper thread alive after a failure, so later
                // flushes still run.
                try {
                    if (msg.what == FLUSH_QUEUE) {
                        sendData();
                    } else if (msg.what == DELETE_ALL) {
                        mDbAdapter.deleteAllEvents();
                    } else {
                        AnalyticsLog.i(TAG, "Unexpected message received by AtlasData worker: " + msg);
                    }
                } catch (Exception e) {
                    AnalyticsLog.i(TAG, "Worker threw an unhandled exception", e);
                    TrackReportError.getInstance().trackReportError(ReportError.INTERNAL_ERROR,
                            "AnalyticsMessages.Worker: " + e.getMessage());
                }
            }
        }
    }

}
