/*
 * Groups the SDK's fixed values into nested interfaces: result codes, hosts, ports and request
 * paths, notification type numbers, pay type values and attribute keys, lookup keys and store
 * names. Fields of an interface are implicitly public static final, so each value is a
 * compile-time constant that Java copies into the classes that read it. Changing a value therefore
 * means rebuilding every class that uses it, not only this one.
 */
package com.galnotra.sdk.uni.inde;

public interface Constants {

    /**
     * Result codes: zero is success and every failure is negative. The numbers are grouped loosely
     * by area (login in the -10s, pay in the -20s, exit and third-party pay in the -30s) but are
     * not in declaration order. Check the whole list for a clash before adding a new one.
     */
    interface ErrorConstants {
        int ERR_SUCCESS = 0;
        int ERR_UNKNOWN = -1;
        int ERR_NETWORK = -2;
        int ERR_SDK_APK_COMMENT_NULL = -100;// apk包中未获取到comment值时
        int ERR_SDK_NOT_INITED = -3;
        int ERR_INIT_FAILED_REQUIRE_LOGIN = -5;
        int ERR_LOGIN_USER_CANCELED = -10;
        int ERR_LOGIN_ON_GOING = -11;
        int ERR_LOGIN_THIRD_PARTY_NOT_INSTALLED = -12;
        int ERR_LOGIN_THIRD_PARTY_NEED_UPDATE = -13;
        int ERR_LOGIN_SWITCH_ACCOUNT = -14;//切换账号
        int ERR_PAY_USER_CANCELED = -20;
        int ERR_PAY_ON_GOING = -21;
        int ERR_PAY_ACTION_TOO_FREQUENT = -22; // 发起支付过于频繁
        int ERR_PAY_LOGIN_INVALID = -23; // 支付登录无效
        int ERR_PAY_THIRD_PARTY_USER_CANCELED = -35; // 取消第三方支付
        int ERR_PAY_THIRD_PARTY_FAILED = -36; // 第三方支付失败
        int ERR_PAY_THIRD_PARTY_ITEM_OWNED = -32; // 第三方商品已拥有
        int ERR_PAY_THIRD_PARTY_ITEM_UNAVAILABLE = -31; // 第三方商品不存在

        int ERR_EXIT_USER_CANCELED = -30;
    }

    /**
     * Debug uses one host with a separate port per service: 7443 general, 8443 pay, 9443 upload
     * and 8070 for the plain-HTTP callback. Release splits services across several hosts on 443,
     * and uses 80 for the HTTP callback; PORT_LOG is also 80.
     */
    interface HttpConstants {

        String PROTOCOL_HTTPS = "https";
        String PROTOCOL_HTTP = "http";

        String HOST_DEBUG = "apptest.gamevendor.example";
        String HOST_LOG_DEBUG = "test.bidata.gamevendor.example";
        String HOST_LOG_RELEASE = "bidata.gamevendor.example";
        String HOST_APP_PAY_RELEASE = "single.gamevendor.example";
        String HOST_APP_RELEASE = "app.gamevendor.example";
        String HOST_CDKEY_RELEASE = "cdkey.gamevendor.example";
        String HOST_RELEASE = "uni.gamevendor.example";
        int PORT_DEBUG = 7443;
        int PAY_PORT_DEBUG = 8443;
        int PORT_LOG = 80;
        int UPLOAD_PORT_DEBUG = 9443;
        int PORT_DEBUG_CALLBACK_HTTP = 8070;
        int PORT_RELEASE = 443;
        int PORT_RELEASE_CALLBACK_HTTP = 80;

        String FILE_AUTH = "/auth";
        String FILE_PAY_QUERY = "/pay/new_query_single_pay"; // 查询支付订单的接口
        String FILE_PAY_ORDER_ID = "/pay/apply_order_id"; // 获取支付订单orderId的接口

