/*
 * Shows a three-page first-run guide as a vertical layout that is rebuilt from scratch whenever
 * the page changes. render() clears every child and rebuilds a top bar with a back button and
 * three progress bars, a scrolling body with a drawn illustration, a title and text, and a footer
 * button. The mutable step field picks the strings, the button label and which picture Art draws.
 * The back and next handlers change step, report the new value through the changed callback, then
 * call render again; on the last page next disables itself and runs allow instead.
 */
package com.welnenex.dayalbum;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class FirstRunGuideView extends LinearLayout {
    /**
     * TITLES and COPY are both indexed by step, so each must keep three entries to match the 0..2
     * range and the three progress bars.
     */
    private static final String[] TITLES = {"원하는 날짜를\n앨범 하나로",
            "사진은\n기기 안에서만", "사진을 불러올게요"};
    private static final String[] COPY = {"하루의 사진도, 여행한 며칠도.\n날짜를 골라 기본 갤러리에 모아요.",
            "사진과 촬영 위치는 서버로 보내지 않아요.\n원본 사진도 그대로 남아요.", "고른 날짜의 사진을 찾으려면\n사진 접근이 필요해요."};
    /**
     * Copied from Look.fill once, at construction, so a later Look.apply does not recolour this
     * view's button or artwork.
     */
    private final int green = Look.fill;
    private final Runnable allow;
    private final IntConsumer changed;
    private final MainActivity host;
    private final boolean preview;
    /**
     * Current page, 0..2. The button handlers change it, and render and Art.onDraw read it; the
     * starting value comes from the caller unchecked.
     */
    private int step;

    FirstRunGuideView(MainActivity host, int step, boolean preview, IntConsumer changed, Runnable allow) {
        super(host); this.host = host; this.step = step; this.changed = changed; this.allow = allow;
        this.preview = preview; setOrientation(VERTICAL); setBackgroundColor(Look.bg);
        // Pads the whole view by the combined system bar, cutout and keyboard insets so the footer
        // button stays above the keyboard and navigation bar; the insets are returned unconsumed.
        setOnApplyWindowInsetsListener((v, i) -> {
            Insets x = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            setPadding(x.left, x.top, x.right, x.bottom); return i;
        });
        render(); requestApplyInsets();
    }

    /**
     * Rounds dp to pixels, e.g. density 2.75 gives dp(44) = round(121.0) = 121.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    TextView label(String s, int sp, int color) {
        TextView t = new TextView(host); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false); return t;
    }

    void render() {
        // Needed because render runs again on every page change; without it the pages would stack
        // inside this layout.
        removeAllViews();
        LinearLayout top = new LinearLayout(host); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), 0, dp(24), 0);
        addView(top, new LayoutParams(-1, dp(44)));
        ImageButton back = new ImageButton(host); back.setImageDrawable(host.new Symbol("right", Look.tint));
        back.setRotation(180); back.setBackgroundColor(0); back.setContentDescription("이전 안내");
        // INVISIBLE rather than GONE keeps the 44dp slot, so the progress bar does not shift left
        // on the first page.
        back.setVisibility(step == 0 ? View.INVISIBLE : View.VISIBLE);
        // Pre-decrement updates step before the callback sees it; the button is hidden on page 0,
        // so this path cannot take step below 0.
        back.setOnClickListener(v -> { changed.accept(--step); host.haptic(this, false); render(); });
        top.addView(back, new LayoutParams(dp(44), dp(44)));
        LinearLayout steps = new LinearLayout(host); steps.setContentDescription("안내 " + (step + 1) + "/3");
        LayoutParams lp = new LayoutParams(0, dp(4), 1); lp.leftMargin = dp(12); top.addView(steps, lp);
        for (int i = 0; i < 3; i++) {
            View dot = new View(host);
            // Bars up to and including the current page use tint, e.g. step 1 tints bars 0 and 1
            // and leaves bar 2 muted.
            dot.setBackground(host.rounded(i <= step ? Look.tint : (Look.dark ? 0x33ffffff : 0x1f2b5240), 2));
            LayoutParams d = new LayoutParams(0, -1, 1); if (i > 0) d.leftMargin = dp(5);
            steps.addView(dot, d);
        }
        ScrollView scroll = new ScrollView(host); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        // Zero height with weight 1 lets the scroll take all the space between the top bar and the
        // footer, keeping the footer pinned at the bottom.
        addView(scroll, new LayoutParams(-1, 0, 1));
        LinearLayout body = new LinearLayout(host); body.setOrientation(VERTICAL);
        body.setGravity(Gravity.CENTER); body.setPadding(dp(24), dp(12), dp(24), dp(24));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -1));
        // Screens shorter than 700dp get a 150dp picture instead of 210dp, leaving more room for
        // the text.
        boolean shortPhone = getResources().getConfiguration().screenHeightDp < 700;
        body.addView(new Art(), new LayoutParams(-1, dp(shortPhone ? 150 : 210)));
        TextView title = label(TITLES[step], 30, Look.ink); title.setTypeface(null, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        LayoutParams tp = new LayoutParams(-1, -2); tp.topMargin = dp(24); body.addView(title, tp);
        TextView copy = label(COPY[step], 16, Look.soft(0xff717773)); copy.setLineSpacing(dp(3), 1);
        LayoutParams cp = new LayoutParams(-1, -2); cp.topMargin = dp(16); body.addView(copy, cp);
        LinearLayout footer = new LinearLayout(host); footer.setOrientation(VERTICAL);
        footer.setPadding(dp(24), dp(12), dp(24), dp(16)); addView(footer, new LayoutParams(-1, -2));
        Button next = new Button(host); next.setText(step == 2 ? "사진 접근 허용" : "다음");
        next.setTextSize(17); next.setAllCaps(false); next.setTextColor(Color.WHITE); next.setTypeface(null, Typeface.BOLD);
        next.setBackground(host.rounded(green, 27)); next.setStateListAnimator(null);
        next.setMinimumHeight(dp(54)); next.setOnClickListener(v -> {
            host.haptic(this, false);
            // On the last page the button disables itself before allow runs, so repeated taps
            // cannot run it twice; nothing here enables it again.
            if (step < 2) { changed.accept(++step); render(); } else {
                next.setEnabled(false); allow.run();
            }
        });
        footer.addView(next, new LayoutParams(-1, -2));
        // The extra note appears only on the last page, and its wording depends on the preview
        // flag.
        if (step == 2) {
            TextView note = label(preview ? "시안에서는 사진 접근을 요청하지 않아요" : "허용한 사진만 불러와요",
                    12, Look.soft(0xff717773));
            LayoutParams np = new LayoutParams(-1, -2); np.topMargin = dp(8); footer.addView(note, np);
        }
    }

    /**
     * Draws one picture per step in a 240 by 210 design box centred on the view; it is hidden from
     * accessibility services.
     */
    private final class Art extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Art() { super(host); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        void fill(Canvas c, int color, float left, float top, float right, float bottom, float radius) {
            p.setStyle(Paint.Style.FILL); p.setColor(color); c.drawRoundRect(left, top, right, bottom, radius, radius, p);
        }
        @Override protected void onDraw(Canvas c) {
            // Scales the design box to fit both ways, e.g. a 1000x450 px view gives min(450/210,
            // 1000/240) ≈ 2.14; the origin then sits at the view's centre.
            super.onDraw(c); float s = Math.min(getHeight() / 210f, getWidth() / 240f);
            c.save(); c.translate(getWidth() / 2f, getHeight() / 2f); c.scale(s, s);
            if (step == 0) {
                fill(c, green, -65, -70, 65, 72, 18);
                int[] colors = {0xffd4b06e, 0xff94baab, 0xff7aa3b8};
                for (int i = 0; i < 3; i++) {
                    // i - 1 runs -1, 0, 1, fanning the three cards to x offsets -37, 0, 37 and
                    // rotations of -14, 0, 14 degrees.
                    c.save(); c.translate((i - 1) * 37, -25); c.rotate((i - 1) * 14);
                    fill(c, Color.WHITE, -38, -45.5f, 38, 45.5f, 8);
                    // Each channel becomes one third colour and two thirds white, e.g. red 212
                    // gives (212 + 510) / 3 = 240.
                    int color = colors[i]; fill(c, Color.rgb((Color.red(color) + 510) / 3, (Color.green(color) + 510) / 3, (Color.blue(color) + 510) / 3), -32, -39, 32, 29, 3);
                    // The clip keeps the sun and hill inside the photo; the inner restore drops
                    // the clip and the outer one undoes this card's translate and rotate.
                    c.save(); Path photo = new Path(); photo.addRoundRect(-32, -39, 32, 29, 3, 3, Path.Direction.CW); c.clipPath(photo);
                    p.setColor(color); c.drawCircle(15, -21, 7, p);
                    Path hill = new Path(); hill.moveTo(-32, 29); hill.lineTo(-32, 5); hill.lineTo(-10, -15); hill.lineTo(10, 9); hill.lineTo(23, -1); hill.lineTo(32, 13); hill.lineTo(32, 29); hill.close(); c.drawPath(hill, p);
                    c.restore(); c.restore();
                }
                // The Paint is shared, and fill() always switches it to FILL, so stroke style and
                // width must be set again after each fill call.
                fill(c, green, -65, 30, 65, 78, 14); p.setColor(Color.WHITE); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f); p.setStrokeCap(Paint.Cap.ROUND);
                Path check = new Path(); check.moveTo(-9, 54); check.lineTo(-2, 61); check.lineTo(11, 47); c.drawPath(check, p);
            } else if (step == 1) {
                p.setColor(Look.tint); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setStrokeJoin(Paint.Join.ROUND);
                Path shield = new Path(); shield.moveTo(0, -65); shield.lineTo(54, -46); shield.lineTo(54, 8);
                shield.cubicTo(54, 44, 23, 65, 0, 75); shield.cubicTo(-23, 65, -54, 44, -54, 8); shield.lineTo(-54, -46); shield.close();
                c.drawPath(shield, p); Path ok = new Path(); ok.moveTo(-20, 1); ok.lineTo(-4, 18); ok.lineTo(25, -17);
                p.setStrokeWidth(3); c.drawPath(ok, p);
            } else {
                p.setColor(Look.tint); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2);
                // Only the back frame is rotated, inside its own save and restore.
                c.save(); c.rotate(-10); c.drawRoundRect(-56, -40, 44, 45, 8, 8, p); c.restore();
                // The front frame is filled with the background colour first, hiding the part of
                // the back frame it overlaps, before its outline is drawn.
                fill(c, Look.bg, -43, -49, 57, 36, 8); p.setColor(Look.tint); p.setStyle(Paint.Style.STROKE);
                c.drawRoundRect(-43, -49, 57, 36, 8, 8, p); p.setStyle(Paint.Style.FILL); p.setColor(0xff94baab); c.drawCircle(30, -28, 7, p);
                Path hill = new Path(); hill.moveTo(-32, 25); hill.lineTo(-6, -12); hill.lineTo(13, 10); hill.lineTo(28, -2); hill.lineTo(47, 25); hill.close(); c.drawPath(hill, p);
            }
            c.restore();
        }
    }
}
