/*
 * Walks the user through checklist steps one at a time and ends on a review view, with Back/Next
 * buttons, a progress line and a jump list. Callers register steps with addStep and the review
 * with setReview, then call start. Each step carries a Check whose problem() returns null when the
 * step is complete, or a message otherwise. Next will not advance while the current step reports a
 * problem. position runs from 0 to steps.size(), and the value steps.size() means the review is
 * showing. show is the one place that sets position and updates visibility, labels and buttons.
 */
package com.pelmemex.fieldops;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class ToolcheckChecklistFlow extends LinearLayout {
    /**
     * Returns null when the step is complete; any other value is a message shown to the user.
     */
    interface Check { String problem(); }

    private static final int INK = Color.rgb(49, 61, 67);
    private static final int GREEN = Color.rgb(65, 113, 0);

    private static final class Step {
        final String id;
        final String label;
        final String section;
        final View view;
        final Check check;

        Step(String id, String label, String section, View view, Check check) {
            this.id = id; this.label = label; this.section = section; this.view = view; this.check = check;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private final TextView progress;
    private final TextView section;
    private final TextView error;
    private final LinearLayout stage;
    private final Button previous;
    private final Button next;
    private final Button list;
    /**
     * Stays null until setReview is called; show and reveal both tolerate its absence.
     */
    private View review;
    /**
     * Defaults to a no-op. It runs before Next advances and before any jump made from the item
     * list.
     */
    private Runnable onProgress = () -> {};
    private int position;

    ToolcheckChecklistFlow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        progress = text("", 16, true);
        addView(progress);
        section = text("", 14, false);
        addView(section);
        stage = new LinearLayout(context);
        stage.setOrientation(VERTICAL);
        addView(stage, full());
        error = text("", 15, true);
        error.setTextColor(Color.rgb(164, 48, 36));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(error);
        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        previous = button("Back", false);
        next = button("Next", true);
        navigation.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        navigation.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(navigation, full());
        list = button("Item list", false);
        addView(list, full());
        // Back never consults a check, and it is clamped so it cannot go below the first step.
        previous.setOnClickListener(view -> show(Math.max(0, position - 1), true));
        next.setOnClickListener(view -> {
            // Guards the review position, where there is no step to check.
            if (position >= steps.size()) return;
            String problem = steps.get(position).check.problem();
            if (problem != null) { error.setText(problem); return; }
            onProgress.run();
            show(position + 1, true);
        });
        list.setOnClickListener(view -> showList());
    }

    /**
     * Steps appear in the order they are added, and each stays hidden until show selects it. All
     * steps must be added before start.
     */
    void addStep(String id, String label, String section, View view, Check check) {
        steps.add(new Step(id, label, section, view, check));
        view.setVisibility(GONE);
        stage.addView(view, full());
    }

    /**
     * The review view is added to the stage after the steps, and a null callback is replaced with
     * a no-op.
     */
    void setReview(View view, Runnable onProgress) {
        review = view;
        review.setVisibility(GONE);
        stage.addView(review, full());
        this.onProgress = onProgress == null ? () -> {} : onProgress;
    }

    /**
     * Skips past steps that are already complete. For example, if steps 1 and 2 pass and step 3
     * does not, the flow opens on "Item 3 of N". If every step passes, index reaches steps.size()
     * and the review shows. Opening without announce leaves the keyboard and scroll position
     * alone.
     */
    void start() {
        int index = 0;
        while (index < steps.size() && steps.get(index).check.problem() == null) index++;
        show(index, false);
    }

    /**
     * Recounts completion from every check on each call, so the counts stay right after edits made
     * outside the flow.
     */
    void refresh() {
        int completed = 0;
        for (Step step : steps) if (step.check.problem() == null) completed++;
        progress.setText(completed + " of " + steps.size() + " tools checked");
        list.setText("Item list · " + completed + "/" + steps.size());
    }

    /**
     * Opens the first incomplete step with its message, or the review when none is left. The item
     * list uses this, so the review is reached only once every step passes.
     */
    void reviewFirstProblem() {
        for (int i = 0; i < steps.size(); i++) {
            String problem = steps.get(i).check.problem();
            if (problem != null) {
                show(i, true);
                // The message is set after show because show clears the error text.
                error.setText(problem);
                return;
            }
        }
        show(steps.size(), true);
    }

    /**
     * Finds the step whose view contains child and shows it, or shows the review when child lies
     * inside it. If neither contains child, nothing changes.
     */
    void reveal(View child) {
        for (int i = 0; i < steps.size(); i++) {
            if (inside(child, steps.get(i).view)) {
                show(i, false);
                return;
            }
        }
        if (review != null && inside(child, review)) show(steps.size(), false);
    }

    /**
     * Walks up the parent chain. It returns true when child is root itself or one of root's
     * descendants.
     */
    private boolean inside(View child, View root) {
        View value = child;
        while (value != null) {
            if (value == root) return true;
            ViewParent parent = value.getParent();
            value = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    private void show(int value, boolean announce) {
        // Clamps into 0..steps.size(); for example -1 becomes 0 and steps.size()+3 becomes
        // steps.size().
        position = Math.min(Math.max(0, value), steps.size());
        error.setText("");
        for (int i = 0; i < steps.size(); i++) {
            View child = steps.get(i).view;
            child.setVisibility(i == position ? VISIBLE : GONE);
            // Tool cards are told whether they are the visible step; other step views get only the
            // visibility change.
            if (child instanceof ToolcheckToolCard) ((ToolcheckToolCard) child).showReference(i == position);
        }
        boolean reviewing = position == steps.size();
        if (review != null) review.setVisibility(reviewing ? VISIBLE : GONE);
        // steps.get runs only when not reviewing. With no steps, position 0 equals steps.size(),
        // so the review branch is taken and no index error occurs.
        section.setText(reviewing ? "Review, sign and send" : steps.get(position).section + " · Item " + (position + 1) + " of " + steps.size());
        previous.setEnabled(position > 0);
        next.setVisibility(reviewing ? GONE : VISIBLE);
        // With 5 steps, position 4 shows "Review & sign"; every earlier position shows "Next".
        next.setText(position == steps.size() - 1 ? "Review & sign" : "Next");
        refresh();
        if (announce) {
            InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
            // Scroll the nearest enclosing ScrollView so this flow's top is in view.
            post(() -> {
                // Runs in a posted task, after show returns. The loop climbs parents until it
                // reaches a ScrollView or runs out of parents.
                View parent = this;
                while (parent != null && !(parent instanceof ScrollView)) {
                    ViewParent next = parent.getParent();
                    parent = next instanceof View ? (View) next : null;
                }
                if (parent instanceof ScrollView) {
                    int[] ownLocation = new int[2];
                    int[] scrollLocation = new int[2];
                    // The difference of the window y coordinates is the scroll needed; for
                    // example, a flow top at 900 and a scroll view top at 200 scrolls by 700.
                    getLocationInWindow(ownLocation);
                    parent.getLocationInWindow(scrollLocation);
                    ((ScrollView) parent).smoothScrollBy(0, ownLocation[1] - scrollLocation[1]);
                }
            });
        }
    }

    /**
     * Lists every step with a ✓ when complete or a ○ otherwise, followed by a final review entry.
     * Choosing an entry runs onProgress first.
     */
    private void showList() {
        String[] choices = new String[steps.size() + 1];
        for (int i = 0; i < steps.size(); i++) choices[i] = (steps.get(i).check.problem() == null ? "✓ " : "○ ") + steps.get(i).label;
        choices[steps.size()] = "Review, sign and send";
        new AlertDialog.Builder(getContext()).setTitle("Tools in this kit").setItems(choices, (dialog, which) -> {
            onProgress.run();
            if (which == steps.size()) reviewFirstProblem(); else show(which, true);
        }).setNegativeButton("Close", null).show();
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        // Vertical padding is converted from dp, so spacing is the same on every screen density.
        view.setPadding(0, dp(5), 0, dp(5));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Primary buttons get green as the first colour and white as the second; other buttons get the
     * pair reversed.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(getContext());
        button.setText(value);
        FieldUi.button(button, primary ? GREEN : Color.WHITE, primary ? Color.WHITE : GREEN);
        return button;
    }

    /**
     * Returns a new LayoutParams on each call, so no two views share one instance.
     */
    private LayoutParams full() {
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(6), 0, dp(6));
        return layout;
    }

    private int dp(int value) { return FieldUi.dp(getContext(), value); }
}
