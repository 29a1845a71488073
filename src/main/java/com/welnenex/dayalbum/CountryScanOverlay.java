/*
 * Shows a full-screen overlay with a spinning dotted globe and an orbiting marker, plus a heading,
 * a detail line that callers can update, and a button that runs a collapse callback. The
 * constructor builds a vertical card centred in the frame. onSizeChanged clamps the card's width,
 * and window insets become padding. The inner Art view loads its points once into a static cache
 * shared by every instance. A repeating animator, throttled to about 30 frames per second,
 * advances a seconds counter that onDraw uses to rotate the points and move the marker. The
 * overlay starts GONE, so the caller must make it visible.
 */
package com.welnenex.dayalbum;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

final class CountryScanOverlay extends FrameLayout {
    private final LinearLayout card;
    private final TextView detail;
    private Runnable collapse;

    /**
     * Null means not yet loaded. After a failed load it holds an empty array, so the load is not
     * retried and the globe draws no dots.
     */
    private static double[][] cachedLand;

    /**
     * Synchronized so that concurrent first calls parse the asset only once. The whole stream is
     * buffered before UTF-8 decoding, so a multi-byte character split across 4096-byte chunks is
     * still decoded intact. Each row needs at least three numbers, and only the first three are
     * kept. A single short or non-numeric row throws JSONException and discards the entire set.
     */
    private static synchronized double[][] loadLand(Context context) {
        if (cachedLand != null) return cachedLand;
        try (InputStream inputStream = context.getAssets().open("globe-land.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            JSONArray rows = new JSONArray(buffer.toString("UTF-8"));
            double[][] points = new double[rows.length()][3];
            for (int i = 0; i < points.length; i++) {
                JSONArray point = rows.getJSONArray(i);
                for (int j = 0; j < 3; j++) {
                    points[i][j] = point.getDouble(j);
                }
            }
            cachedLand = points;
        } catch (IOException | JSONException ignored) {
            cachedLand = new double[0][3];
        }
        return cachedLand;
    }

    CountryScanOverlay(Context context) {
        super(context);
        setBackgroundColor(Look.bg);
        // A clickable view consumes touches, so taps do not reach the views behind the overlay.
        setClickable(true);
        setVisibility(GONE);
        setAccessibilityPaneTitle("여행한 나라 확인");

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), 0, dp(24), dp(14));
        card.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dp(340), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.setMargins(dp(24), dp(16), dp(24), dp(16));
        addView(card, cardParams);

        // Art is fixed at 240 by 210 dp, and onDraw relies on this when it places the globe centre
        // 102 dp from the top.
        card.addView(new Art(context), new LinearLayout.LayoutParams(dp(240), dp(210)));

        TextView heading = label("촬영한 장소를\n확인하고 있어요", 20, Look.dark ? Color.WHITE : 0xff20382b);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setAccessibilityHeading(true);
        card.addView(heading);

        detail = label("사진에 담긴 촬영 위치를 살펴보고 있어요", 14, Look.soft(0xff737a76));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(12);
        card.addView(detail, detailParams);

        Button done = new Button(context);
        done.setText("날짜 먼저 고르기");
        done.setTextSize(15);
        done.setTextColor(Look.tint);
        done.setAllCaps(false);
        done.setBackgroundColor(Color.TRANSPARENT);
        done.setMinHeight(dp(48));
        done.setMinimumHeight(dp(48));
        done.setStateListAnimator(null);
        done.setElevation(0);
        // Until setOnCollapse supplies a listener, the button does nothing.
        done.setOnClickListener(view -> {
            if (collapse != null) collapse.run();
        });
        done.setContentDescription("날짜 먼저 고르기");
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        doneParams.topMargin = dp(18);
        card.addView(done, doneParams);

        // Bars, display cutout and keyboard all become padding, so the card centres within the
        // unobscured area. The insets are returned unconsumed.
        setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    /**
     * Converts dp to pixels. For example, at density 2.75, dp(340) is 340 × 2.75 = 935 px.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    TextView label(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        return view;
    }

    void setOnCollapse(Runnable listener) {
        collapse = listener;
    }

    /**
     * Skips setText when the text is unchanged, which avoids a needless relayout on repeated
     * updates. A null value throws before the comparison.
     */
    void setDetail(String value) {
        if (!value.contentEquals(detail.getText())) {
            detail.setText(value);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) card.getLayoutParams();
        // Keeps the card between 200 and 340 dp wide, leaving 48 dp of margin when possible. At
        // density 3 with no padding, a width of 1080 gives 936, which stays as is. A width of 600
        // gives 456, which is raised to 600.
        params.width = Math.min(dp(340), Math.max(dp(200),
                width - getPaddingLeft() - getPaddingRight() - dp(48)));
        card.setLayoutParams(params);
    }

    private final class Art extends View {
        final double[][] land;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ValueAnimator animator;
        float time;
        long lastFrame;
        long started;

