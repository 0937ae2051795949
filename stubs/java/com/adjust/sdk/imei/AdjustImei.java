package com.adjust.sdk.imei;

/**
 * Stand-in for the Adjust IMEI plugin, which no registry serves. Reading the IMEI is left to the
 * device; this stand-in reads nothing.
 */
public class AdjustImei {

    public static void readImei() {
    }
}
