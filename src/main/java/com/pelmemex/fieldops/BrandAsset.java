package com.pelmemex.fieldops;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** The logo shown on the sign-in, home and error pages. */
final class BrandAsset {
    /** sizePx is the width; the height follows the image. */
    static View logo(Context context, int sizePx) {
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.clear_current_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("FieldOps logo");
        logo.setLayoutParams(new ViewGroup.LayoutParams(sizePx, ViewGroup.LayoutParams.WRAP_CONTENT));
        return logo;
    }
}
