/*
 * Builds an Android form where a field user records timeline events, one Row of widgets per event,
 * and turns the form into a JSON array and back. restore rebuilds rows from saved JSON, and
 * draftRows reads them out through each Row's snapshot. The changed callback fires after user
 * edits, but the restoring flag holds it back while rows are being built or rebuilt by code. The
 * reporting date, project zone, cable and work package lists are suppliers that are read only when
 * needed, so rows always see their current values. refreshScope rebuilds the work package choices
 * after those lists change.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DprTimelineEditor {
    /**
     * These defaults, an empty reporting date and UTC, apply until the setters below replace them.
     */
    private Supplier<String> reportingDate = () -> "";
    private Supplier<ZoneId> projectZone = () -> ZoneId.of("UTC");

    private final Activity activity;
    private final JSONArray catalog;
    private final Supplier<JSONArray> cables, packages;
    private final Consumer<EditText> pickTime;
    private final Runnable changed;
    private final List<Row> rows = new ArrayList<>();
    private final LinearLayout events;
    private final Button add;
    /**
     * restoring holds back the changed callback during code-driven updates. enabled is checked by
     * every click handler, so a disabled editor ignores taps on buttons that are still visible.
     */
    private boolean restoring, enabled = true;

    final LinearLayout view;

    DprTimelineEditor(Activity activity, JSONArray catalog, Supplier<JSONArray> cables,
                      Supplier<JSONArray> packages, Consumer<EditText> pickTime, Runnable changed) {
        this.activity = activity;
        this.catalog = catalog;
        this.cables = cables;
        this.packages = packages;
        this.pickTime = pickTime;
        this.changed = changed;
        view = column();
        view.addView(text("OPERATIONAL TIMELINE", true));
        view.addView(text("Add actual transfer, tower mobilisation, toolbox / LSR, work, lifting, break, "
            + "housekeeping and handover events. HV and FO can run in parallel with their own PAX and both cables. "
                + "Toolbox entries report the event; mandatory safety checks remain in the work package.", false));
        events = column();
        view.addView(events);
        add = button("Add operational event");
        add.setOnClickListener(v -> {
            // The form holds at most 200 rows. Taps beyond that limit are ignored without any
            // message.
            if (!enabled || rows.size() >= 200) return;
            addRow(null); notifyChanged();
        });
        view.addView(add);
        // Without a catalog, no new rows can be added. Restored drafts still load, but their event
        // spinner offers only the placeholder.
        if (catalog == null || catalog.length() == 0) {
            add.setEnabled(false);
            view.addView(text("Connect and refresh DPR reference data to download the operational event choices. Existing drafts stay available.", false));
        }
    }

    boolean hasRows() { return !rows.isEmpty(); }

    void setReportingDateSupplier(Supplier<String> supplier) {
        reportingDate = supplier;
    }

    void setProjectZoneSupplier(Supplier<ZoneId> supplier) {
        projectZone = supplier;
    }

    /**
     * Rebuilds each row's package spinner and keeps the package id that row currently has
     * selected. The earlier flag value is saved and put back, so a call made during a restore does
     * not switch notifications back on too early.
     */
    void refreshScope() {
        boolean was = restoring; restoring = true;
        for (Row row : rows) row.refreshPackages(row.packageIds.get(row.workPackage.getSelectedItemPosition()));
        restoring = was;
    }

    void setEnabled(boolean value) {
        // Add stays disabled while the catalog is empty, even when value is true.
        enabled = value; add.setEnabled(value && catalog != null && catalog.length() > 0);
        for (Row row : rows) row.setEnabled(value);
    }

    private void notifyChanged() { if (!restoring) changed.run(); }

    /**
     * Replaces every row with one Row for each JSON object in values. Entries that are not objects
     * are skipped. The changed callback is not run for rows loaded here.
     */
    void restore(JSONArray values) {
        restoring = true; rows.clear(); events.removeAllViews();
        if (values != null) for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i); if (value != null) addRow(value);
        }
        restoring = false;
    }

    /**
     * Each snapshot also updates that row's remembered start and end days, so reading the draft
     * has side effects on later reads.
     */
    JSONArray draftRows() throws Exception {
        JSONArray output = new JSONArray();
        for (Row row : rows) output.put(row.snapshot());
        return output;
    }

    private void addRow(JSONObject value) {
        // New rows take the editor's current enabled state, so a row added while the form is
        // locked stays locked.
        Row row = new Row(value); rows.add(row); events.addView(row.box); row.setEnabled(enabled);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 12, 0, 8); return layout;
    }

    private TextView text(String value, boolean heading) {
        TextView view = new TextView(activity); view.setText(value);
        view.setTextColor(Color.rgb(49, 61, 67)); view.setTextSize(heading ? 16f : 14f);
        if (heading) view.setTypeface(null, Typeface.BOLD); return view;
    }

    private Button button(String label) {
        Button button = new Button(activity); button.setText(label);
        FieldUi.button(button, Color.rgb(239, 248, 234), Color.rgb(49, 61, 67)); return button;
    }

    private EditText input(String hint, boolean number) {
        EditText edit = new EditText(activity); edit.setHint(hint); edit.setTextSize(16f);
        edit.setTextColor(Color.rgb(49, 61, 67)); FieldUi.input(edit);
        edit.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE); return edit;
    }

    private Spinner choice(List<String> values) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
        return spinner;
    }

    private void watch(EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { notifyChanged(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void watch(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { notifyChanged(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Choose first adds the day from the supplier to the field's text, then passes the field to
     * pickTime. The picker therefore starts from a full date and time, not a bare clock value.
     */
    private void timeField(LinearLayout layout, String label, EditText edit, Supplier<String> day) {
        layout.addView(text(label, false)); LinearLayout line = new LinearLayout(activity);
        line.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button choose = button("Choose");
        choose.setOnClickListener(v -> {
            if (!enabled) return;
            edit.setText(DprActivityTime.withReportingDate(edit.getText().toString(), day.get()));
            pickTime.accept(edit);
        });
        line.addView(choose); layout.addView(line);
    }

    /**
     * Holds the widgets and state of one event. packageIds runs in parallel with the workPackage
     * spinner's labels, and its index 0 is "" for no package. startDay and endDay remember the
     * date of saved times. cableIds keeps the order in which ids were added and drops duplicates.
     */
    private final class Row {
        final String id;
        final LinearLayout box = column();
        final EditText start = input("HH:mm", false), end = input("HH:mm", false);
        final EditText pax = input("Leave blank if unknown", true);
        final EditText narrative = input("Describe this activity", false);
        final Spinner event, stream, workPackage;
        final Button cableChoice = button("Cable links: none selected"), remove = button("Remove this event");
        final LinkedHashSet<String> cableIds = new LinkedHashSet<>();
        private final List<String> packageIds = new ArrayList<>();
        private String startDay = "", endDay = "";

        Row(JSONObject value) {
            // A saved id is reused, so an event keeps the same identity across saves. Only new
            // rows get a random UUID.
            String savedId = ReportingPolicy.text(value, "id"); id = savedId.isEmpty() ? UUID.randomUUID().toString() : savedId;
            box.setBackgroundColor(Color.WHITE); box.setPadding(16, 12, 16, 12);
            // Position 0 is the placeholder, so catalog entry i appears at spinner position i + 1.
            // Every reader subtracts 1 to get back to the catalog index.
            List<String> eventLabels = new ArrayList<>(); eventLabels.add("Choose actual event");
            if (catalog != null) for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.optJSONObject(i);
                // The label falls back to name and then to code. A null catalog entry still takes
                // a slot, so positions stay aligned with the catalog.
                eventLabels.add(entry == null ? "Unknown event" : entry.optString("label", entry.optString("name", entry.optString("code"))));
            }
            event = choice(eventLabels);
            stream = choice(Arrays.asList("ALL", "HV", "FO", "SUPPORT", "OTHER"));
            packageIds.add(""); workPackage = choice(Collections.singletonList("No work package for this event"));
            refreshPackages(ReportingPolicy.text(value, "workPackageId"));
            box.addView(text("Activity", true)); box.addView(event); timeField(box, "From *", start, () -> startDay.isEmpty() ? reportingDate.get() : startDay);
            timeField(box, "Until (blank for End shift)", end, () -> endDay.isEmpty() ? reportingDate.get() : endDay);
            box.addView(narrative);
            Button now = button("End time: now");
            now.setOnClickListener(v -> {
                if (enabled) end.setText(DprActivityTime.currentClock(projectZone.get(), Instant.now()));
            });
            box.addView(now);
            LinearLayout details = column(); details.setVisibility(View.GONE);
            Button toggle = button("People, cables & details");
            toggle.setOnClickListener(v -> {
                boolean show = details.getVisibility() != View.VISIBLE;
                details.setVisibility(show ? View.VISIBLE : View.GONE);
                toggle.setText(show ? "Hide details" : "People, cables & details");
            });
            box.addView(toggle); box.addView(details);
            details.addView(text("Workstream", false)); details.addView(stream);
            details.addView(text("People (leave blank if unknown)", false)); details.addView(pax);
            details.addView(cableChoice); details.addView(text("Related work (optional)", false)); details.addView(workPackage);
            details.addView(text("Times use the selected DPR date. For a different day, use Choose to select the actual date and time.", false));
            box.addView(remove);
            // A new row preselects the CUSTOM_TASK entry. If the catalog holds that code more than
            // once, the last match wins.
            if (value == null && catalog != null) for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.optJSONObject(i);
                if (entry != null && "CUSTOM_TASK".equals(entry.optString("code"))) event.setSelection(i + 1);
            }
            // Start and end both begin at the current project clock. The user is told to correct
            // them.
            if (value == null) {
                String clock = DprActivityTime.currentClock(projectZone.get(), Instant.now());
                start.setText(clock); end.setText(clock);
                box.addView(text("Current project time is filled in. Change it to the actual time.", false));
            }
            if (value != null) {
                String savedStart = ReportingPolicy.text(value, "startTime"), savedEnd = ReportingPolicy.text(value, "endTime");
                // The dates of the saved times are remembered, so a field that shows only a clock
                // still saves on its original day.
                startDay = DprActivityTime.localDay(savedStart); endDay = DprActivityTime.localDay(savedEnd);
                start.setText(DprActivityTime.displayForDay(savedStart, reportingDate.get()));
                end.setText(DprActivityTime.displayForDay(savedEnd, reportingDate.get()));
                pax.setText(ReportingPolicy.text(value, "pax")); narrative.setText(ReportingPolicy.text(value, "narrative"));
                String code = ReportingPolicy.text(value, "eventCode");
                // If no catalog entry has the saved code, the placeholder stays selected and the
                // next snapshot writes an empty eventCode.
                if (catalog != null) for (int i = 0; i < catalog.length(); i++) {
                    JSONObject entry = catalog.optJSONObject(i);
                    if (entry != null && code.equals(entry.optString("code"))) event.setSelection(i + 1);
                }
                // An unknown or missing workstream gives indexOf -1, which Math.max turns into 0,
                // so ALL is selected.
                stream.setSelection(Math.max(0, Arrays.asList("ALL", "HV", "FO", "SUPPORT", "OTHER")
                        .indexOf(value.optString("workstream", "ALL"))));
                int pack = packageIds.indexOf(ReportingPolicy.text(value, "workPackageId"));
                if (pack >= 0) workPackage.setSelection(pack);
                JSONArray items = value.optJSONArray("cableLinkIds");
                // Duplicate saved ids collapse into one, because cableIds is a set.
                if (items != null) for (int j = 0; j < items.length(); j++) cableIds.add(items.optString(j));
            }
            updateCableLabel();
            cableChoice.setOnClickListener(v -> chooseCables());
            remove.setOnClickListener(v -> {
                if (!enabled) return;
                // The row is removed from both the list and the layout, so draftRows no longer
                // includes it.
                rows.remove(this); events.removeView(box); notifyChanged();
            });
            // The text watchers are attached after the saved values are filled in, so those
            // setText calls do not run the changed callback.
            watch(start); watch(end); watch(pax); watch(narrative);
            watch(stream); watch(workPackage);
            event.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                    updateNarrativeHint();
                    notifyChanged();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { updateNarrativeHint(); }
            });
            updateNarrativeHint();
        }

        /**
         * The catalog codes CUSTOM_TASK and OTHER_EVENT mark the narrative as required with a
         * star. Every other choice, including the placeholder, makes it optional.
         */
        void updateNarrativeHint() {
            int position = event.getSelectedItemPosition() - 1;
            JSONObject entry = catalog == null || position < 0 ? null : catalog.optJSONObject(position);
            String code = entry == null ? "" : entry.optString("code");
            boolean customized = "CUSTOM_TASK".equals(code) || "OTHER_EVENT".equals(code);
            narrative.setHint(customized ? "Activity name or N/A *" : "Notes (optional)");
        }

        void setEnabled(boolean value) {
            for (EditText view : new EditText[]{start, end, pax, narrative}) view.setEnabled(value);
            for (Spinner view : new Spinner[]{event, stream, workPackage}) view.setEnabled(value);
            cableChoice.setEnabled(value); remove.setEnabled(value);
        }

        /**
         * Rebuilds the labels and ids together from the current packages. A previous id that is no
         * longer offered is added at the end with a warning label, so saving does not silently
         * drop it. For example, packages A and B with previous C give the ids "", A, B, C and
         * select position 3. An empty previous selects position 0.
         */
        void refreshPackages(String previous) {
            List<String> labels = new ArrayList<>(); labels.add("No work package for this event");
            packageIds.clear(); packageIds.add("");
            JSONArray source = packages.get();
            if (source != null) for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null) continue;
                packageIds.add(item.optString("id"));
                labels.add(NativeDprPresentationPolicy.workLabel(item, item.optJSONObject("project")));
            }
            if (!previous.isEmpty() && !packageIds.contains(previous)) {
                packageIds.add(previous); labels.add("Previously selected work package · refresh to review scope");
            }
            workPackage.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            workPackage.setSelection(Math.max(0, packageIds.indexOf(previous)));
        }

        void updateCableLabel() {
            cableChoice.setText("Cable links: " + (cableIds.isEmpty() ? "none selected (tower-wide)"
                    : cableIds.size() + " selected"));
        }

        /**
         * Lists the current cables, then adds any selected ids that are no longer offered, with a
         * warning label. The dialog changes only the checked array. cableIds is replaced only when
         * the positive button is pressed, so Cancel leaves the selection as it was.
         */
        void chooseCables() {
            if (!enabled) return;
            JSONArray source = cables.get(); List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
            if (source != null) for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i); if (item == null) continue;
                // A cable without a code is labelled by its id.
                ids.add(item.optString("id")); labels.add(item.optString("code", item.optString("id")));
            }
            for (String previous : cableIds) if (!ids.contains(previous)) {
                ids.add(previous); labels.add("Previously selected: " + previous + " (check current location)");
            }
            boolean[] checked = new boolean[ids.size()];
            for (int i = 0; i < checked.length; i++) checked[i] = cableIds.contains(ids.get(i));
            new AlertDialog.Builder(activity).setTitle("Choose either or both cable links")
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, index, selected) -> checked[index] = selected)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Use selected cables", (d, b) -> {
                    cableIds.clear(); for (int i = 0; i < checked.length; i++) if (checked[i]) cableIds.add(ids.get(i));
                    updateCableLabel(); notifyChanged();
                }).show();
        }

        /**
         * Adds a day to the field's text before saving. If DprActivityTime.localDay finds no day
         * in the text, the row's remembered day is used, or the reporting date when none is
         * remembered. The day in the result is then stored back, so later saves stay on that day.
         */
        String timeValue(EditText edit, boolean starting) {
            String value = edit.getText().toString();
            String day = DprActivityTime.localDay(value);
            String preferred = starting ? startDay : endDay;
            if (day.isEmpty()) day = preferred;
            value = DprActivityTime.withReportingDate(value, day.isEmpty() ? reportingDate.get() : day);
            if (day.isEmpty()) day = DprActivityTime.localDay(value);
            if (starting) startDay = day; else endDay = day;
            return value;
        }

        /**
         * The placeholder saves an empty eventCode. The workstream is the spinner's text, and the
         * package id comes from packageIds at the spinner's position, which relies on the two
         * lists staying in step.
         */
        JSONObject snapshot() throws Exception {
            int index = event.getSelectedItemPosition() - 1;
            JSONObject entry = catalog == null || index < 0 ? null : catalog.optJSONObject(index);
            return new JSONObject().put("id", id).put("eventCode", entry == null ? "" : entry.optString("code"))
                .put("startTime", timeValue(start, true))
                .put("endTime", timeValue(end, false))
                    .put("pax", pax.getText().toString())
                    .put("workstream", String.valueOf(stream.getSelectedItem()))
                    .put("narrative", narrative.getText().toString())
                    .put("cableLinkIds", new JSONArray(cableIds))
                    .put("workPackageId", packageIds.get(workPackage.getSelectedItemPosition()));
        }
    }
}
