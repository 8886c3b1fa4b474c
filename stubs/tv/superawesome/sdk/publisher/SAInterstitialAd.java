// Stand-in for the SuperAwesome SDK's interstitial activity (not served): its close button shows when its timer runs out.
package tv.superawesome.sdk.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class SAInterstitialAd extends Activity {
    /** Null when no close button delay (intent extra "closeButtonDelay", ms) is set. */
    private Timer closeButtonTimer;
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long delay = getIntent().getLongExtra("closeButtonDelay", 0);
        closeButton = new ImageButton(this);
        closeButton.setOnClickListener(v -> finish());
        closeButton.setVisibility(delay > 0 ? View.GONE : View.VISIBLE);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(closeButton);
        setContentView(layout);
        if (delay > 0) {
            closeButtonTimer = new Timer(delay, () -> closeButton.setVisibility(View.VISIBLE));
            closeButtonTimer.start();
        }
    }

    /** The timer is paused on stop and not started again here. */
    @Override
    protected void onStop() {
        super.onStop();
        if (closeButtonTimer != null) closeButtonTimer.stop();
    }

    /** Counts down the milliseconds left (timeout), then tells its listener once and lets it go. */
    public static class Timer {
        private long timeout;
        private Runnable listener;
        private long startedAt;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable done = () -> {
            Runnable finished = listener;
            timeout = 0;
            listener = null;
            finished.run();
        };

        Timer(long timeout, Runnable listener) {
            this.timeout = timeout;
            this.listener = listener;
        }

        public Runnable getListener() {
            return listener;
        }

        public void start() {
            stop();
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(done, timeout);
        }

        void stop() {
            if (!handler.hasCallbacks(done)) return;
            handler.removeCallbacks(done);
            timeout = Math.max(0, timeout - (SystemClock.uptimeMillis() - startedAt));
        }
    }
}
