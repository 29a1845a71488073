/*
 * Plays a one-shot intro animation on top of an activity. show adds a full-screen view to the
 * window's decor view and drives it with a linear 0-to-1 animator, then removes the view when the
 * animation ends. On each animator tick the raw value becomes a drawing progress and a fade-out
 * alpha, and the view is invalidated. onDraw then paints three photo cards that fan in toward a
 * green album, with a check mark and a title. Drawing uses dp units around the inset-adjusted
 * screen centre.
 */
package com.welnenex.dayalbum;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

final class AlbumIntroView extends View {
    private float progress = 0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    AlbumIntroView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Being clickable means the overlay takes touches while it is shown, so they do not reach
        // the content underneath. It is also hidden from accessibility.
        setClickable(true);
    }

    static ValueAnimator show(Activity activity) {
        // With animator duration scale turned off, no overlay is added and null is returned, so
        // callers must handle a null animator.
        if (!ValueAnimator.areAnimatorsEnabled()) return null;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        AlbumIntroView view = new AlbumIntroView(activity);
        // Both -1 values are MATCH_PARENT, so the overlay covers the whole decor view.
        decor.addView(view, new FrameLayout.LayoutParams(-1, -1));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1_120);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            float value = (float) a.getAnimatedValue();
            // Progress stays at 0 for the first 10.7% of the timeline, then rises linearly over
            // the next 62.5% and clamps at 1 from 0.732 on. For example, a value of 0.42 gives
            // (0.42 - 0.107) / 0.625 ≈ 0.5.
            view.progress = Math.min(1f, Math.max(0f, (value - .107f) / .625f));
            // The view stays fully opaque until 84% and then fades linearly to transparent at 1.
            // For example, a value of 0.92 gives (1 - 0.92) / 0.16 = 0.5.
            view.setAlpha(value < .84f ? 1f : Math.max(0f, (1f - value) / .16f));
            view.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after a cancel, so the overlay is removed in that
            // case as well.
            @Override public void onAnimationEnd(Animator animation) { decor.removeView(view); }
        });
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The start waits for the first pre-draw, so it only begins once the view is
                // attached and about to be drawn. The listener removes itself so this runs once.
                // If the window is not visible, the overlay is dropped and the animator is never
                // started.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                if (view.getWindowVisibility() == VISIBLE) animator.start(); else decor.removeView(view);
                return true;
            }
        });
        return animator;
    }

    /**
     * The paint is shared by all drawing steps, so each fill sets its own colour and the FILL
     * style again.
     */
    private void fill(Canvas canvas, int color, float left, float top, float right, float bottom, float radius) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Look.bg);
        float density = getResources().getDisplayMetrics().density;
        WindowInsets windowInsets = getRootWindowInsets();
        Insets insets = windowInsets == null
                ? Insets.NONE
                : windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // The centre is taken inside the area not covered by system bars or a display cutout.
        // centerY is then raised by 20 dp so the album together with the title below it looks
        // centred.
        float centerX = (insets.left + getWidth() - insets.right) / 2f;
        float centerY = (insets.top + getHeight() - insets.bottom) / 2f - dp(20);
        canvas.save();
        canvas.translate(centerX, centerY);
        // From here on, coordinates are dp relative to the centre. For example, the album back
        // spans -64 to 64 dp horizontally.
        canvas.scale(density, density);
        // This is a cubic ease-out: a progress of 0.5 gives 1 - 0.5³ = 0.875, so the cards move
        // quickly at first and then settle.
        float ease = 1f - (float) Math.pow(1f - progress, 3);
        int green = Look.DEEP;
        fill(canvas, green, -64, -65, 64, 85, 15);
        int[] accents = {Color.rgb(212, 176, 110), Color.rgb(148, 186, 171), Color.rgb(122, 163, 184)};
        for (int i = 0; i < 3; i++) {
            // offset is -1, 0 and 1, so the left and right cards mirror each other and the middle
            // card gets no sideways shift or tilt.
            float offset = i - 1;
            canvas.save();
            // At ease 0 the side cards sit 48 dp out and all cards sit 26 dp higher, the middle
            // one 38 dp. At ease 1 they end 5 dp out and 4 dp up.
            canvas.translate(offset * ((1 - ease) * 48 + ease * 5), (-26 - (i == 1 ? 12 : 0)) * (1 - ease) - ease * 4);
            // Side cards turn from 22 degrees down to 3 degrees as ease grows, with the left card
            // turning the opposite way.
            canvas.rotate(offset * ((1 - ease) * 22 + ease * 3));
            fill(canvas, Color.WHITE, -46, -55, 46, 55, 9);
            // The picture area is the accent colour mixed 70% toward white.
            fill(canvas, blend(accents[i], Color.WHITE, .7f), -39, -48, 39, 36, 4);
            paint.setColor(accents[i]);
            // The paint is still in FILL style from the last fill, so the sun and the mountain are
            // solid shapes in the accent colour.
            canvas.drawCircle(20, -28, 9, paint);
            Path mountain = new Path();
            mountain.moveTo(-39, 36);
            mountain.lineTo(-39, 12);
            mountain.lineTo(-12, -17);
            mountain.lineTo(11, 10);
            mountain.lineTo(25, -3);
            mountain.lineTo(39, 14);
            mountain.lineTo(39, 36);
            mountain.close();
            canvas.drawPath(mountain, paint);
            canvas.restore();
        }
        // The front band is drawn after the cards, so it covers their lower part as if they were
        // tucked into the album.
        fill(canvas, green, -64, 36.5f, 64, 87.5f, 12);
        paint.setColor(Color.WHITE);
        // The check mark fades in along with ease, from transparent to opaque.
        paint.setAlpha((int) (255 * ease));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path check = new Path();
        check.moveTo(-9, 61);
        check.lineTo(-2, 68);
        check.lineTo(11, 54);
        canvas.drawPath(check, paint);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Look.ink);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Because of the canvas scale this is 20 dp, multiplied by the user's font scale so the
        // title follows the system text size. Its baseline sits 134 dp below the centre.
        paint.setTextSize(20 * getResources().getConfiguration().fontScale);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("하루앨범", 0, 134, paint);
        canvas.restore();
    }

    /**
     * Rounds to whole pixels. It is used only for the centre offset, which is applied before the
     * canvas is scaled.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Mixes each channel linearly and always returns an opaque colour. An amount of 0 gives first
     * and 1 gives second. For example, a red of 212 mixed with white at 0.7 gives 212 × 0.3 + 255
     * × 0.7 ≈ 242.
     */
    private int blend(int first, int second, float amount) {
        return Color.rgb((int) (Color.red(first) * (1 - amount) + Color.red(second) * amount),
                (int) (Color.green(first) * (1 - amount) + Color.green(second) * amount),
                (int) (Color.blue(first) * (1 - amount) + Color.blue(second) * amount));
    }
}
