package com.galnotra.sdk.logger;

public final class R {
    public static final class raw {
        public static final int	local_log_ips	= 0x7f070000;
    }
}
