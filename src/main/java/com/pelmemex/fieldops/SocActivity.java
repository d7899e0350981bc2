/*
 * Captures a safety observation in a form built in code, keeping one draft per signed-in actor and
 * project and queuing the finished record for delivery. Startup reads the cached bootstrap off the
 * UI thread and builds the form only if its user matches the authenticated actor. Choosing a
 * project writes the previous draft at once, clears the fields and opens the selected draft on the
 * single background executor, then refills the fields. Edits schedule a debounced autosave, and
 * send enqueues a final snapshot and closes the screen. The editRevision, projectVersion,
 * restoring and busy fields let late background results find out whether they still apply.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Safety observation capture with protected per-project drafts and automatic delivery to HSE. */
public class SocActivity extends Activity {
    private static final int INK = Color.rgb(49, 61, 67);
    private static final int GREEN = Color.rgb(90, 159, 5);

    private ApiClient api;
    private NativeStore store;
    private NativeSafetyDraftStore ledger;
    private String actor = "";
    private JSONArray projects;
    /**
     * Draft record returned by the ledger for the current project; null until it opens, and while
     * null, edits, saves and sending are all ignored.
     */
    private JSONObject draft;
    private String projectId = "";
    private String type = "POSITIVE";
    private boolean anonymous;
    private LinearLayout form;
    private Spinner project;
    private Button positive;
    private Button negative;
    private Button named;
    private Button unnamed;
    private EditText location;
    private EditText category;
    private EditText observation;
    private EditText immediateAction;
    private CheckBox followUp;
    private Button send;
    private TextView status;
    /**
     * True while fields are filled in code, so text and checkbox listeners do not count those
     * changes as user edits.
     */
    private boolean restoring;
    /**
     * Set once sending starts and cleared only if enqueueing fails; while set, edits, saves and
     * project switches are ignored.
     */
    private boolean busy;
    /**
     * Counts user edits and is stored as uiRevision; a finished save shows its status only if no
     * later edit raised this value.
     */
    private long editRevision;
    /**
     * Raised on each project open so an open that finishes after a newer switch is dropped.
     */
    private long projectVersion;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so ledger opens, saves and enqueues run one at a time in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable autosave = () -> saveCurrent(false);

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FieldUi.systemBars(this);
        api = new ApiClient(this);
        store = new NativeStore(this);
        ledger = new NativeSafetyDraftStore(this);
        actor = api.authenticatedActor();
        TextView loading = new TextView(this);
        loading.setText("Opening safety observations…");
        loading.setTextColor(INK);
        setContentView(loading);
        // Bootstrap is read off the UI thread; projects is written here and read on the UI thread
        // only after the posted build.
        io.execute(() -> {
            JSONObject bootstrap = store.readBootstrap();
            JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
            // An empty actor or a cached user with a different id blocks the form, so one person's
            // cached projects are never shown under another sign-in.
            if (user == null || actor.isEmpty() || !actor.equals(user.optString("id"))) {
                runOnUiThread(() -> error("Sign in once to prepare your authorised project. Your retained observations have not been removed."));
                return;
            }
            projects = bootstrap.optJSONArray("projects");
            // Rechecked because the activity may have finished, or the signed-in actor changed,
            // while the bootstrap was being read.
            runOnUiThread(() -> { if (current()) build(); });
        });
    }

    /**
     * UI callbacks from background work call this before touching views, so results are dropped
     * after finish, destroy or a change of actor.
     */
    private boolean current() {
        return !isFinishing() && !isDestroyed() && actor.equals(api.authenticatedActor());
    }

    private void build() {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(Color.rgb(247, 248, 246));
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = FieldUi.dp(this, 20);
        form.setPadding(padding, padding, padding, padding);
        scroller.addView(form);

        Button back = button("← FieldOps", false);
        back.setOnClickListener(view -> finish());
        form.addView(back);
        form.addView(label("Safety observation", 25));
        form.addView(label("Record the observation once. It sends automatically when connected; HSE follow-up stays separate.", 14));

        form.addView(label("Project", 15));
        project = new Spinner(this);
        List<String> choices = new ArrayList<>();
        // Placeholder at position 0, so spinner position n maps to projects index n - 1.
        choices.add("Choose project");
        if (projects != null) for (int i = 0; i < projects.length(); i++) {
            JSONObject item = projects.optJSONObject(i);
            choices.add(item == null ? "" : item.optString("code") + " · " + item.optString("name"));
        }
        project.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        form.addView(project);

        LinearLayout observationRow = row();
        positive = button("Positive", false); negative = button("At risk", false);
        observationRow.addView(positive, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        observationRow.addView(negative, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        form.addView(observationRow);
        positive.setOnClickListener(view -> { type = "POSITIVE"; choices(); changed(); });
        negative.setOnClickListener(view -> { type = "NEGATIVE"; choices(); changed(); });

        LinearLayout identityRow = row();
        named = button("With name", false); unnamed = button("Anonymous", false);
        identityRow.addView(named, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        identityRow.addView(unnamed, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        form.addView(identityRow);
        named.setOnClickListener(view -> { anonymous = false; choices(); changed(); });
        unnamed.setOnClickListener(view -> { anonymous = true; choices(); changed(); });

        location = input("Location", "BLP / OSS / vessel / work area", false);
        category = input("Category", "PPE, lifting, access, tools…", false);
        observation = input("What did you observe?", "Describe what you saw", true);
        immediateAction = input("Immediate action taken", "What was done immediately?", true);
        followUp = new CheckBox(this); followUp.setText("Further action required");
        followUp.setTextColor(INK); followUp.setOnCheckedChangeListener((button, checked) -> changed());
        form.addView(followUp);
        status = label("", 14); form.addView(status);
        send = button("Send to HSE", true); send.setOnClickListener(view -> send());
        form.addView(send);

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { changed(); }
            public void afterTextChanged(Editable value) {}
        };
        EditText[] fields = { location, category, observation, immediateAction };
        for (EditText field : fields) field.addTextChangedListener(watcher);
        project.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) { switchProject(selected); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        setContentView(scroller);
        choices();

        // Selection order: the intent's projectId, else the last work context's projectId; a lone
        // project is preselected, and a matching id wins. Example: with three projects and a match
        // at index 2, select becomes 3.
        String requested = getIntent().getStringExtra("projectId");
        JSONObject context = store.lastWorkContext();
        if (requested == null && context != null) requested = context.optString("projectId");
        int select = projects != null && projects.length() == 1 ? 1 : 0;
        if (projects != null && requested != null) for (int i = 0; i < projects.length(); i++)
            if (projects.optJSONObject(i) != null
                    && requested.equals(projects.optJSONObject(i).optString("id"))) select = i + 1;
        // Selecting fires onItemSelected, which calls switchProject.
        project.setSelection(select);
    }

    private void switchProject(int position) {
        // Ignored while sending, so a spinner event cannot clear fields that are being enqueued.
        if (busy) return;
        // The old project's draft is written on this thread before projectId changes, and the
        // pending debounced save is cancelled.
        saveCurrent(true); handler.removeCallbacks(autosave);
        JSONObject selected = projects != null && position > 0 ? projects.optJSONObject(position - 1) : null;
        String next = selected == null ? "" : selected.optString("id");
        projectId = next; draft = null; editRevision = 0;
        // restoring is set, and draft was just cleared, so clearing the fields is not counted as
        // editing.
        restoring = true; location.setText(""); category.setText(""); observation.setText("");
        immediateAction.setText(""); followUp.setChecked(false); type = "POSITIVE"; anonymous = false; restoring = false; choices(); send.setEnabled(!next.isEmpty());
        if (next.isEmpty()) { status.setText("Choose the project for this observation."); return; }
        // The version is captured for the staleness check; inputs other than the project spinner
        // stay disabled until the draft arrives.
        long version = ++projectVersion; inputsReady(false); status.setText("Opening your protected draft…");
        io.execute(() -> { try {
            JSONObject opened = ledger.open(actor, next);
            runOnUiThread(() -> {
                // Drops the result if the screen is gone, a newer switch happened, the project
                // changed or sending began.
                if (!current() || version != projectVersion || !next.equals(projectId) || busy) return;
                draft = opened; JSONObject body = opened.optJSONObject("body"); editRevision = opened.optLong("uiRevision");
                // The description key fills the observation field; observationType falls back to
                // POSITIVE when absent.
                restoring = true; if (body != null) { location.setText(body.optString("location")); category.setText(body.optString("category")); observation.setText(body.optString("description")); immediateAction.setText(body.optString("immediateAction")); followUp.setChecked(body.optBoolean("furtherActionRequired")); type = body.optString("observationType", "POSITIVE"); anonymous = body.optBoolean("anonymous"); }
                restoring = false; choices(); inputsReady(true); status.setText(body != null && !body.optString("description").isEmpty() ? "Saved draft resumed" : "Ready to record your observation");
            });
        } catch (Exception exception) { runOnUiThread(() -> { if (current() && next.equals(projectId)) status.setText("Unable to open the protected draft. Retry this project."); }); }});
    }

    private void choices() {
        // The selected option of each pair is green with white text, and the other is white with
        // ink text.
        FieldUi.button(positive, "POSITIVE".equals(type) ? GREEN : Color.WHITE, "POSITIVE".equals(type) ? Color.WHITE : INK);
        FieldUi.button(negative, "NEGATIVE".equals(type) ? GREEN : Color.WHITE, "NEGATIVE".equals(type) ? Color.WHITE : INK);
        FieldUi.button(named, !anonymous ? GREEN : Color.WHITE, !anonymous ? Color.WHITE : INK);
        FieldUi.button(unnamed, anonymous ? GREEN : Color.WHITE, anonymous ? Color.WHITE : INK);
    }

    private void changed() {
        // Ignored during restore, during send and before a draft is open.
        if (restoring || busy || draft == null) return;
        // Each edit restarts a 400 ms timer, so a burst of typing gives one save. Example: keys at
        // 0, 100 and 300 ms lead to one save at about 700 ms.
        editRevision++; handler.removeCallbacks(autosave); handler.postDelayed(autosave, 400);
    }

    private JSONObject snapshot() throws Exception {
        if (draft == null || projectId.isEmpty()) return null;
        // Reparsing the text gives a separate object, so the stored draft keeps its last opened
        // state. The draft must hold a body object, or getJSONObject throws and the caller reports
        // the failure.
        JSONObject next = new JSONObject(draft.toString());
        next.getJSONObject("body").put("projectId", projectId).put("observationType", type).put("anonymous", anonymous)
            .put("location", location.getText().toString().trim()).put("category", category.getText().toString().trim())
            .put("description", observation.getText().toString().trim()).put("immediateAction", immediateAction.getText().toString().trim())
            .put("furtherActionRequired", followUp.isChecked());
        return next.put("uiRevision", editRevision);
    }

    private void saveCurrent(boolean wait) {
        if (restoring || busy || draft == null || !current()) return;
        // Project id and revision are captured on the UI thread so the background write and its
        // status check use the values at capture time.
        try { JSONObject snapshot = snapshot(); if (snapshot == null) return; String id = projectId; long revision = editRevision;
            // "Draft saved" appears only if the same project is still open and no edit came after
            // the write began.
            Runnable write = () -> { try { ledger.save(actor, id, snapshot); runOnUiThread(() -> { if (current() && !busy && id.equals(projectId) && revision == editRevision) status.setText("Draft saved · not sent"); }); } catch (Exception error) { runOnUiThread(() -> { if (current() && !busy) status.setText("Draft could not be saved. Keep this screen open and retry."); }); }};
            // wait runs the write on the calling thread, so switchProject and onPause finish
            // writing before fields are cleared or the screen pauses.
            if (wait) write.run(); else io.execute(write);
        } catch (Exception error) { status.setText("Draft could not be prepared. Keep this screen open."); }
    }

    private void send() {
        if (busy || draft == null || projectId.isEmpty()) return;
        // A trimmed, empty description blocks sending and marks the field with an error.
        if (observation.getText().toString().trim().isEmpty()) { observation.setError("Describe the observation first"); return; }
        // Bumping editRevision keeps an earlier save from showing "Draft saved" once sending
        // starts; busy then locks all input, including the project spinner.
        try { handler.removeCallbacks(autosave); editRevision++; JSONObject snapshot = snapshot(); String id = projectId; busy = true; enable(false); status.setText("Saving observation for automatic sending…");
            // A stored state of SENT means delivered now; any other state means queued, and both
            // close the screen. On failure the form unlocks with its text intact.
            io.execute(() -> { try { JSONObject stored = ledger.enqueue(actor, id, snapshot); runOnUiThread(() -> { if (!current()) return; Toast.makeText(this, "SENT".equals(stored.optString("state")) ? "Received by HSE" : "Saved to send automatically when connected", Toast.LENGTH_LONG).show(); finish(); }); } catch (Exception error) { runOnUiThread(() -> { if (!current()) return; busy = false; enable(true); status.setText("The observation has not been closed. Retry sending; its original identifier is retained."); }); }});
        } catch (Exception error) { busy = false; enable(true); status.setText("Unable to prepare the observation. Your text stays here."); }
    }

    /**
     * Leaves the project spinner enabled, so a user can switch away while a draft is still
     * opening.
     */
    private void inputsReady(boolean enabled) { for (View view : new View[] { positive, negative, named, unnamed, location, category, observation, immediateAction, followUp, send }) view.setEnabled(enabled); }
    private void enable(boolean value) { for (View view : new View[] { project, positive, negative, named, unnamed, location, category, observation, immediateAction, followUp, send }) view.setEnabled(value); }
    private LinearLayout row() { LinearLayout result = new LinearLayout(this); result.setOrientation(LinearLayout.HORIZONTAL); return result; }
    private TextView label(String text, int size) { TextView result = new TextView(this); result.setText(text); result.setTextSize(size); result.setTextColor(INK); result.setPadding(0, FieldUi.dp(this, 12), 0, FieldUi.dp(this, 5)); return result; }
    private Button button(String text, boolean primary) { Button result = new Button(this); result.setText(text); FieldUi.button(result, primary ? GREEN : Color.WHITE, primary ? Color.WHITE : INK); return result; }
    /**
     * Adds the label and the field to form at once, so calls must run in display order after form
     * exists. Length caps are 10000 for multiline fields, 250 for Category and 500 for the rest.
     */
    private EditText input(String title, String hint, boolean multiline) { form.addView(label(title, 15)); EditText result = new EditText(this); result.setHint(hint); result.setTextColor(INK); result.setFilters(new InputFilter[] { new InputFilter.LengthFilter(multiline ? 10000 : (title.equals("Category") ? 250 : 500)) }); result.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)); if (multiline) result.setMinLines(3); FieldUi.input(result); form.addView(result); return result; }
    private void error(String message) { TextView view = label(message, 17); setContentView(view); }
    /**
     * Cancels the debounce and writes the current state before the activity leaves the foreground.
     */
    @Override protected void onPause() { handler.removeCallbacks(autosave); saveCurrent(true); super.onPause(); }
    /**
     * shutdown still runs tasks already queued, and their UI callbacks then stop at current() once
     * the activity is destroyed.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }
}
