package com.pelmemex.fieldops;

import android.view.View;

import org.json.JSONObject;

/**
 * Click listener that passes the activity, a boolean fixed at construction, three JSON objects, a
 * string and the clicked view on. Later changes to the JSON objects are seen at click time.
 */
public final class MainActivity$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final MainActivity f$0;
    public final boolean f$1;
    public final JSONObject f$2;
    public final String f$3;
    public final JSONObject f$4;
    public final JSONObject f$5;

    public MainActivity$$ExternalSyntheticLambda4(MainActivity mainActivity, boolean flag, JSONObject firstObject, String str, JSONObject secondObject, JSONObject thirdObject) {
        this.f$0 = mainActivity;
        this.f$1 = flag;
        this.f$2 = firstObject;
        this.f$3 = str;
        this.f$4 = secondObject;
        this.f$5 = thirdObject;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$i14epIXwRyY3s2vbpX5MCdL_f5I(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
