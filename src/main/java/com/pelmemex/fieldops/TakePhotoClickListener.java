/*
 * Passes six values, captured when the listener is built, to MainActivity.saveStepThenTakePhoto on
 * each click, with the clicked view as the last argument. Every click on one view reuses the same
 * editor, step and evidence requirement, so each evidence button needs its own listener.
 */
package com.pelmemex.fieldops;

import android.view.View;

import org.json.JSONObject;

public final class TakePhotoClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.StepEditor editor;
    public final JSONObject item;
    public final JSONObject step;
    public final JSONObject requirement;
    public final String evidenceLabel;

    /**
     * The editor and JSON objects are held by reference rather than copied. Edits made to them
     * after construction are seen on the next click.
     */
    public TakePhotoClickListener(MainActivity activity, MainActivity.StepEditor editor, JSONObject item, JSONObject step, JSONObject requirement, String evidenceLabel) {
        this.activity = activity;
        this.editor = editor;
        this.item = item;
        this.step = step;
        this.requirement = requirement;
        this.evidenceLabel = evidenceLabel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity.saveStepThenTakePhoto(this.activity, this.editor, this.item, this.step, this.requirement, this.evidenceLabel, view);
    }
}
