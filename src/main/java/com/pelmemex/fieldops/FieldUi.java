package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Shared styling of the code-built screens; green text and fills go through NativeUiPolicy. */
final class FieldUi {
    private static final int PAGE = Color.rgb(245, 248, 241);
    private static final int BORDER = Color.rgb(214, 224, 208);

    /**
     * Called before the first setContentView: light bars with dark icons, drawn edge to edge, and
     * the content frame padded by the bars, cutout and keyboard, so every later page stays clear.
     */
    static void systemBars(Activity activity) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(PAGE);
        window.setNavigationBarColor(PAGE);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        bars.setAppearanceLightStatusBars(true);
        bars.setAppearanceLightNavigationBars(true);
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(android.R.id.content), (content, insets) -> {
            Insets clear = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            content.setPadding(clear.left, clear.top, clear.right, clear.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the whole look from the arguments each time, so restyling a button is safe. */
    static void button(Button button, int fill, int textColor) {
        int background = NativeUiPolicy.fill(fill, NativeUiPolicy.WHITE);
        button.setBackground(shape(button.getContext(), background, background == NativeUiPolicy.WHITE ? BORDER : background));
        button.setTextColor(NativeUiPolicy.ink(textColor, background));
        button.setAllCaps(false);
    }

    static void card(View view, int fill) {
        view.setBackground(shape(view.getContext(), fill, BORDER));
    }

    /** Only the background changes: the caller's padding, filters and input type stay. */
    static void input(EditText input) {
        input.setBackground(shape(input.getContext(), NativeUiPolicy.WHITE, BORDER));
    }

    static TextView badge(Context context, String text, int textColor, int fill) {
        int background = NativeUiPolicy.fill(fill, NativeUiPolicy.WHITE);
        TextView badge = new TextView(context);
        badge.setText(text);
        badge.setTextSize(13);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setTextColor(NativeUiPolicy.ink(textColor, background));
        badge.setBackground(shape(context, background, background));
        badge.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
        return badge;
    }

    private static GradientDrawable shape(Context context, int fill, int border) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, 10));
        shape.setStroke(dp(context, 1), border);
        return shape;
    }
}
