/*
 * Passes six values, fixed when the listener is built, to MainActivity.openStep on each click,
 * together with the clicked view. Each click uses the same captured values, so a view's listener
 * must be rebuilt to open a different step.
 */
package com.pelmemex.fieldops;

import android.view.View;

import org.json.JSONObject;

public final class StepOpenClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean readOnly;
    public final JSONObject item;
    public final String workActor;
    public final JSONObject step;
    public final JSONObject response;

    /**
     * The JSONObject arguments are kept as references. Changes made to those objects after
     * construction are what openStep receives.
     */
    public StepOpenClickListener(MainActivity activity, boolean readOnly, JSONObject item, String workActor, JSONObject step, JSONObject response) {
        this.activity = activity;
        this.readOnly = readOnly;
        this.item = item;
        this.workActor = workActor;
        this.step = step;
        this.response = response;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.openStep(this.activity, this.readOnly, this.item, this.workActor, this.step, this.response, view);
    }
}
