/*
 * Builds one checklist card for a tool. The card holds a title, an optional reference photo loaded
 * off the UI thread, a description, a grid of condition buttons that drive a hidden status
 * spinner, a quantity stepper and a note field that appears on demand. The caller supplies the
 * spinner, its status list and the quantity and note fields, so the card only arranges and updates
 * them. Condition clicks and the note request both go through refreshStatus, which recomputes
 * button colours and which parts show from the spinner's current position. Equipment details
 * appear only after bindEquipment, and equipmentAnswer copies their values into an answer object.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolcheckToolCard extends LinearLayout {
    private static final int INK = Color.rgb(49, 61, 67);
    private static final int GREEN = Color.rgb(65, 113, 0);
    /**
     * One background thread is shared by every card, so reference photos load one at a time in the
     * order they were requested.
     */
    private static final ExecutorService photos = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "toolcheck-reference-photos"));

    private final String label;
    private final Spinner status;
    private final List<String> statuses;
    private final EditText note;
    private final List<Button> conditions = new ArrayList<>();
    private final TextView quantityLabel;
    private final LinearLayout quantityRow;
    private final TextView noteLabel;
    private final Button addNote;
    private final ImageView photo;
    private final TextView photoCaption;
    private boolean noteExpanded;
    /**
     * Counts showReference calls. A finished load is applied only if no later call has raised this
     * number since the load started.
     */
    private int referenceRequest;
    private ToolcheckEquipmentDetails equipment;

    ToolcheckToolCard(Context context, String label, String description, Spinner status,
                      List<String> statuses, EditText quantity, EditText note) {
        super(context);
        this.label = label;
        this.status = status;
        this.statuses = statuses;
        this.note = note;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        FieldUi.card(this, Color.WHITE);

        addView(text(label, 22, true));
        photo = new ImageView(context);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setContentDescription("Reference photo: " + label);
        photo.setVisibility(GONE);
        addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(145)));
        photoCaption = text("", 13, false);
        addView(photoCaption);
        addView(text(description, 15, false));

        // The hidden status spinner holds the selection; the condition buttons set it.
        status.setVisibility(GONE);
        addView(status);
        LinearLayout row = null;
        // Index 0 of statuses gets no button, so button i-1 maps to spinner position i. A new row
        // starts at every odd i: with five statuses, buttons 1 and 2 share the first row and
        // buttons 3 and 4 share the second.
        for (int i = 1; i < statuses.size(); i++) {
            if ((i - 1) % 2 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, full());
            }
            Button button = new Button(context);
            button.setText(conditionLabel(statuses.get(i)));
            FieldUi.button(button, Color.WHITE, GREEN);
            button.setTextSize(14);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            row.addView(button, params);
            conditions.add(button);
            // Copied into a local that never changes, so each listener keeps its own spinner
            // position rather than the loop variable.
            int selected = i;
            button.setOnClickListener(view -> {
                status.setSelection(selected);
                refreshStatus();
            });
        }

        quantityLabel = text("Quantity counted", 16, true);
        addView(quantityLabel);
        quantityRow = new LinearLayout(context);
        quantityRow.setOrientation(HORIZONTAL);
        Button minus = small("−");
        Button plus = small("+");
        minus.setContentDescription("Decrease counted quantity");
        plus.setContentDescription("Increase counted quantity");
        quantityRow.addView(minus, new LinearLayout.LayoutParams(dp(54), LinearLayout.LayoutParams.WRAP_CONTENT));
        quantityRow.addView(quantity, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        quantityRow.addView(plus, new LinearLayout.LayoutParams(dp(54), LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(quantityRow, full());
        minus.setOnClickListener(view -> changeQuantity(quantity, -1));
        plus.setOnClickListener(view -> changeQuantity(quantity, 1));

        noteLabel = text("Note (optional)", 15, true);
        addView(noteLabel);
        addView(note, full());
        addNote = small("Add a note");
        addView(addNote, full());
        addNote.setOnClickListener(view -> {
            noteExpanded = true;
            refreshStatus();
            note.requestFocus();
        });
        // Run once here so that whatever position the spinner already has decides the first
        // colours and visibility.
        refreshStatus();
    }

    void bindEquipment(JSONArray savedEquipment, Runnable change) {
        // The equipment section appears for equipment labels or when any saved equipment is supplied.
        if (ToolcheckEquipmentDetails.isEquipment(label)
                || (savedEquipment != null && savedEquipment.length() > 0)) {
            equipment = new ToolcheckEquipmentDetails(getContext(), label, savedEquipment, change);
            addView(equipment, full());
        }
    }

    /**
     * Adds the equipment values under "equipment" only when the section exists and has at least
     * one value; otherwise the answer comes back untouched. The same object is returned either
     * way.
     */
    JSONObject equipmentAnswer(JSONObject answer) throws Exception {
        if (equipment != null) {
            JSONArray values = equipment.values();
            if (values.length() > 0) {
                answer.put("equipment", values);
            }
        }
        return answer;
    }

    void refreshStatus() {
        int selected = status.getSelectedItemPosition();
        // Position 0, or any position outside the list, means no condition is chosen and gives an
        // empty value that matches none of the special cases below.
        String value = selected > 0 && selected < statuses.size() ? statuses.get(selected) : "";
        for (int i = 0; i < conditions.size(); i++) {
            boolean active = selected == i + 1;
            // The colour follows the chosen value but is used only for the active button; every
            // other button is reset to white with green text.
            int color = "DAMAGED".equals(value) ? Color.rgb(146, 81, 0)
                    : "MISSING".equals(value) ? Color.rgb(164, 48, 36) : GREEN;
            FieldUi.button(conditions.get(i), active ? color : Color.WHITE,
                    active ? Color.WHITE : GREEN);
            conditions.get(i).setSelected(active);
        }
        boolean na = "NA".equals(value);
        quantityRow.setVisibility(na ? GONE : VISIBLE);
        quantityLabel.setVisibility(na ? GONE : VISIBLE);
        // The note shows once it has text, once Add a note has been pressed (noteExpanded is never
        // cleared), or while the status is NA or DAMAGED. The Add a note button shows exactly when
        // the note does not.
        boolean showNote = noteExpanded || !note.getText().toString().trim().isEmpty()
                || na || "DAMAGED".equals(value);
        note.setVisibility(showNote ? VISIBLE : GONE);
        noteLabel.setVisibility(showNote ? VISIBLE : GONE);
        noteLabel.setText(na ? "Why is this not needed?"
                : "DAMAGED".equals(value) ? "Damage / issue (optional)" : "Note (optional)");
        addNote.setVisibility(showNote ? GONE : VISIBLE);
    }

    void showReference(boolean visible) {
        // Every call, including one that hides the photo, outdates any load still running.
        int version = ++referenceRequest;
        photoCaption.setVisibility(visible ? VISIBLE : GONE);
        photo.setImageDrawable(null);
        photo.setVisibility(GONE);
        if (!visible) return;
        photoCaption.setText("Loading reference photograph…");
        // The background task is given the application context, not the view's own context.
        Context appContext = getContext().getApplicationContext();
        photos.execute(() -> {
            Bitmap bitmap = ToolcheckReferencePhoto.forLabel(appContext, label);
            post(() -> {
                // Runs on the UI thread through post. It drops the result if a newer call came in
                // meanwhile or the card itself is no longer visible.
                if (version != referenceRequest || getVisibility() != VISIBLE) return;
                if (bitmap == null) {
                    photo.setVisibility(GONE);
                    photoCaption.setText("No reference photograph supplied for this tool.");
                } else {
                    photo.setImageBitmap(bitmap);
                    photo.setVisibility(VISIBLE);
                    photoCaption.setText("Reference photograph. Check the actual tool and model.");
                }
            });
        });
    }

    /**
     * Maps the known status codes to button text. Any other code is shown as it is.
     */
    private static String conditionLabel(String status) {
        switch (status) {
            case "OK": return "Accounted for";
            case "DAMAGED": return "Damaged";
            case "MISSING": return "Missing / low";
            case "NA": return "Not needed here";
            default: return status;
        }
    }

    private void changeQuantity(EditText field, int delta) {
        try {
            // A comma is taken as the decimal separator: "2,5" becomes 2.5, and plus then gives
            // "3.5".
            String raw = field.getText().toString().trim().replace(',', '.');
            BigDecimal value = raw.isEmpty() ? BigDecimal.ZERO : new BigDecimal(raw);
            // The result is clamped at zero, so minus on "0" or on an empty field gives "0".
            // stripTrailingZeros with toPlainString turns 3.0 + 1 into "4" and 9 + 1 into "10"
            // rather than "1E+1".
            field.setText(value.add(BigDecimal.valueOf(delta)).max(BigDecimal.ZERO)
                    .stripTrailingZeros().toPlainString());
            // Moves the cursor to the end of the new text.
            field.setSelection(field.length());
        } catch (NumberFormatException ignored) {
            field.setError("Enter the quantity counted.");
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        view.setPadding(0, dp(6), 0, dp(6));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private Button small(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        FieldUi.button(button, Color.WHITE, GREEN);
        return button;
    }

    private LinearLayout.LayoutParams full() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(5));
        return params;
    }

    private int dp(int value) { return FieldUi.dp(getContext(), value); }

}
