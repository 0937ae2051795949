/*
 * Extends the shared UI settings with login-only ones: a background image taken from assets, the
 * login type, and whether an activation code is needed. The asset name and the activation-code
 * setting each have a has-set flag, so copyToBuilder replays only values that were set explicitly,
 * while apply copies them along with their flags. Instances come from the nested Builder, which
 * creates the config up front and writes into it directly.
 */
package com.galnotra.sdk.uni.inde.model;

public class LoginConfig extends UIConfig {

    public boolean hasSetBgAssetFileName = false;
    public String bgAssetFileName;

    // 此次登录的方式
    public LoginType loginType;
    public enum LoginType {
        TYPE_QQ,
        TYPE_WECHAT
    }

    public boolean hasSetNeedActivationCode = false;
    public boolean needActivationCode;

    /**
     * Protected, so outside this class's package and subclasses a login config is made through
     * LoginConfig.Builder.
     */
    protected LoginConfig() {
        super();
    }

    @Override
    public void apply(UIConfig config) {
        super.apply(config);
        // Base fields are copied from any non-null config; the login fields change only when the
        // source is also a LoginConfig, so applying a plain UIConfig leaves them as they were.
        if (config instanceof LoginConfig) {
            LoginConfig loginConfig = (LoginConfig)config;
            hasSetBgAssetFileName = loginConfig.hasSetBgAssetFileName;
            bgAssetFileName = loginConfig.bgAssetFileName;
            hasSetNeedActivationCode = loginConfig.hasSetNeedActivationCode;
            needActivationCode = loginConfig.needActivationCode;
        }
    }

    @Override
    public void copyToBuilder(UIConfig.Builder builder) {
        super.copyToBuilder(builder);
        // The background asset name and the activation-code setting are replayed only when they
        // were set and the target is a login builder.
        if (builder instanceof Builder) {
            LoginConfig.Builder loginBuilder = (Builder)builder;
            if (hasSetBgAssetFileName) {
                loginBuilder.setBackgroundImageAssetName(bgAssetFileName);
            }
            if (hasSetNeedActivationCode) {
                loginBuilder.setNeedActivationCode(needActivationCode);
            }
        }
    }

    /**
     * build returns the same object the setters write to, so calling a setter after build still
     * changes the built config.
     */
    public static class Builder extends UIConfig.Builder {
        public Builder() {
            config = new LoginConfig();
        }

        @Override
        public LoginConfig build() {
            return (LoginConfig)this.config;
        }

        /**
         * Each override narrows the return type, so a chain like
         * setAllowReverse(true).setNeedActivationCode(true) keeps the login setters available.
         */
        @Override
        public Builder setAllowReverse(boolean allowReverse) {
            return (Builder)super.setAllowReverse(allowReverse);
        }

        /**
         * 设置背景图资源
         *
         * @param assetFileName 资源文件放在 assets 目录
         * @return 自身
         */
        public Builder setBackgroundImageAssetName(String assetFileName) {
            ((LoginConfig)config).hasSetBgAssetFileName = true;
            ((LoginConfig)config).bgAssetFileName = assetFileName;
            return this;
        }

        /**
         * 设置背景图路径
         *
         * @param backgroundImagePath 资源文件路径
         * @return 自身
         */
        @Override
        public Builder setBackgroundImagePath(String backgroundImagePath) {
            return (Builder)super.setBackgroundImagePath(backgroundImagePath);
        }

        @Override
        public Builder setIsLandscape(boolean isLandscape) {
            return (Builder)super.setIsLandscape(isLandscape);
        }

        public Builder setLoginType(LoginType loginType) {
            ((LoginConfig)config).loginType = loginType;
            return  this;
        }

        public Builder setNeedActivationCode(boolean needActivationCode) {
            ((LoginConfig)config).hasSetNeedActivationCode = true;
            ((LoginConfig)config).needActivationCode = needActivationCode;
            return this;
        }
    }
}
