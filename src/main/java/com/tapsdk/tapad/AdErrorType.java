/*
 * Defines the SDK's error codes as constants, each with a numeric code and a Chinese description.
 * At class load it indexes them by code, so that fromCode can turn a number back into its
 * constant. The codes are grouped by thousands: 100xxx are general errors, 101xxx initialization
 * errors, and so on up to 109xxx for configuration errors.
 */
package com.tapsdk.tapad;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad 功能相关的错误码
 */
public enum AdErrorType {
    // 通用错误
    SUCCESS(100000, "成功"),
    UNKNOWN_ERROR(100001, "未知错误"),
    INVALID_PARAMETER(100002, "参数无效"),
    INTERNAL_ERROR(100003, "内部错误"),
    NOT_INITIALIZED(100004, "SDK 未初始化"),
    DISPOSED(100005, "资源已释放"),

    // 初始化错误
    INIT_FAILED(101001, "初始化失败"),
    INVALID_MEDIA_ID(101002, "媒体ID无效"),
    INVALID_MEDIA_KEY(101003, "媒体密钥无效"),
    CONTEXT_NULL(101004, "Context 为空"),
    CONFIG_NULL(101005, "配置为空"),
    DUPLICATE_INIT(101006, "重复初始化"),

    // 网络错误
    NETWORK_ERROR(102001, "网络异常"),
    NETWORK_TIMEOUT(102002, "网络超时"),
    NO_NETWORK(102003, "无网络连接"),
    DNS_ERROR(102004, "DNS 解析失败"),
    SSL_ERROR(102005, "SSL 证书错误"),
    SERVER_ERROR(102006, "服务器错误"),

    // 广告加载错误
    LOAD_FAILED(103001, "加载失败"),
    NO_AD_FILL(103002, "无广告填充"),
    INVALID_SPACE_ID(103003, "广告位 ID 无效"),
    REQUEST_TOO_FREQUENT(103004, "请求过于频繁"),
    AD_EXPIRED(103005, "广告已过期"),
    CACHE_FAILED(103006, "缓存失败"),

    // 广告展示错误
    SHOW_FAILED(104001, "展示失败"),
    ACTIVITY_NULL(104002, "Activity 为空"),
    CONTAINER_NULL(104003, "容器视图为空"),
    CONTAINER_INVISIBLE(104004, "容器不可见"),
    ORIENTATION_MISMATCH(104005, "方向不匹配"),
    AD_NOT_READY(104006, "广告未就绪"),
    ALREADY_SHOWN(104007, "广告已展示"),

    // 交互错误
    CLICK_FAILED(105001, "点击失败"),
    LANDING_PAGE_ERROR(105002, "落地页错误"),
    DOWNLOAD_FAILED(105003, "下载失败"),
    INSTALL_FAILED(105004, "安装失败"),
    DEEPLINK_FAILED(105005, "深度链接失败"),

    // 资源错误
    RESOURCE_LOAD_FAILED(106001, "资源加载失败"),
    IMAGE_LOAD_FAILED(106002, "图片加载失败"),
    VIDEO_LOAD_FAILED(106003, "视频加载失败"),
    INSUFFICIENT_STORAGE(106004, "存储空间不足"),
    MEMORY_INSUFFICIENT(106005, "内存不足"),

    // 权限错误
    PERMISSION_DENIED(107001, "权限被拒绝"),
    INSTALL_PERMISSION_DENIED(107002, "安装权限被拒绝"),
    STORAGE_PERMISSION_DENIED(107003, "存储权限被拒绝"),
    NETWORK_PERMISSION_DENIED(107004, "网络权限被拒绝"),

    // 竞价错误
    BIDDING_FAILED(108001, "竞价失败"),
    PRICE_TOO_LOW(108002, "出价过低"),
    BIDDING_TIMEOUT(108003, "竞价超时"),
    INVALID_BIDDING_PARAMS(108004, "竞价参数无效"),

    // 配置错误
    CONFIG_PARSE_ERROR(109001, "配置解析错误"),
    CONFIG_EXPIRED(109002, "配置已过期"),
    FEATURE_DISABLED(109003, "功能已禁用");

    public final int code;
    public final String description;

    public static final Map<Integer, AdErrorType> BY_CODE;

    static {
        // The map is filled in the static block, which runs after every constant exists, and is
        // then wrapped as unmodifiable so callers cannot add or replace entries. If two constants
        // shared a code, put would overwrite the earlier one, and the one declared later would
        // win.
        Map<Integer, AdErrorType> map = new HashMap<>();
        for (AdErrorType error : values()) {
            map.put(error.code, error);
        }
        BY_CODE = Collections.unmodifiableMap(map);
    }

    AdErrorType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * A code missing from the table, such as 0 or 999999, yields UNKNOWN_ERROR instead of null, so
     * callers need no null check.
     */
    public static AdErrorType fromCode(int code) {
        AdErrorType error = BY_CODE.get(code);
        return error != null ? error : UNKNOWN_ERROR;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // This form, for example ErrorCode{code=103002, desc='...'}, is what appears when
        // AdErrorHandler concatenates the type into its log line.
        return "ErrorCode{" +
                "code=" + code +
                ", desc='" + description + '\'' +
                '}';
    }
}
