/*
 * Checks that shareImage saves the photo with a watermark appended below it, scaled to the photo's
 * width, and opens a share chooser for that file through the SDK's content URI. Each share is
 * measured by reading back tempImage.png from the external cache after the chooser has started.
 */
package com.galnotra.sdk.uni.inde.common;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galnotra.sdk.inde.base.MainActivity;
import com.galnotra.sdk.uni.inde.TestSupport;
import com.galnotra.sdk.uni.inde.UniIndeSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {

    /** Shares the photo and answers the saved image's height. */
    private static int shareAndMeasure(MainActivity game, Runnable share) throws Exception {
        share.run();
        AtomicReference<Intent> chooser = new AtomicReference<Intent>();
        idleUntil("the share chooser", () -> {
            // getNextStartedActivity removes the intent it returns, so the second share's wait
            // sees only its own chooser.
            chooser.set(shadowOf(game).getNextStartedActivity());
            return chooser.get() != null;
        });
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the image travels in
        // that intent as EXTRA_STREAM.
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(game.getPackageName() + ".lilith.uni.inde.sdk.provider", uri.getAuthority());
        BufferedImage saved = ImageIO.read(new File(game.getExternalCacheDir(), "tempImage.png"));
        assertEquals(200, saved.getWidth());
        return saved.getHeight();
    }

    @Test
    public void sharesThePhotoWithTheWatermarkScaledBelowIt() throws Exception {
        MainActivity game = TestSupport.startGame(new TestSupport.RecordingObserver());
        File photo = new File(game.getCacheDir(), "photo.png");
        // A 200 x 100 photo: with the 80 x 20 watermark scaled by 200 / 80 = 2.5, the expected
        // height is 100 + 50 = 150, and the width stays 200.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);

        // The default watermark is 80 x 20: scaled to the photo's width, 50 high.
        assertEquals(150, shareAndMeasure(game, () -> UniIndeSDK.getInstance().shareImage(game, photo.getPath())));
        // With a watermark file that does not exist, the saved image keeps the photo's 200 x 100,
        // so nothing is appended below it.
        assertEquals(100, shareAndMeasure(game, () -> UniIndeSDK.getInstance().shareImage(game, photo.getPath(), "no_such_mark.png")));
    }
}
