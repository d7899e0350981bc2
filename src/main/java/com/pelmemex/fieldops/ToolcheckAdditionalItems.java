/*
 * Builds an editable list of extra tools for a check, one card per tool with a name, a decimal
 * quantity, a condition picker, a note and optional equipment details, and reports edits through
 * the Runnable given to the constructor. restore rebuilds every card from saved JSON while change
 * reports are held back. values reads the cards back in on-screen order, and when asked it passes
 * the result to ToolcheckDevicePolicy.additionalItems. The rows list and the list layout are kept
 * in step: each add and each remove touches both, so values emits exactly the cards on screen.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolcheckAdditionalItems extends LinearLayout {
    /**
     * Rows in the order their cards appear; values iterates this list, so output order matches the
     * screen.
     */
    private final List<Row> rows = new ArrayList<>();
    private final LinearLayout list;
    private final Runnable changed;
    /**
     * True only while restore runs; notifyChanged checks it, so rebuilding cards from saved data
     * is not reported as an edit.
     */
    private boolean restoring;

    ToolcheckAdditionalItems(Context context, Runnable changed) {
        super(context);
        this.changed = changed;
        setOrientation(VERTICAL);
        TextView heading = new TextView(context);
        heading.setText("Additional tools found");
        heading.setTextSize(19);
        heading.setTextColor(Color.rgb(49, 61, 67));
        addView(heading);

        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        addView(list);
        Button add = new Button(context);
        add.setText("Add more tooling");
        FieldUi.button(add, Color.rgb(240, 246, 235), Color.rgb(49, 61, 67));
        add.setOnClickListener(v -> {
            // Same cap of 50 that restore applies, so a check never holds more than 50 extra rows.
            if (rows.size() >= 50) {
                Toast.makeText(context, "Up to 50 additional tools can be recorded per check.", Toast.LENGTH_LONG).show();
                return;
            }
            addRow(null);
            changed.run();
        });
        addView(add);
    }

    /**
     * Replaces all rows. A null array leaves the list empty, entries past the 50th are dropped,
     * and entries that are not JSON objects are skipped. For example, a 60-entry array whose third
     * entry is a string yields 49 rows.
     */
    void restore(JSONArray values) {
        restoring = true;
        rows.clear();
        list.removeAllViews();
        if (values != null) {
            int count = Math.min(50, values.length());
            for (int position = 0; position < count; position++) {
                JSONObject value = values.optJSONObject(position);
                if (value != null) addRow(value);
            }
        }
        restoring = false;
    }

    /**
     * Both guards are needed: one for the restore window and one because no callback may have been
     * supplied.
     */
    private void notifyChanged() {
        if (!restoring && changed != null) changed.run();
    }

    private void addRow(JSONObject value) {
        Context context = getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(VERTICAL);
        box.setPadding(12, 12, 12, 12);
        FieldUi.card(box, Color.WHITE);
        EditText label = input("Tool name, e.g. Blue Alroc peeler");
        EditText quantity = input("Actual quantity");
        EditText note = input("Condition note / N/A reason");
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Spinner status = new Spinner(context);
        List<String> options = Arrays.asList("Choose condition", "OK", "MISSING", "DAMAGED", "NA");
        status.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, options));
        // A new row gets "extra:" plus a random UUID. A restored row keeps its saved id and falls
        // back to a fresh one only when "id" is absent.
        String rowId = value == null ? "extra:" + UUID.randomUUID() : value.optString("id", "extra:" + UUID.randomUUID());
        if (value != null) {
            label.setText(value.optString("label"));
            quantity.setText(value.optString("quantity"));
            note.setText(value.optString("note"));
            // indexOf gives -1 for an unknown or empty status, which is clamped to 0, the "Choose
            // condition" placeholder. For example, "BROKEN" gives -1 and then 0.
            status.setSelection(Math.max(0, options.indexOf(value.optString("status"))));
        }
        Row row = new Row(rowId, label, quantity, note, status);
        rows.add(row);
        box.addView(label);
        box.addView(quantity);
        box.addView(status);
        box.addView(note);
        Button toggle = new Button(context);
        toggle.setText("Calibration / serial numbers (if applicable)");
        FieldUi.button(toggle, Color.WHITE, Color.rgb(65, 113, 0));
        box.addView(toggle);
        // A saved row that already has an equipment array gets its details panel at once and the
        // toggle is hidden. The label text is read only once, at the moment the panel is built.
        if (value != null && value.optJSONArray("equipment") != null) {
            row.equipment = new ToolcheckEquipmentDetails(context, label.getText().toString(), value.optJSONArray("equipment"), this::notifyChanged);
            box.addView(row.equipment);
            toggle.setVisibility(GONE);
        }
        // Opens an empty details panel and hides the toggle, so this path can create at most one
        // panel per row.
        toggle.setOnClickListener(v -> {
            row.equipment = new ToolcheckEquipmentDetails(context, label.getText().toString(), null, this::notifyChanged);
            box.addView(row.equipment);
            toggle.setVisibility(GONE);
            notifyChanged();
        });
        Button remove = new Button(context);
        remove.setText("Remove additional tool");
        FieldUi.button(remove, Color.rgb(240, 246, 235), Color.rgb(49, 61, 67));
        // Removing from rows as well as from the layout is what keeps values from emitting the
        // deleted tool.
        remove.setOnClickListener(v -> {
            rows.remove(row);
            list.removeView(box);
            notifyChanged();
        });
        box.addView(remove);
        LayoutParams boxLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        boxLayout.setMargins(0, 10, 0, 10);
        list.addView(box, boxLayout);
        // Listeners are attached only after the saved text has been set, so filling in restored
        // values does not fire them.
        for (EditText edit : new EditText[] { label, quantity, note }) {
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { notifyChanged(); }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
        // Records the selection at attach time. A Spinner can report its current selection once it
        // is laid out, and this guard ignores that report, so only a real change notifies.
        int[] previous = { status.getSelectedItemPosition() };
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                if (previous[0] == selected) return;
                previous[0] = selected;
                notifyChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Produces one object per row with the keys id, label, quantity, status and note, with text
     * trimmed. Status is "" while the placeholder is selected. Equipment is added only when the
     * panel exists and returns at least one entry. For example, "  Peeler " with the placeholder
     * selected becomes label "Peeler" and status "".
     */
    JSONArray values(boolean validateForSubmission) throws Exception {
        JSONArray values = new JSONArray();
        for (Row row : rows) {
            JSONObject value = new JSONObject()
                    .put("id", row.id)
                    .put("label", row.label.getText().toString().trim())
                    .put("quantity", row.quantity.getText().toString().trim())
                    .put("status", row.status.getSelectedItemPosition() == 0 ? "" : String.valueOf(row.status.getSelectedItem()))
                    .put("note", row.note.getText().toString().trim());
            if (row.equipment != null) {
                JSONArray details = row.equipment.values();
                if (details.length() > 0) value.put("equipment", details);
            }
            values.put(value);
        }
        // Validation runs only for submission, so drafts can be read back while incomplete;
        // anything it throws propagates to the caller.
        if (validateForSubmission) ToolcheckDevicePolicy.additionalItems(values);
        return values;
    }

    /**
     * Creates a hinted text field with the shared input styling; each card calls this once for
     * each of its three text fields.
     */
    private EditText input(String hint) {
        EditText edit = new EditText(getContext());
        edit.setHint(hint);
        edit.setTextColor(Color.rgb(49, 61, 67));
        FieldUi.input(edit);
        return edit;
    }

    /**
     * Widgets of one card, plus its stable id. equipment stays null until a details panel is
     * created for the row.
     */
    private static final class Row {
        final String id;
        final EditText label;
        final EditText quantity;
        final EditText note;
        final Spinner status;
        ToolcheckEquipmentDetails equipment;

        Row(String id, EditText label, EditText quantity, EditText note, Spinner status) {
            this.id = id; this.label = label; this.quantity = quantity; this.note = note; this.status = status;
        }
    }
}
