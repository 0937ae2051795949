/*
 * Count-down timer for a resend button: each tick keeps the button disabled, shows the seconds
 * left and records the remaining milliseconds in LinkPhoneCustomDialog's static time field. When
 * it finishes, the button shows its retry label and becomes clickable again.
 */
package com.galnotra.sdk.uni.inde.dialog;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.widget.Button;

class CustomCountDownTimer extends CountDownTimer {

    public Button button;

    public CustomCountDownTimer(long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onFinish() {
        this.button.setText("重新获取");
        this.button.setClickable(true);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onTick(long millisUntilFinished) {
        this.button.setClickable(false);
        // Integer division truncates, so 59500 ms left shows 59.
        this.button.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        // time is static, so every timer of this class writes to the same value.
        LinkPhoneCustomDialog.time = millisUntilFinished;
    }
}
