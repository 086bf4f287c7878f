/*
 * Builder-style helper: the setters fill in range, loop and duration on one instance, build()
 * turns them into a linear ValueAnimator that rewrites the TextView with one dot per counted step,
 * and stop() cancels it.
 */
package flashlight.led.call.theme.ringstone.views;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Shows "typing" dots in a TextView: the number of dots runs from the start to the end of the
 * range over one duration, repeating when looped, until stop().
 */
public class TypingAnimator {
    private TextView textView;
    /**
     * Defaults are zero to three dots over 1000 ms, played once.
     */
    private int start = 0;
    private int end = 3;
    private boolean loop = false;
    private long duration = 1000;
    private ValueAnimator animator;

    private TypingAnimator(TextView textView) {
        this.textView = textView;
    }

    public static TypingAnimator with(TextView textView) {
        return new TypingAnimator(textView);
    }

    public TypingAnimator setRange(int start, int end) {
        this.start = start;
        this.end = end;
        return this;
    }

    public TypingAnimator setLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public TypingAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * Starts the animation and returns this, so the caller can stop it later.
     */
    public TypingAnimator build() {
        // ofInt truncates, so with 0 to 3 over 1000 ms the text shows no dot for the first third,
        // one and then two dots for the next thirds, and three only at the final frame.
        animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        if (loop) {
            // Only with loop on does it repeat; otherwise the text keeps the last count written.
            animator.setRepeatCount(ValueAnimator.INFINITE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int count = (Integer) animation.getAnimatedValue();
                StringBuilder dots = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    dots.append('.');
                }
                textView.setText(dots.toString());
            }
        });
        animator.start();
        return this;
    }

    public void stop() {
        if (animator != null) {
            // Cancelling leaves whatever dots were last written; a stop before build does nothing.
            animator.cancel();
        }
    }
}
