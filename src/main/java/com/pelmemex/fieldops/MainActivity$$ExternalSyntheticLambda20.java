package com.pelmemex.fieldops;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

/**
 * Click listener that passes the activity, two JSON objects, a string, a button and the clicked
 * view on. References are fixed at construction, but later changes to the JSON objects are seen at
 * click time.
 */
public final class MainActivity$$ExternalSyntheticLambda20 implements View.OnClickListener {
    public final MainActivity f$0;
    public final JSONObject f$1;
    public final JSONObject f$2;
    public final String f$3;
    public final Button f$4;

    public MainActivity$$ExternalSyntheticLambda20(MainActivity mainActivity, JSONObject firstObject, JSONObject secondObject, String str, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = firstObject;
        this.f$2 = secondObject;
        this.f$3 = str;
        this.f$4 = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.$r8$lambda$AAOYMJ_BZjtUZrf5_3ItblpO9BU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
