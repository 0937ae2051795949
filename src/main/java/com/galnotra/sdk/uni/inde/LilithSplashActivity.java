/*
 * Shows the splash.png image from assets full screen while a background thread counts time. Once
 * enough foreground time has passed it starts the main activity by intent action and finishes.
 * onPause and onResume toggle a flag that the thread reads, so time spent in the background does
 * not count. When the image is missing or cannot be decoded, the thread skips the wait and moves
 * on at once.
 */
package com.galnotra.sdk.uni.inde;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class LilithSplashActivity extends Activity {

    // 设置闪屏时间
    private long splashTime = 2000;
    /**
     * Written on the UI thread by onPause and onResume and read by the worker on each tick, to
     * decide whether that tick counts.
     */
    private boolean isPaused = false;
    private boolean hasSplashImage = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lilith_uni_inde_splash_activity);

        AssetManager assetManager = getResources().getAssets();
        Bitmap splashBitmap = null;
        try {
            // A missing asset makes open throw, and the catch leaves splashBitmap null.
            // decodeStream also returns null for data it cannot decode, and either case clears
            // hasSplashImage below.
            InputStream inputStream = assetManager.open("lilith_uni_splash.png");
            splashBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 没有闪屏图片时直接跳过等待
        if (splashBitmap != null)
            ((ImageView) findViewById(R.id.lilith_uni_inde_splash_img)).setImageBitmap(splashBitmap);
        else
            hasSplashImage = false;

        // The worker counts elapsed time in 100 ms steps only while not paused, so 2000 ms means
        // 20 unpaused ticks. While paused the count holds until onResume clears the flag.
        new Thread() {
            @Override
            public void run() {
                try {
                    long splashAlreadyTime = 0;
                    // 设置一个循环
                    while (hasSplashImage && splashAlreadyTime < splashTime) {
                        // 睡眠状态
                        sleep(100);
                        if (!isPaused) {
                            splashAlreadyTime += 100;
                        }
                        Log.i("TAG", "" + splashAlreadyTime);
                    }
                    // The action is the prefix joined directly to the package name with no
                    // separator. For package com.example.game it becomes
                    // com.galnotra.uni.inde.maincom.example.game.
                    Intent mainIntent = new Intent("com.galnotra.uni.inde.main"
                            + getPackageName());
                    startActivity(mainIntent);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // finish runs whether the loop ends normally or sleep is interrupted, so the
                    // splash always closes. After an interrupt, no main activity is started.
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }
}
