/*
 * Holds SDK settings built by chaining: the constructor takes the server URL, app id and config
 * JSON, and each setter stores one option and returns this. Package-private fields are read
 * directly by other SDK classes, such as mAppId and mMaxCacheSize in AtlasDataAPI. getEventUrl and
 * getConfigUrl append a fixed path to the server URL with no separator, so the URL must end with a
 * slash: for a base B ending in /, the event URL is B followed by api/v2/events/batch.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import atlas.dailyyoga.com.cn.BaseTrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.SAPropertyPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加部分配置属性
 * <p>
 * 1、设置 SA 服务器地址
 * 2、打印 SDK 的调试信息【非必需】
 * 3、全局公共属性
 * 4、属性插件
 */
public class SAConfigOptions implements Cloneable {
    String mAesKey;
    String mAesOffset;
    String mReportLogServerURL;
    List<SAPropertyPlugin> mPropertyPlugins;
    long mMaxCacheSize = 32 * 1024 * 1024;//缓存占用存储大小参数Ex 8:8388608 16:16777216 32:33554432
    JSONObject mDynamicProperties;//静态,全局属性
    boolean mLogEnabled;//sdk打印日志，默认不开启
    private String mServerUrl;
    private String mConfigJson;
    String mSignKey;
    String mSignValue;
    /**
     * Both instant-flush defaults come from BaseTrackReportError and can be overridden with the
     * reportLogInstantFlush setters.
     */
    long mReportLogInstantFlushDuration = BaseTrackReportError.DEFAULT_STARTUP_WINDOW_SEC;//即时上传数据请求过期时长
    int mReportLogInstantFlushCount = BaseTrackReportError.DEFAULT_BATCH_SIZE;
    String mLaunchWay;
    String mAppId;

    private SAConfigOptions() {
    }

    public SAConfigOptions(String serverUrl, String appId, String configJson) {
        this.mServerUrl = serverUrl;
        this.mAppId = appId;
        this.mConfigJson = configJson;
    }

    public SAConfigOptions enableLog(boolean enabled) {
        mLogEnabled = enabled;
        return this;
    }

    public SAConfigOptions dynamicProperties(JSONObject dynamicSuperProperties) {
        mDynamicProperties = dynamicSuperProperties;
        return this;
    }

    public SAConfigOptions reportLogServerUrl(String reportLogServerUrl) {
        mReportLogServerURL = reportLogServerUrl;
        return this;
    }

    public SAConfigOptions launchWay(String launchWay) {
        mLaunchWay = launchWay;
        return this;
    }

    public SAConfigOptions registerPropertyPlugin(SAPropertyPlugin propertyPlugin) {
        // The list is created on first registration, so getPropertyPlugins returns null when none
        // were registered; the same plugin can be added more than once.
        if (mPropertyPlugins == null) {
            mPropertyPlugins = new ArrayList<>();
        }
        mPropertyPlugins.add(propertyPlugin);
        return this;
    }

    public SAConfigOptions reportLogSignKey(String reportLogSignKey) {
        mSignKey = reportLogSignKey;
        return this;
    }

    public SAConfigOptions reportLogSignValue(String reportLogSignValue) {
        mSignValue = reportLogSignValue;
        return this;
    }

    public SAConfigOptions reportLogAesKey(String reportLogAesKey) {
        mAesKey = reportLogAesKey;
        return this;
    }

    public SAConfigOptions reportLogAesOffset(String reportLogAesOffset) {
        mAesOffset = reportLogAesOffset;
        return this;
    }

    public SAConfigOptions reportLogInstantFlushDuration(long duration) {
        mReportLogInstantFlushDuration = duration;
        return this;
    }

    public SAConfigOptions reportLogInstantFlushCount(int count) {
        mReportLogInstantFlushCount = count;
        return this;
    }

    public String getEventUrl() {
        StringBuilder sb = new StringBuilder();
        // Plain concatenation, so a null server URL yields the text null followed by the path.
        sb.append(mServerUrl).append("api/v2/events/batch");
        return sb.toString();
    }

    public String getConfigUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(mServerUrl).append("api/v1/keys");
        return sb.toString();
    }

    public String getConfigJson() {
        return mConfigJson;
    }

    public String getReportLogServerURL() {
        return mReportLogServerURL;
    }

    /**
     * This and the three getters below return an empty string for an unset value, never null.
     */
    public String getSignKey() {
        return mSignKey != null ? mSignKey : "";
    }

    public String getSignValue() {
        return mSignValue != null ? mSignValue : "";
    }

    public String getAesKey() {
        return mAesKey != null ? mAesKey : "";
    }

    public String getAesOffset() {
        return mAesOffset != null ? mAesOffset : "";
    }

    public long getReportLogInstantFlushDuration() {
        return mReportLogInstantFlushDuration;
    }

    public int getReportLogInstantFlushCount() {
        return mReportLogInstantFlushCount;
    }

    public List<SAPropertyPlugin> getPropertyPlugins() {
        return mPropertyPlugins;
    }

    public String getLaunchWay() {
        return mLaunchWay;
    }

    @Override
    public String toString() {
        // Leaves out the sign and AES values, so logging this object does not print them.
        return "SAConfigOptions{" +
                "mServerUrl='" + mServerUrl + '\'' +
                ", mAppId='" + mAppId + '\'' +
                ", mLogEnabled=" + mLogEnabled +
                ", mMaxCacheSize=" + mMaxCacheSize +
                ", mDynamicProperties=" + mDynamicProperties +
                '}';
    }

    @Override
    public SAConfigOptions clone() {
        try {
            // Shallow copy: the plugin list and the dynamic properties object are shared between
            // original and clone, so adding a plugin to one shows in both.
            return (SAConfigOptions) super.clone();
        } catch (CloneNotSupportedException e) {

            // Cannot be reached, since the class implements Cloneable.
            throw new AssertionError();
        }
    }
}
