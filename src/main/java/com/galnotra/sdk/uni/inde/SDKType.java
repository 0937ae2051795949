/*
 * Lists the distribution channels the SDK can be built for, each paired with a string that getName
 * returns. Constant names end in INAPP or PREPAY, and several channels appear with both.
 */
package com.galnotra.sdk.uni.inde;

public enum SDKType {

    /**
     * The strings follow no single pattern: some end in _prepay or _inapp, some in a trailing 1,
     * and most in nothing.
     */
    TYPE_HUAWEI_PREPAY("huawei_prepay"),
    TYPE_HUAWEI_INAPP("huawei1"),
    TYPE_BILIBILI_INAPP("bilibili"),
    TYPE_BILIBILI_PREPAY("bilibili_prepay"),
    TYPE_MI_INAPP("xiaomi"),
    TYPE_QIHOO_INAPP("360"),
    TYPE_BAIDU_INAPP("baidu"),
    TYPE_LENOVO_INAPP("lenovo"),
    TYPE_UC_INAPP("uc"),
    TYPE_UC_PREPAY("uc_prepay"),
    TYPE_MEIZU_INAPP("meizu"),
    TYPE_MEIZU_PREPAY("meizu_prepay"),
    TYPE_VIVO_INAPP("vivo_inapp"),
    TYPE_JINLI_INAPP("jinli"),
    TYPE_SISAN_INAPP("sisan"),
    TYPE_YINGYONGBAO_INAPP("yingyongbao"),
    TYPE_COOLPAD_INAPP("coolpad"),
    TYPE_SAMSUNG_INAPP("samsung1"),
    TYPE_OPPO_INAPP("oppo"),
    TYPE_GOOGLE_PREPAY("google"),
    TYPE_GOOGLE_INAPP("google_inapp"),
    TYPE_TAPTAP_INAPP("taptap"),
    TYPE_TAPTAP_PREPAY("taptap_prepay"),
    TYPE_TT_INAPP("tt"),
    TYPE_GUOPAN_INAPP("guopan"),
    TYPE_HYKB_INAPP("hykb");


    /**
     * Distinct from Enum.name(), which returns the identifier. For example, TYPE_TT_INAPP.name()
     * gives TYPE_TT_INAPP, while getName gives tt.
     */
    private String name;

    SDKType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
