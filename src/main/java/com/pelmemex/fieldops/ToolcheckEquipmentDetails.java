/*
 * Builds an editable list of instrument rows, each with a serial number, a calibration date and an
 * optional due date, and turns the rows back into JSON. The constructor rebuilds rows from a
 * stored array, and addUnit wires each row's fields and remove button into both the units list and
 * the list layout. Every text edit, added row or removed row calls the changed callback. values()
 * reads the rows back out, and validate() is a separate static check that values() does not call.
 */
package com.pelmemex.fieldops;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Captures per-instrument serial numbers and calibration dates. The UI does not
// claim that calibration is valid. At most 20 rows are kept per tool.
final class ToolcheckEquipmentDetails extends LinearLayout {
    /**
     * Holds one box per row; units must stay in step with its children, so adding and removing a
     * row update both.
     */
    private final LinearLayout list;
    private final List<Unit> units = new ArrayList<>();
    private final Runnable changed;
    /**
     * True while the constructor restores rows, so notifyChanged stays silent during setup.
     */
    private boolean restoring;

    ToolcheckEquipmentDetails(Context context, String label, JSONArray values, Runnable changed) {
        super(context);
        this.changed = changed;
        setOrientation(VERTICAL);
        TextView heading = new TextView(context);
        heading.setText("Calibration & equipment details");
        heading.setTextSize(16); heading.setTextColor(Color.rgb(49,61,67));
        addView(heading);
        TextView note = new TextView(context);
        note.setText("Record each instrument separately. Leave unknown dates blank. A recorded date does not confirm calibration validity.");
        note.setTextColor(Color.rgb(86,98,105));
        addView(note);
        list = new LinearLayout(context); list.setOrientation(VERTICAL); addView(list);
        restoring = true;
        // Only the first 20 stored entries are read, and entries that are not JSON objects are
        // skipped, so an array of 25 objects yields 20 rows.
        if (values != null) for (int i = 0; i < Math.min(20, values.length()); i++) {
            JSONObject value = values.optJSONObject(i); if (value != null) addUnit(value);
        }
        // A null, empty or all-invalid array still gets one blank row to type into.
        if (units.isEmpty()) addUnit(null);
        restoring = false;
        Button add = new Button(context);
        add.setText("Add another instrument");
        FieldUi.button(add, Color.WHITE, Color.rgb(65,113,0));
        // The same 20-row cap is kept here; once rows are removed below the cap, adding works
        // again.
        add.setOnClickListener(view -> { if (units.size() < 20) { addUnit(null); notifyChanged(); } else Toast.makeText(context, "Up to 20 instruments per tool.", Toast.LENGTH_LONG).show(); });
        addView(add);
    }
    /**
     * Lowercases the label and rejects it if leads, adapters, jump or bonding appear as whole
     * words, then accepts it only if it names a listed instrument. For example "Multimeter test
     * leads" fails on "leads" while "Digital multimeter" passes. A null label becomes empty and
     * returns false.
     */
    static boolean isEquipment(String label) { String l = label == null ? "" : label.toLowerCase(java.util.Locale.ROOT); return !l.matches(".*\\b(?:leads?|adapters?|jump|bonding)\\b.*") && l.matches(".*(?:torque\\s*wrench|moment\\s*sleutel|otdr|\\bdlro\\b|\\btdr\\b|megger|multimeter|\\bdmm\\b|insulation\\s*tester|test\\s*(?:equipment|set|instrument)|power\\s*meter|light\\s*source|\\bvfl\\b|red\\s*light|fusion\\s*splicer).*?"); }
    private void notifyChanged() { if(!restoring&&changed!=null) changed.run(); }
    /**
     * Builds one row, blank when value is null. The text watchers are attached only after the
     * initial text is set, so filling in restored values does not fire the callback.
     */
    private void addUnit(JSONObject value) {
        LinearLayout box = new LinearLayout(getContext()); box.setOrientation(VERTICAL); box.setPadding(0,FieldUi.dp(getContext(),8),0,FieldUi.dp(getContext(),8));
        EditText serial = input("Serial number (or N/A)", value == null ? "" : value.optString("serialNumber"));
        box.addView(label("Serial number")); box.addView(serial, full());
        EditText cal = date(box, "Calibration date", value == null ? "" : value.optString("calibrationDate"));
        EditText due = date(box, "Calibration due date (optional)", value == null ? "" : value.optString("calibrationDueDate"));
        Unit unit = new Unit(serial, cal, due, box); units.add(unit);
        Button remove = new Button(getContext()); remove.setText("Remove these equipment details");
        FieldUi.button(remove, Color.WHITE, Color.rgb(65,113,0));
        // This can delete the last row, leaving units empty so values() returns an empty array.
        remove.setOnClickListener(view -> { units.remove(unit); list.removeView(box); notifyChanged(); });
        box.addView(remove); list.addView(box, full());
        EditText[] fields = { serial, cal, due };
        for (EditText field : fields) field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int i,int b,int c){notifyChanged();}public void afterTextChanged(Editable e){}});
    }
    private TextView label(String text) { TextView view = new TextView(getContext()); view.setText(text); view.setTextColor(Color.rgb(49,61,67)); return view; }
    private EditText input(String hint, String text) { EditText field = new EditText(getContext()); field.setHint(hint); field.setText(text); field.setTextColor(Color.rgb(49,61,67)); field.setSingleLine(true); field.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(120) }); FieldUi.input(field); return field; }
    /**
     * Adds a label, then a row with the text field taking the remaining width and a Choose button.
     * The length filter of 10 replaces the 120-character filter set by input(). The picker opens
     * on the typed date if it parses, otherwise on today. DatePickerDialog months are zero-based,
     * hence the -1 when opening and the +1 when writing back, and that setText fires the watcher.
     */
    private EditText date(LinearLayout parent, String label, String text) { parent.addView(label(label)); LinearLayout row=new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); EditText field=input("YYYY-MM-DD",text); field.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)}); row.addView(field,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1)); Button pick=new Button(getContext()); pick.setText("Choose"); pick.setContentDescription("Choose "+label.toLowerCase(java.util.Locale.ROOT)); FieldUi.button(pick,Color.WHITE,Color.rgb(65,113,0)); pick.setOnClickListener(view->{LocalDate d=LocalDate.now(); try{if(!field.getText().toString().isEmpty())d=LocalDate.parse(field.getText().toString());}catch(Exception ignored){} new DatePickerDialog(getContext(),(p,y,m,day)->field.setText(LocalDate.of(y,m+1,day).toString()),d.getYear(),d.getMonthValue()-1,d.getDayOfMonth()).show();}); row.addView(pick); parent.addView(row,full()); return field; }
    /**
     * Trims each field and skips rows where all three are blank, so a row holding only spaces is
     * not saved; fields are kept as typed, with no date or duplicate checks here.
     */
    JSONArray values() throws Exception { JSONArray values=new JSONArray(); for(Unit unit:units){ String serial=unit.serial.getText().toString().trim(), cal=unit.date.getText().toString().trim(), due=unit.due.getText().toString().trim(); if(serial.isEmpty()&&cal.isEmpty()&&due.isEmpty())continue; values.put(new JSONObject().put("serialNumber",serial).put("calibrationDate",cal).put("calibrationDueDate",due)); } return values; }
    /**
     * Checks the 20-entry cap, the 120-character serial limit, that each non-empty date matches
     * YYYY-MM-DD and survives a parse round trip, that the due date is not before the calibration
     * date, and that serials are unique. Because both dates use that fixed format, string
     * compareTo orders them as dates. Serials are compared trimmed and uppercased, and blank or
     * N/A serials may repeat, so " ab12" and "AB12" count as duplicates. A null array passes.
     */
    static void validate(JSONArray values) throws Exception { if(values==null)return; if(values.length()>20)throw new IllegalArgumentException("Record no more than 20 instruments per tool."); Set<String> serials=new HashSet<>(); for(int i=0;i<values.length();i++){ JSONObject item=values.getJSONObject(i); String serial=item.optString("serialNumber"); if(serial.length()>120)throw new IllegalArgumentException("Keep serial numbers within 120 characters."); for(String key:new String[]{"calibrationDate","calibrationDueDate"}){ String date=item.optString(key); if(!date.isEmpty()) try{ if(!date.matches("\\d{4}-\\d{2}-\\d{2}")||!LocalDate.parse(date).toString().equals(date))throw new Exception(); }catch(Exception e){throw new IllegalArgumentException("Enter a valid calibration date (YYYY-MM-DD).");}} String calibration=item.optString("calibrationDate"), due=item.optString("calibrationDueDate"); if(!calibration.isEmpty()&&!due.isEmpty()&&due.compareTo(calibration)<0)throw new IllegalArgumentException("Calibration due date cannot be before the calibration date."); String id=serial.trim().toUpperCase(java.util.Locale.ROOT); if(!id.isEmpty()&&!"N/A".equals(id)&&!serials.add(id))throw new IllegalArgumentException("Record each serial number once per tool."); } }
    /**
     * Full-width, wrap-height params with 4dp top and bottom margins, shared by every row and
     * field.
     */
    private LayoutParams full() { LayoutParams params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); params.setMargins(0,FieldUi.dp(getContext(),4),0,FieldUi.dp(getContext(),4)); return params; }
    /**
     * Keeps a row's three fields together so values() can read them in row order.
     */
    private static final class Unit { final EditText serial,date,due; final LinearLayout box; Unit(EditText serial,EditText date,EditText due,LinearLayout box){this.serial=serial;this.date=date;this.due=due;this.box=box;} }
}
