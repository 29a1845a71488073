/*
 * Keeps app-wide colours as mutable static fields that start with light values. apply() reads the
 * saved appearance mode and the system night mode, then overwrites them all. theme() and bars()
 * apply the result to an activity and its window, so apply must run before the fields give dark
 * values.
 */
package com.welnenex.dayalbum;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

final class Look {
    static final int DEEP = Color.rgb(43, 82, 64);
    static boolean dark;
    static int bg = Color.rgb(242, 242, 247);
    static int card = Color.WHITE;
    static int bar = Color.rgb(250, 250, 252);
    static int line = Color.rgb(222, 222, 226);
    static int ink = Color.BLACK;
    static int tint = DEEP;
    static int fill = DEEP;

    /**
     * Reads key "appearance" from prefs file "look", defaulting to 0; name() labels 1 as light, 2
     * as dark and anything else as follow system.
     */
    static int mode(Context context) {
        return context.getSharedPreferences("look", Context.MODE_PRIVATE).getInt("appearance", 0);
    }

    static void setMode(Context context, int mode) {
        context.getSharedPreferences("look", Context.MODE_PRIVATE).edit().putInt("appearance", mode).apply();
    }

    static void apply(Context context) {
        int mode = mode(context);
        int system = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        // Dark only for mode 2, or for mode 0 while the system is in night mode; any other value
        // gives light.
        dark = mode == 2 || (mode == 0 && system == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        bg = dark ? Color.BLACK : Color.rgb(242, 242, 247);
        card = dark ? Color.rgb(28, 28, 30) : Color.WHITE;
        bar = dark ? Color.rgb(18, 18, 20) : Color.rgb(250, 250, 252);
        line = dark ? Color.rgb(58, 58, 60) : Color.rgb(222, 222, 226);
        ink = dark ? Color.WHITE : Color.BLACK;
        tint = dark ? Color.rgb(148, 209, 176) : DEEP;
        fill = dark ? Color.rgb(52, 104, 80) : DEEP;
    }

    static int soft(int color) {
        if (!dark) return color;
        // Weights the channels 3:6:1, inverts and scales by 0.85, then clamps to 120..255, e.g.
        // 0xff717773 gives (339 + 714 + 115) / 10 = 116 and 255 - 98.6 → 156.
        int value = Math.max(120, Math.min(255, (int) (255 - ((Color.red(color) * 3 + Color.green(color) * 6 + Color.blue(color)) / 10) * 0.85f)));
        return Color.rgb(value, value, value);
    }

    static void theme(Activity activity) {
        // Android expects setTheme before the activity's content view is set, so this must run
        // early in onCreate.
        apply(activity);
        activity.setTheme(dark ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar);
    }

    static void bars(Window window) {
        window.setStatusBarColor(card); window.setNavigationBarColor(card);
        // The light flags give dark bar icons over the light card colour; in dark mode 0 clears
        // them.
        window.getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    static String name(int mode) { return mode == 1 ? "라이트" : mode == 2 ? "다크" : "기기 설정 따르기"; }
}
