/*
 * A click handler that keeps the activity, item, requirement, evidence label and a button given at
 * construction and, on each click, forwards them with the clicked view to
 * MainActivity.showExamplePhoto.
 */
package com.pelmemex.fieldops;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public final class ExamplePhotoClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject item;
    public final JSONObject requirement;
    public final String evidenceLabel;
    public final Button exampleButton;

    public ExamplePhotoClickListener(MainActivity activity, JSONObject item, JSONObject requirement, String evidenceLabel, Button exampleButton) {
        this.activity = activity;
        this.item = item;
        this.requirement = requirement;
        this.evidenceLabel = evidenceLabel;
        this.exampleButton = exampleButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // exampleButton is passed apart from the clicked view, so the two need not be the same
        // view.
        MainActivity.showExamplePhoto(this.activity, this.item, this.requirement, this.evidenceLabel, this.exampleButton, view);
    }
}