        String FILE_THIRD_PARTY_PAY = "/api/sdk/pay/single_apply"; // 执行第三方支付

        String FILE_PAY_APPLY = "/pay/apply";
        String FILE_UPLOAD_RECORD = "/record/upload";
        String FILE_QUERY_RECORD = "/record/download";
        String FILE_QUERY_INIT = "/query";
        String FILE_PHONE_NUM = "/bind/send_code";
        String FILE_PHONE_CODE = "/bind/verify_code";
        String FILE_SHOW_PHONE = "/bind/query_phone";
        String FILE_PAY_CALLBACK = "/pay/callback";
        String FILE_CDKEY_APPLY = "/cdkey/cp/consume";
        String FILE_PAY_REPORT = "/pay/new_report_single_pay";
        String FILE_PAY_REPORT_CHARGE = "/pay/report_charge";
        String FILE_PAY_QUERY_DETAIL = "/pay/query_pay_detail";
        String FILE_PAY_QUERY_SINGLE_DETAIL = "api/sdk/pay/query_single_charge_detail";

        /**
         * Names of the error attribute in a server response and of the code and message fields
         * inside it.
         */
        String ATTR_RESPONSE_ERR = "error";
        String ATTR_RESPONSE_ERR_CODE = "code";
        String ATTR_RESPONSE_ERR_MSG = "message";
    }

    /**
     * These values are not in declaration order (5, 11 and 12 sit out of place). A new type needs a
     * number not already taken here.
     */
    interface NotifyConstants {
        int TYPE_LOGIN = 0;
        int TYPE_PAY = 1;
        int TYPE_QUIT = 2;
        int TYPE_EXIT = 3;
        int TYPE_INIT = 4;
        int TYPE_SKUS = 6;// 查询商品信息
        int TYPE_PHONE_LINKED = 7; // 关联手机返回
        int TYPE_REDEEM = 8; // 兑换返回。
        int TYPE_ONPURCHASERESUME = 9;
        int TYPE_SAVE = 10;// 存档返回
        int TYPE_REQUIRE_SCREEN_CAP = 12;// 截屏分享回调
        int TYPE_LICENSE_CHECK = 11;
        int TYPE_REQUEST_PERMISSION = 5;// 请求权限
    }

    /**
     * The pay type values 3 and 4 stand for the two payment kinds named here; the three string
     * keys name the value, name and description attributes.
     */
    interface PayConstants {
        int TYPE_VALUE_PAY_ALI = 3;
        int TYPE_VALUE_PAY_WECHAT = 4;
        String ATTR_PAY_VALUE = "pay_value";
        String ATTR_PAY_NAME = "pay_name";
        String ATTR_PAY_DESC = "pay_desc";
    }

    /**
     * All key strings share one lowercase prefix and differ only in their tail. Code that reads
     * them matches the string, not the field name, so renaming a field is harmless but editing a
     * string is not.
     */
    interface MetaConstants {
        String KEY_LILITH_UNI_INDE_DEBUG = "lilith_uni_inde_debug";
        String KEY_LILITH_UNI_INDE_APP_ID = "lilith_uni_inde_app_id";
        String KEY_LILITH_UNI_INDE_GAME_ID = "lilith_uni_inde_game_id";
        String KEY_LILITH_UNI_INDE_PROXY = "lilith_uni_inde_proxy";
        String KEY_LILITH_UNI_INDE_GAME_ACT_CLASS = "lilith_uni_inde_game_activity_class";
        String KEY_LILITH_UNI_INDE_THIRD_VERSION = "lilith_uni_inde_third_version";
    }

    /**
     * The strings themselves are the names, spelled as they stand. Correcting a spelling would
     * produce a different name.
     */
    interface TAGConstants {
        String ITEM_ID_PREFERENCES = "itemIdSharePerference";
        String GAMEINSTALL_PREFERENCES = "gameinstall_sharePererence";
        String DISCOUNT_SHARE = "discount_sharePerference";
    }
}
