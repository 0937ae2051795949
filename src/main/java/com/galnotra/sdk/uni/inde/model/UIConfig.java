/*
 * Holds display settings shared by UI screens: landscape orientation, whether reverse switching is
 * allowed, and a background image path. Each value has a has-set flag, so copyToBuilder replays
 * only values set explicitly and leaves the target builder's other values alone. apply copies
 * every value and flag from a non-null source, so a value unset there becomes unset here too.
 */
package com.galnotra.sdk.uni.inde.model;

public class UIConfig {

    public boolean hasSetIsLandscape = false;
    public boolean isLandscape;

    public boolean hasSetAllowReverse = false;
    /**
     * Defaults to false, so an unset allowReverse reads the same as one explicitly set to false;
     * only hasSetAllowReverse tells them apart.
     */
    public boolean allowReverse = false;

    public boolean hasSetBgFilePath = false;
    public String bgFilePath;

    protected UIConfig() {

    }

    public void apply(UIConfig config) {
        if (config != null) {
            hasSetIsLandscape = config.hasSetIsLandscape;
            isLandscape = config.isLandscape;
            hasSetAllowReverse = config.hasSetAllowReverse;
            allowReverse = config.allowReverse;
            hasSetBgFilePath = config.hasSetBgFilePath;
            bgFilePath = config.bgFilePath;
        }
    }

    public void copyToBuilder(Builder builder) {
        if (builder == null) {
            // A null builder is ignored rather than rejected.
            return;
        }
        if (hasSetIsLandscape) {
            builder.setIsLandscape(isLandscape);
        }
        if (hasSetAllowReverse) {
            builder.setAllowReverse(allowReverse);
        }
        if (hasSetBgFilePath) {
            builder.setBackgroundImagePath(bgFilePath);
        }
    }

    public static class Builder {

        /**
         * Protected so a subclass builder can replace it; LoginConfig.Builder's constructor first
         * runs this constructor, which makes a UIConfig, then overwrites it with a LoginConfig.
         */
        protected UIConfig config;

        public Builder() {
            config = new UIConfig();
        }

        /**
         * 构建配置
         *
         * @return 配置
         */
        public UIConfig build() {
            return config;
        }

        /**
         * 设置是否是横屏
         *
         * @param isLandscape 是否是横屏
         * @return 自身
         */
        public Builder setIsLandscape(boolean isLandscape) {
            config.hasSetIsLandscape = true;
            config.isLandscape = isLandscape;
            return this;
        }

        /**
         * 设置是否允许反向切换
         *
         * @param allowReverse 是否允许反向切换
         * @return 自身
         */
        public Builder setAllowReverse(boolean allowReverse) {
            config.hasSetAllowReverse = true;
            config.allowReverse = allowReverse;
            return this;
        }

        /**
         * 设置背景图路径
         *
         * @param backgroundImagePath 资源文件路径
         * @return 自身
         */
        public Builder setBackgroundImagePath(String backgroundImagePath) {
            config.hasSetBgFilePath = true;
            config.bgFilePath = backgroundImagePath;
            return this;
        }
    }
}
