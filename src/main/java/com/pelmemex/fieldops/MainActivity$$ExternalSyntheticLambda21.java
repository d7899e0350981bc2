package com.pelmemex.fieldops;

import android.view.View;

import org.json.JSONObject;

/**
 * Click listener that passes the activity, a StepEditor, three JSON objects, a string and the
 * clicked view on. References are fixed at construction; later changes to those objects are still
 * seen on click.
 */
public final class MainActivity$$ExternalSyntheticLambda21 implements View.OnClickListener {
    public final MainActivity f$0;
    public final MainActivity.StepEditor f$1;
    public final JSONObject f$2;
    public final JSONObject f$3;
    public final JSONObject f$4;
    public final String f$5;

    public MainActivity$$ExternalSyntheticLambda21(MainActivity mainActivity, MainActivity.StepEditor stepEditor, JSONObject firstObject, JSONObject secondObject, JSONObject thirdObject, String str) {
        this.f$0 = mainActivity;
        this.f$1 = stepEditor;
        this.f$2 = firstObject;
        this.f$3 = secondObject;
        this.f$4 = thirdObject;
        this.f$5 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$LbmGxebM3z2Nff56JRrDfDxI6iE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
