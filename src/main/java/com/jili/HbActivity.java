package com.jili;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvotor.common.tough.R;
import com.galvotor.proguard.FinishRunnable;

/**
 * The red envelope: open claims it, and the amount shows for a moment before the screen closes;
 * closing it unopened tells the game there is no money this time.
 */
public class HbActivity extends Activity {
    /** What the delayed finish closes. */
    public static class Callback {
        public final Activity hostActivity;

        public Callback(Activity hostActivity) {
            this.hostActivity = hostActivity;
        }
    }

    /**
     * The open envelope screen, where the claim's answer is shown; null when none is open.
     */
    static HbActivity current;
    private boolean claimed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.money);
        current = this;
        findViewById(R.id.btn_open).setOnClickListener(v -> {
            // claimed allows one claim per screen. It also stops onDestroy from reporting "no
            // money" for a screen that was opened.
            if (!claimed) {
                claimed = true;
                MoneyAdsManager.getInstance().getHb(false);
            }
        });
        findViewById(R.id.btn_hongbao_close).setOnClickListener(v -> finish());
    }

    /** The claim's answer: show the amount, then close. */
    void showGot(double amount) {
        findViewById(R.id.hongbao).setVisibility(View.GONE);
        findViewById(R.id.got_money).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.money_content)).setText(getString(com.fun.ad.sdk.R.string.hb_got, amount));
        // The amount stays visible for 1500 ms before the screen finishes.
        new Handler(Looper.getMainLooper()).postDelayed(new FinishRunnable(new Callback(this)), 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer envelope screen keeps its reference.
        if (current == this) {
            current = null;
        }
        if (!claimed && MoneyAdsManager.getInstance().moneyChangedListener != null) {
            MoneyAdsManager.getInstance().moneyChangedListener.onNoMoneyClose();
        }
    }
}