        Art(Context context) {
            super(context);
            land = loadLand(context);
            // 장식용 지구본이므로 접근성 대상에서 뺀다.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Cancels the animator while the view is hidden or system animations are off, which
         * freezes the last drawn frame. Otherwise it starts an animator only if none is running.
         * started is reset on every start, so the globe restarts from its initial angle. The
         * animated fraction is ignored, and the 18-second infinite repeat only keeps update
         * callbacks coming.
         */
        void updateAnimation() {
            if (!isShown() || !ValueAnimator.areAnimatorsEnabled()) {
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                return;
            }
            if (animator != null) return;
            started = SystemClock.uptimeMillis();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(18000L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(value -> {
                long now = SystemClock.uptimeMillis();
                // Drops callbacks that arrive within 33 ms of the last redraw. lastFrame starts at
                // 0, so the first callback always draws.
                if (now - lastFrame < 33) return;
                lastFrame = now;
                time = (now - started) / 1000f;
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            updateAnimation();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancel before detaching so the update listener stops invalidating a view that is no
            // longer attached.
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            updateAnimation();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            updateAnimation();
        }

        void fill(Canvas canvas, int color, float l, float t, float r, float b, float radius) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(l, t, r, b, radius, radius, paint);
        }

        void stroke(Canvas canvas, int color, float l, float t, float r, float b, float width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            canvas.drawOval(l, t, r, b, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scaling the canvas by density lets every coordinate below be written in dp. cx is
            // half the view width in dp.
            float scale = getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.scale(scale, scale);
            float cx = getWidth() / scale / 2f;
            float cy = 102f;
            float radius = 74f;

            paint.setStyle(Paint.Style.FILL);
            // A faint halo fades to transparent at 84 dp. The globe body then gets a diagonal
            // gradient spanning its bounding box, since 28 and 176 are cy minus and plus 74.
            paint.setShader(new RadialGradient(cx, cy, 84f,
                    new int[]{0x0e336e59, 0x00336e59}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, 84f, paint);
            paint.setShader(new LinearGradient(cx - radius, 28, cx + radius, 176,
                    new int[]{0xfffaffff, 0xffdbedeb}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(null);

            // One revolution every 32 seconds, offset by -1.65 rad. For example, at time 8 the
            // turn is 0.5π − 1.65 ≈ −0.08 rad.
            double turn = time * Math.PI * 2.0 / 32.0 - 1.65;
            double cosYaw = Math.cos(turn);
            double sinYaw = Math.sin(turn);
            double lean = 0.16;
            double cosLean = Math.cos(lean);
            double sinLean = Math.sin(lean);
            for (double[] source : land) {
                // Rotates each point about the vertical axis by turn, then tilts it by lean about
                // the horizontal axis. depth is the component toward the viewer, and points at
                // 0.02 or less are behind or on the rim and are skipped.
                double px = source[0] * cosYaw + source[2] * sinYaw;
                double pz = source[2] * cosYaw - source[0] * sinYaw;
                double py = source[1] * cosLean - pz * sinLean;
                double depth = source[1] * sinLean + pz * cosLean;
                if (depth <= 0.02) continue;
                // Nearer dots are more opaque and larger. Depth 1 gives alpha 204 and a 1.1 dp
                // dot, while depth 0.02 gives alpha 49 and about 0.66 dp. Screen y is flipped by
                // subtraction.
                int alpha = (int) ((0.18 + depth * 0.62) * 255);
                paint.setColor(Color.argb(alpha, 51, 110, 89));
                canvas.drawCircle(cx + (float) px * radius,
                        cy - (float) py * radius, (float) (0.65 + depth * 0.45), paint);
            }

            // Draws a faint rim. stroke leaves the paint in STROKE style, so the following drawArc
            // draws a line rather than a wedge.
            stroke(canvas, 0x1f336e59, cx - radius, cy - radius,
                    cx + radius, cy + radius, 0.65f);
            // The marker circles once every 5.5 seconds, starting at −60°, which is upper right
            // because canvas y points down. The arc is a 34.38° tail trailing behind it.
            float angle = (float) (time * Math.PI * 2.0 / 5.5 - Math.PI / 3.0);
            float orbit = 86f;
            paint.setColor(0x26336e59);
            paint.setStrokeWidth(1f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(cx - orbit, cy - orbit, cx + orbit, cy + orbit,
                    (float) Math.toDegrees(angle) - 34.38f, 34.38f, false, paint);
            // Cap is reset so the round cap does not carry into the next frame's drawing.
            paint.setStrokeCap(Paint.Cap.BUTT);
            float x = cx + (float) Math.cos(angle) * orbit;
            float y = cy + (float) Math.sin(angle) * orbit;
            paint.setStyle(Paint.Style.FILL);
            // A 5 dp fading glow is drawn first, then a solid 2 dp dot is drawn on top at the same
            // point.
            paint.setShader(
                    new RadialGradient(x, y, 5f, new int[]{0x47c4a161, 0x00c4a161}, null, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, 5f, paint);
            paint.setShader(null);
            paint.setColor(0xffc4a161);
            canvas.drawCircle(x, y, 2f, paint);
            // Restores the canvas saved before the density scale.
            canvas.restore();
        }
    }
}
