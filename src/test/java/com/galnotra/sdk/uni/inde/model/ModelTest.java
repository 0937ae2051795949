/*
 * Round-trip checks for two model classes: PayRequest through its JSON form, and UIConfig through
 * apply and copyToBuilder.
 */
package com.galnotra.sdk.uni.inde.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelTest {

    @Test
    public void payRequestJsonKeepsAnItemSerialPastTheIntRange() {
        // 5000000000 is above Integer.MAX_VALUE, 2147483647, so the value survives the JSON round
        // trip only if it is kept as a long throughout.
        PayRequest request = new PayRequest.Builder().setItemId("coin_100").setItemIdSerial(5000000000L).build();
        assertEquals(5000000000L, PayRequest.fromJSON(request.toJSON()).getItemIdSerial());
    }

    @Test
    public void appliedScreenSettingsKeepAndReplayAllowReverse() {
        UIConfig applied = new UIConfig.Builder().build();
        // allowReverse comes in through apply and must come out again through copyToBuilder into a
        // fresh builder.
        applied.apply(new UIConfig.Builder().setAllowReverse(true).build());
        UIConfig.Builder replayed = new UIConfig.Builder();
        applied.copyToBuilder(replayed);
        assertTrue(replayed.build().allowReverse);
    }
}
