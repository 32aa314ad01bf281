package atlas.dailyyoga.com.cn;

/**
 * SDK 警告上报的回调接口
 */
public interface WarningReportCallback {
    /**
     * 当 SDK 内部有警告产生时回调
     * @param warning 警告实体
     */
    void onReportWarning(WarningReport warning);
}
