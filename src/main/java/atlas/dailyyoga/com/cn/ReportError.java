/*
 * Lists every error the reporting pipeline can raise, each with a numeric code and a Chinese
 * description. Codes are grouped by stage: 101, 102 and 1002 for keys, 2xxx for sending, 3xxx for
 * data and storage, 4001 for the advert path and 5001 for internal faults. All codes in the list
 * are distinct.
 */
package atlas.dailyyoga.com.cn;

/**
 * 埋点体系中所有可能的错误
 */
public enum ReportError {

    // 1. 密钥层错误
    REQUEST_SECRETE_KEY_FAILURE(101, "密钥阶段：获取密钥失败"),
    SECRETE_KEY_UN_AVAILABLE(102, "密钥阶段：获取的密钥不可用"),
    SECRET_KEY_NULL(1002, "密钥阶段：密钥为空 (可能配置获取失败或未获取)"),
    /**
     * This has the same message as SECRET_KEY_NULL, so callers must tell the two apart by code
     * (91002 vs 1002) or by constant, not by message.
     */
    SECRET_KEY_NULL_ADVERT(91002, "密钥阶段：密钥为空 (可能配置获取失败或未获取)"),

    // 2. 网络发送层错误
    HTTP_EXCEPTION(2001, "发送阶段：HTTP 请求发生异常 (如连接超时)"),
    SECRET_KEY_INVALID(2002, "发送阶段：服务端返回密钥错误 (401 & 4011)"),
    HTTP_STATUS_ERROR(2003, "发送阶段：服务端返回非 200 状态码"),
    ENCRYPTION_ERROR(2004, "发送阶段：加密/签名失败"),

    // 3. 数据准备与存储层错误
    DB_CLEANUP_FAILED(3001, "数据库阶段：上报成功后删除本地数据失败"),
    DATA_PREP_FAILED(3002, "准备阶段：数据序列化或 SQL 查询失败"),
    CONFIG_PARSE_FAILED(3003, "配置阶段：远程配置解析失败"),
    STORAGE_ERROR(3004, "数据库/存储阶段：持久化读写异常"),
    DATA_ASSEMBLE_FAILED(3005, "组装阶段：事件 assemble 异常或返回 null"),
    DATA_CORRUPT(3006, "数据库阶段：本地数据 CRC 校验失败，数据已损坏"),
    DB_INSERT_FAILED(3007, "数据库阶段：事件写入 DB 失败 (ContentProvider 拒绝或 OOM)"),

    // 4. 广告链路特定错误 (4000 - 4999)
    ADVERT_MAX_RETRY(4001, "广告链路：达到最大重试次数仍失败"),

    // 5. 系统与内部错误 (5000 - 5999)
    INTERNAL_ERROR(5001, "SDK 内部错误 (如 Worker 线程崩溃)");

    private final int code;
    private final String message;

    ReportError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: HTTP_EXCEPTION prints as ReportError{code=2001, message='...'} with its Chinese
        // text. name() and valueOf still use the constant name, not this string.
        return "ReportError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
