package atlas.dailyyoga.com.cn

/**
 * 警告报告
 */
data class WarningReport(
    /**
     * 警告的code
     */
    val code: Int,

    /**
     * 报错url，有可能为空
     */
    val url: String?,

    /**
     * 错误额外信息
     */
    val extraMsg: String?
)
