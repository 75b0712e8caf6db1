/*
 * Spacing tokens in dp, each a multiple of a 4 dp base: common horizontal margin and padding are
 * 12, content-area ones 16.
 */
package miuix.theme.token;

/**
 * Derived fields are computed once at class initialization, so reassigning a base field later
 * leaves them unchanged.
 */
public class ContainerToken {

    /* ==================== 基准间距定义 ==================== */
    // 基础外边距单位，其他外边距均基于此值倍数计算
    public static int MARGIN_BASE_DP = 4;

    // 通用水平外边距
    public static int MARGIN_HORIZONTAL_COMMON = 3 * MARGIN_BASE_DP;

    // 内容区域水平外边距
    public static int CONTENT_MARGIN_HORIZONTAL_COMMON = 4 * MARGIN_BASE_DP;

    // 基础内边距单位
    public static int PADDING_BASE_DP = MARGIN_BASE_DP;

    // 通用水平内边距
    public static int PADDING_HORIZONTAL_COMMON = 3 * PADDING_BASE_DP;

    // 内容区域水平内边距
    public static int CONTENT_PADDING_HORIZONTAL_COMMON = 4 * PADDING_BASE_DP;
}
