/*
 * Lets a signed-in field user choose a project, fill in or auto-draft a field issue report, attach
 * photos to its sections, and queue it for sending, keeping every edit as an on-device draft.
 * Control runs from a bootstrap load to the project chooser, then to an options request and draft
 * open that build the form, and finally to an enqueue that returns to the chooser. Network calls
 * run on short-lived threads. Draft-store work runs on one single-thread executor, and opening a
 * draft first waits for that queue to drain. Each page rebuild bumps a generation counter, and
 * background results check it and the signed-in actor before touching the screen.
 */
package com.pelmemex.fieldops;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Story-first FIRF composer with durable on-device drafts and original-file evidence retention. */
public class FirfActivity extends ComponentActivity {
    /**
     * Palette shared by the view builders below; ERROR colours only the status line in error mode
     * and the showError message.
     */
    private static final int WHITE = Color.WHITE;
    private static final int BG = Color.rgb(247, 249, 245);
    private static final int INK = Color.rgb(38, 54, 61);
    private static final int MUTED = Color.rgb(86, 98, 105);
    private static final int GREEN = Color.rgb(90, 159, 5);
    private static final int ERROR = Color.rgb(150, 45, 35);

    /**
     * Supplies the signed-in actor for the staleness checks and carries every network request this
     * screen makes.
     */
    private ApiClient api;
    /**
     * Most draft-store calls run on draftWrites; loadOptions instead waits for that queue to empty
     * and then reads from its own thread.
     */
    private NativeFirfDraftStore drafts;
    /**
     * The debounced autosave currently posted on the autosave handler, or null; queueSave replaces
     * it and saveNow cancels it.
     */
    private Runnable savePending;
    /**
     * Main-looper handler, so a delayed autosave runs on the UI thread, where snapshotDraft can
     * read the views.
     */
    private final Handler autosave = new Handler(Looper.getMainLooper());
    /**
     * One worker thread for draft-store work: saves, photo imports and removals, enqueue, listing
     * and deletes run one at a time in submission order, so an older snapshot cannot be written
     * after a newer one.
     */
    private final ExecutorService draftWrites = Executors.newSingleThreadExecutor();
    /**
     * Both launchers are registered in onCreate, since the Activity Result API needs registration
     * before the activity starts; their callbacks read the pendingPhoto fields set just before
     * launch.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> libraryLauncher;
    private LinearLayout page;
    private Spinner projectSpinner;
    private Spinner ownerSpinner;
    private Spinner urgencySpinner;
    private Spinner locationSpinner;
    private Spinner procedureSpinner;
    private Spinner activitySpinner;
    private EditText titleInput;
    private EditText storyInput;
    private EditText vesselInput;
    private EditText descriptionInput;
    private EditText immediateInput;
    private EditText consequencesInput;
    private EditText solutionInput;
    private CheckBox nonHseCheck;
    private TextView statusText;
    private TextView firfNumberText;
    private Button draftStoryButton;
    private Button createButton;

    /**
     * Raw bootstrap response; only its projects array is read here.
     */
    private JSONObject bootstrap;
    /**
     * Options for the open project; once set, its project id is what currentProjectId returns.
     */
    private JSONObject options;
    private JSONObject localDraft;
    private JSONArray projects = new JSONArray();
    /**
     * These four arrays back the form spinners; restoreChoice may append a saved selection the
     * server no longer lists, so they can grow beyond the response.
     */
    private JSONArray organisations = new JSONArray();
    private JSONArray assets = new JSONArray();
    private JSONArray templates = new JSONArray();
    private JSONArray activities = new JSONArray();
    /**
     * Number suggested by the auto-draft service; kept in and restored from the draft's ui block,
     * but not placed in recordBody.
     */
    private String proposedFirfNumber = "";
    /**
     * Section key to that section's photos, rebuilt from localDraft's photos array by
     * restorePhotos after each draft change.
     */
    private final Map<String, List<PendingPhoto>> photos = new HashMap<>();
    /**
     * One count label per narrative section; cleared in each showForm because the old labels
     * belong to a discarded page.
     */
    private final Map<String, TextView> photoCounts = new HashMap<>();
    /**
     * Camera or picker context captured at launch and consumed by the launcher callbacks;
     * onSaveInstanceState writes these out so a result delivered after recreation still reaches
     * the right draft. The file stays null for the picker.
     */
    private String pendingPhotoSection;
    private File pendingPhotoFile;
    private String pendingPhotoActor = "";
    private String pendingPhotoProject = "";
    private String pendingPhotoDraft = "";
    /**
     * Actor fixed when bootstrap loading starts; background results are dropped unless it still
     * equals the signed-in actor.
     */
    private String referenceActor = "";
    /**
     * Bumped by setPage on every page rebuild; a callback holding an older value belongs to a page
     * that is gone.
     */
    private int formGeneration;
    /**
     * Edit counter: queueSave and snapshotDraft each add one, and the value is saved in and
     * reloaded from the draft. draftFromStory compares it to tell whether the user edited while
     * its request ran.
     */
    private long uiRevision;
    /**
     * True only between showForm and the next setPage; saves and draft-level photo results are
     * ignored while false.
     */
    private boolean formVisible;
    /**
     * Set while restoreDraft writes the views, so change listeners do not queue saves of
     * half-restored state.
     */
    private boolean restoring;
    /**
     * Set in onDestroy so late callbacks stop touching the UI.
     */
    private boolean closing;

    /**
     * One stored photo entry, parsed from an element of the draft's photos array.
     */
    private static final class PendingPhoto {
        final JSONObject descriptor;
        final String section;
        final File file;
        final String filename;

        /**
         * Re-parses the JSON text so descriptor is a separate copy; getString throws when
         * sectionKey, localPath or filename is absent, and restorePhotos then skips that entry.
         */
        PendingPhoto(JSONObject value) throws Exception {
            descriptor = new JSONObject(value.toString());
            section = value.getString("sectionKey");
            file = new File(value.getString("localPath"));
            filename = value.getString("filename");
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldUi.systemBars(this);
        api = new ApiClient(this);
        drafts = new NativeFirfDraftStore(this);
        // State written by onSaveInstanceState; restoring it lets a camera or picker result that
        // arrives after recreation find its draft, section and file.
        if (savedInstanceState != null) {
            pendingPhotoActor = savedInstanceState.getString("photoActor", "");
            pendingPhotoProject = savedInstanceState.getString("photoProject", "");
            pendingPhotoDraft = savedInstanceState.getString("photoDraft", "");
            pendingPhotoSection = savedInstanceState.getString("photoSection");
            String captured = savedInstanceState.getString("photoFile");
            if (captured != null) pendingPhotoFile = new File(captured);
        }
        // Copies the pending context into locals and clears it before acting, so the next launch
        // starts empty. The capture is kept only when the camera reported success and left a
        // non-empty file; otherwise the file created for it is deleted.
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    File captured = pendingPhotoFile;
                    String section = pendingPhotoSection;
                    String actor = pendingPhotoActor;
                    String projectId = pendingPhotoProject;
                    String draftId = pendingPhotoDraft;
                    clearPendingPhoto();
                    if (result.getResultCode() == RESULT_OK && captured != null && section != null
                            && captured.isFile() && captured.length() > 0L) {
                        retainCapturedPhoto(actor, projectId, draftId, section, captured);
                    } else if (captured != null && captured.isFile()) captured.delete();
                });
        // The picked URI's bytes are read and imported on draftWrites, after any save queued
        // earlier. A cancelled pick, a missing URI or a missing section ends here once the context
        // is cleared.
        libraryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    String section = pendingPhotoSection;
                    String actor = pendingPhotoActor;
                    String projectId = pendingPhotoProject;
                    String draftId = pendingPhotoDraft;
                    clearPendingPhoto();
                    if (result.getResultCode() != RESULT_OK || result.getData() == null
                            || result.getData().getData() == null || section == null) return;
                    Uri source = result.getData().getData();
                    draftWrites.execute(() -> {
                        try {
                            byte[] bytes = NativePhotoIO.read(
                                    getContentResolver().openInputStream(source));
                            drafts.importPhoto(actor, projectId, draftId, section, bytes);
                            photoSaved(actor, projectId, draftId, section,
                                    "Photo added to " + sectionTitle(section) + ".");
                        } catch (Exception propagated) {
                            photoError(actor, projectId, draftId, propagated);
                        }
                    });
                });
        // Loading starts here; every later page is reached from its result.
        loadBootstrap();
    }

    /**
     * Shows a loading page, which bumps formGeneration, then captures that generation and the
     * signed-in actor. A bootstrap read from NativeStore is used when non-null; otherwise it is
     * downloaded with a check that stays true only while the same actor is signed in. The
     * response's user id must equal the actor, so controls for another account end on an error
     * page with Retry.
     */
    private void loadBootstrap() {
        showLoading("Loading FIRF controls…");
        // Read after showLoading, whose setPage has already bumped the counter.
        int generation = formGeneration;
        String actor = referenceActor = api.authenticatedActor();
        new Thread(() -> {
            try {
                NativeStore store = new NativeStore(this);
                JSONObject response = store.readBootstrap();
                if (response == null) response = BootstrapDownload.downloadOwned(api, store,
                        actor, null, () -> actor.equals(api.authenticatedActor()));
                if (!actor.equals(ReportingPolicy.text(response.optJSONObject("user"), "id"))) {
                    throw new IllegalStateException("Reopen FIRF with the original project account.");
                }
                JSONObject finalResponse = response;
                // Drops the result when the page was rebuilt, the activity is closing, or the
                // signed-in actor changed.
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    bootstrap = finalResponse;
                    projects = safeArray(bootstrap, "projects");
                    showProjectChooser();
                });
            } catch (Exception propagated) {
                runOnUiThread(() -> {
                    if (current(actor, generation)) showError(propagated.getMessage() == null
                            ? "Unable to load FIRF controls." : propagated.getMessage());
                });
            }
        }, "fieldops-firf-bootstrap").start();
    }

    /**
     * Rebuilds the page as the project chooser; an empty projects array ends on an error page
     * instead. The saved-draft list is appended later, below the Open button.
     */
    private void showProjectChooser() {
        setPage();
        Button back = secondary("← Field Flow");
        back.setOnClickListener(view -> finish());
        page.addView(back);
        page.addView(space(14));
        page.addView(text("FIELD ISSUE REPORT", 12, true, GREEN));
        page.addView(text("Create FIRF", 30, true, INK));
        TextView copy = text("Type the field issue roughly in your own words. ClearCurrent builds the FIRF number, title, detailed issue, containment, risks and closing actions into a professional draft for your review.", 15, false, MUTED);
        copy.setPadding(0, dp(8), 0, dp(18));
        page.addView(copy);
        // showError replaces this page through setPage, so nothing added above remains visible.
        if (projects.length() == 0) {
            showError("This login has no accessible project for FIRF creation.");
            return;
        }
        projectSpinner = spinner(labels(projects, "code", "name", " · "));
        page.addView(fieldLabel("Project"));
        page.addView(projectSpinner);
        Button open = primary("Open FIRF form");
        // Opens the draft the store returns for the project (empty draftId) rather than a specific
        // saved one.
        open.setOnClickListener(view -> loadOptions(selectedProjectId()));
        page.addView(open, fullButton());
        showSavedDrafts();
    }

    /**
     * Opens whichever draft the store returns for the project.
     */
    private void loadOptions(String projectId) {
        loadOptions(projectId, "");
    }

    /**
     * Fetches the project's form options over the network and then the local draft, both on one
     * background thread. An empty projectId returns at once without a loading page.
     */
    private void loadOptions(String projectId, String draftId) {
        if (projectId.isEmpty()) return;
        showLoading("Opening FIRF…");
        String actor = referenceActor;
        int generation = formGeneration;
        new Thread(() -> {
            try {
                JSONObject response = api.getReferenceJson(
                        "/api/mobile/native/quality/firf/options?projectId=" + enc(projectId), actor);
                // Keeps options for a different project from being paired with this project's
                // draft.
                if (!projectId.equals(ReportingPolicy.text(
                        response.optJSONObject("project"), "id"))) {
                    throw new IllegalStateException("The FIRF options belong to another project.");
                }
                // An empty draftId asks the store for the project's open draft; otherwise that
                // specific saved draft is read, once the saves queued on the writer thread before
                // it have run.
                draftWrites.submit(() -> { }).get();
                JSONObject opened = draftId.isEmpty()
                        ? drafts.open(actor, projectId)
                        : drafts.read(actor, projectId, draftId);
                // A null draft becomes an error page.
                if (opened == null) throw new IllegalStateException("The saved FIRF draft is unavailable.");
                // Fields are assigned only after the staleness check, so a late response cannot
                // overwrite a newer page's data. uiRevision resumes from the stored value, so
                // revisions keep rising across reopenings.
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    options = response;
                    organisations = safeArray(options, "ownerOrganisations");
                    assets = safeArray(options, "assets");
                    templates = safeArray(options, "templates");
                    activities = safeArray(options, "activities");
                    localDraft = opened;
                    uiRevision = opened.optLong("uiRevision");
                    showForm();
                });
            } catch (Exception propagated) {
                runOnUiThread(() -> {
                    if (current(actor, generation)) showError(propagated.getMessage() == null
                            ? "Unable to open FIRF." : propagated.getMessage());
                });
            }
        }, "fieldops-firf-options").start();
    }

    /**
     * Builds the form views, fills them from localDraft, and only then attaches change listeners;
     * the reverse order would queue a save for every value restoreDraft writes. formVisible is set
     * right after setPage so saves and snapshots work on this page.
     */
    private void showForm() {
        setPage();
        formVisible = true;
        photoCounts.clear();
        NativeModuleReferenceCache.addNotice(page, options);
        Button back = secondary("← Projects");
        // Saves before switching pages because setPage clears formVisible, after which saveNow
        // would return without writing.
        back.setOnClickListener(view -> { saveNow(false); showProjectChooser(); });
        page.addView(back);
        page.addView(space(12));
        JSONObject project = options.optJSONObject("project");
        // Header reads the project code (or "Project") followed by " · FIRF", or just "FIRF" when
        // the options carry no project.
        page.addView(text(project == null ? "FIRF" : project.optString("code", "Project")
                + " · FIRF", 12, true, GREEN));
        page.addView(text("Field Issue Report Form", 28, true, INK));
        TextView note = text("Non-HSE field issue. Review is role-based; it is not automatically an engineering review.", 14, false, MUTED);
        note.setPadding(0, dp(6), 0, dp(16));
        page.addView(note);
        // The owner spinner has no placeholder, so its position equals the organisations index.
        ownerSpinner = spinner(labels(organisations, "name", "roleLabel", " · "));
        urgencySpinner = spinner(listOf("Low", "Medium", "High"));
        // Position 1 is Medium, the default until restoreDraft applies a saved urgency.
        urgencySpinner.setSelection(1);
        // Location, procedure and activity lists start with a placeholder at position 0, so each
        // position is one more than the array index; see selectedAsset and restoreChoice.
        locationSpinner = spinner(assetLabels());
        procedureSpinner = spinner(templateLabels());
        activitySpinner = spinner(activityLabels());
        titleInput = input("Short issue title", false, 1);
        storyInput = input("Type what happened roughly. Spelling and order do not need to be perfect.", false, 7);
        vesselInput = input("Vessel (optional)", false, 1);
        descriptionInput = input("Describe what happened", false, 5);
        immediateInput = input("Immediate action taken (optional)", false, 4);
        consequencesInput = input("Potential consequences / risks (optional)", false, 4);
        solutionInput = input("Suggested action / solution (optional)", false, 4);
        nonHseCheck = new CheckBox(this);
        nonHseCheck.setText("I confirm this is a non-HSE internal field issue.");
        nonHseCheck.setTextColor(INK);
        nonHseCheck.setTextSize(15);
        nonHseCheck.setButtonTintList(ColorStateList.valueOf(GREEN));
        statusText = text("", 13, false, MUTED);
        page.addView(fieldLabel("Owning organisation"));
        page.addView(ownerSpinner);
        page.addView(fieldLabel("Urgency"));
        page.addView(urgencySpinner);
        page.addView(fieldLabel("Location / tower / cable"));
        page.addView(locationSpinner);
        page.addView(fieldLabel("Activity (optional)"));
        page.addView(activitySpinner);
        page.addView(fieldLabel("Related procedure"));
        page.addView(procedureSpinner);
        page.addView(fieldLabel("Vessel"));
        page.addView(vesselInput);
        page.addView(fieldLabel("Start with your story"));
        page.addView(storyInput);
        draftStoryButton = primary("Build complete FIRF from story");
        draftStoryButton.setOnClickListener(view -> draftFromStory());
        page.addView(draftStoryButton, fullButton());
        TextView ai = text("ClearCurrent turns the rough story into a professional draft. Facts remain traceable to your original wording; proposed risks and actions remain reviewable before the FIRF is created.", 12, false, MUTED);
        ai.setPadding(0, dp(6), 0, dp(10));
        page.addView(ai);
        firfNumberText = text("FIRF number · generated with draft", 14, true, GREEN);
        firfNumberText.setPadding(0, dp(8), 0, dp(10));
        page.addView(firfNumberText);
        page.addView(fieldLabel("Title"));
        page.addView(titleInput);
        // These section keys are shared by narrativeSections, sectionTitle, the photo descriptors
        // and the draft's ui block.
        addNarrativeSection("description", "Detailed Description Issue", descriptionInput);
        addNarrativeSection("immediateAction", "Immediate Containment Action", immediateInput);
        addNarrativeSection("consequences", "Potential Consequences / Risks", consequencesInput);
        addNarrativeSection("suggestedAction", "Closing Actions / Proposed Rectification", solutionInput);
        LinearLayout gate = card();
        gate.setBackgroundColor(Color.rgb(245, 248, 241));
        gate.addView(nonHseCheck);
        page.addView(gate);
        statusText.setPadding(0, dp(10), 0, dp(8));
        page.addView(statusText);
        Button save = secondary("Save draft");
        save.setOnClickListener(view -> saveNow(true));
        page.addView(save, fullButton());
        createButton = primary("Send FIRF");
        createButton.setOnClickListener(view -> createFirf());
        page.addView(createButton, fullButton());
        restoreDraft();
        watchDraft();
    }

    /**
     * Wraps a narrative field in a card with a refine button, an add-photo button and a count
     * label. Long-pressing the count label opens photo removal for that section. The hint set in
     * showForm is replaced by the section title.
     */
    private void addNarrativeSection(String section, String title, EditText field) {
        LinearLayout frame = card();
        frame.addView(text(title, 17, true, INK));
        field.setHint(title);
        frame.addView(field);
        LinearLayout controls = row();
        Button wording = small("Refine this section");
        wording.setOnClickListener(view -> improveWording(section, field, wording));
        controls.addView(wording, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button photo = small("+ Photo / evidence");
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        photoParams.setMargins(dp(8), 0, 0, 0);
        controls.addView(photo, photoParams);
        photo.setOnClickListener(view -> choosePhoto(section));
        frame.addView(controls);
        TextView count = text("No photos · optional", 12, false, MUTED);
        count.setPadding(0, dp(6), 0, 0);
        // Registered so updatePhotoCount can find this label by section key.
        photoCounts.put(section, count);
        count.setOnLongClickListener(view -> { removeSectionPhoto(section); return true; });
        frame.addView(count);
        page.addView(frame);
    }

    /**
     * Sends the rough story and the selected context to the auto-draft endpoint and fills the
     * title, number and four sections from the reply. The trimmed story must be at least 10
     * characters, and nothing happens unless the open draft is still in DRAFT state. The revision
     * captured here decides whether the reply is applied: if anything changed meanwhile, the reply
     * is discarded so no typing is overwritten.
     */
    private void draftFromStory() {
        String story = storyInput == null ? "" : storyInput.getText().toString().trim();
        if (story.length() < 10) {
            message("Type or paste the field story first.", true);
            return;
        }
        if (localDraft == null || !"DRAFT".equals(localDraft.optString("state"))) return;
        String actor = referenceActor;
        String projectId = currentProjectId();
        int generation = formGeneration;
        long revision = uiRevision;
        JSONObject body = new JSONObject();
        // Wrapped because org.json's put declares a checked JSONException.
        try {
            body.put("recordType", "FIRF").put("text", story)
                    .put("draftId", localDraft.getString("id"))
                    .put("context", new JSONObject()
                            .put("location", selectedLabel(locationSpinner))
                            .put("activity", selectedLabel(activitySpinner))
                            .put("procedure", selectedLabel(procedureSpinner))
                            .put("vessel", vesselInput.getText().toString().trim())
                            .put("urgency", selectedLabel(urgencySpinner)));
        } catch (Exception propagated) {
            message("Complete the report context first.", true);
            return;
        }
        // The button stays disabled until the reply or failure is handled, so this button cannot
        // start a second request meanwhile.
        draftStoryButton.setEnabled(false);
        draftStoryButton.setText("Building FIRF…");
        new Thread(() -> {
            try {
                JSONObject response = api.sendOwnedJson("POST",
                        "/api/admin/projects/" + enc(projectId) + "/change-control/auto-draft",
                        body, actor);
                JSONObject sections = response.optJSONObject("sections");
                String title = response.optString("title");
                String proposed = response.optString("proposedNumber");
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    draftStoryButton.setEnabled(true);
                    draftStoryButton.setText("Build complete FIRF from story");
                    // Example: revision 6 is captured; typing one letter runs queueSave, making it
                    // 7, so 7 differs from 6 and the reply is dropped.
                    if (uiRevision != revision) {
                        message("Your newer edits were kept. Run the drafting tool again if needed.", false);
                        return;
                    }
                    // An empty title in the reply keeps the user's title.
                    if (!title.isEmpty()) titleInput.setText(title);
                    proposedFirfNumber = proposed;
                    firfNumberText.setText("FIRF number · assigned on sending");
                    // With sections present, all four fields are replaced: a missing description
                    // falls back to the story, while a missing other section clears that field to
                    // empty text.
                    if (sections != null) {
                        descriptionInput.setText(sections.optString("description", story));
                        immediateInput.setText(sections.optString("immediateAction"));
                        consequencesInput.setText(sections.optString("consequences"));
                        solutionInput.setText(sections.optString("suggestedAction"));
                    } else if (descriptionInput.getText().toString().trim().isEmpty()) {
                        descriptionInput.setText(story);
                    }
                    // Each setText above also reaches queueSave through the watchers; the debounce
                    // folds all of them into one save.
                    queueSave();
                    message("Draft wording prepared. Check the technical facts and send for review.", false);
                });
            } catch (Exception propagated) {
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    draftStoryButton.setEnabled(true);
                    draftStoryButton.setText("Build complete FIRF from story");
                    // Offline fallback: the story becomes the description only when nothing was
                    // edited meanwhile and the description is empty.
                    if (uiRevision == revision && descriptionInput.getText().toString().trim().isEmpty()) {
                        descriptionInput.setText(story);
                    }
                    message("Automatic drafting needs a connection. Your original text is retained.", false);
                });
            }
        }, "fieldops-firf-draft-wording").start();
    }

    /**
     * Sends one section's text to the wording endpoint and replaces the field with the reply. Text
     * under 3 trimmed characters is refused. The reply is applied only when the field's trimmed
     * text still equals what was sent, so edits made during the request win; a reply without
     * wording puts the original back.
     */
    private void improveWording(String section, EditText field, Button button) {
        String original = field.getText().toString().trim();
        if (original.length() < 3) {
            message("Enter some text first.", true);
            return;
        }
        if (localDraft == null || !"DRAFT".equals(localDraft.optString("state"))) return;
        String actor = referenceActor;
        String projectId = currentProjectId();
        String draftId = localDraft.optString("id");
        int generation = formGeneration;
        button.setEnabled(false);
        button.setText("Improving…");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("recordType", "FIRF")
                        .put("sectionKey", section).put("text", original).put("draftId", draftId);
                JSONObject response = api.sendOwnedJson("POST",
                        "/api/admin/projects/" + enc(projectId) + "/change-control/report-wording",
                        body, actor);
                String improved = response.optString("wording", original);
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    button.setEnabled(true);
                    button.setText("Refine this section");
                    String current = field.getText().toString().trim();
                    if (!original.equals(current)) {
                        message("Your newer section text was kept.", false);
                        return;
                    }
                    field.setText(improved);
                    // Puts the cursor at the end of the new text.
                    field.setSelection(improved.length());
                    queueSave();
                    message("Wording applied. Check the technical meaning before sending.", false);
                });
            } catch (Exception propagated) {
                runOnUiThread(() -> {
                    if (!current(actor, generation)) return;
                    button.setEnabled(true);
                    button.setText("Refine this section");
                    message("Wording service needs a connection. Your original text is retained.", false);
                });
            }
        }, "fieldops-firf-section-wording").start();
    }

    /**
     * Photos are attached to the open draft's id, so an editable draft is required. Dialog item 0
     * is the camera and item 1 the picker.
     */
    private void choosePhoto(String section) {
        if (localDraft == null || !"DRAFT".equals(localDraft.optString("state"))) {
            message("Open an editable FIRF draft before adding a photo.", true);
            return;
        }
        new AlertDialog.Builder(this).setTitle("Add photo").setItems(new String[]{
                "Camera", "Choose photo"
        }, (dialog, which) -> launchPhotoSource(section, which == 0)).show();
    }

    /**
     * Snapshots the form on the UI thread, then on draftWrites saves it and, for the camera, asks
     * the store for an output file, so the draft is on disk before the app hands over to the
     * camera or picker. Back on the UI thread the pending context is set before launching so the
     * result callback can find it. A failed launch clears the context and deletes an unused empty
     * capture file.
     */
    private void launchPhotoSource(String section, boolean camera) {
        try {
            JSONObject current = snapshotDraft();
            String actor = referenceActor;
            String projectId = currentProjectId();
            String draftId = current.getString("id");
            int generation = formGeneration;
            draftWrites.execute(() -> {
                try {
                    drafts.save(actor, projectId, current);
                    File capture = camera ? drafts.cameraFile() : null;
                    runOnUiThread(() -> {
                        if (!current(actor, generation)) return;
                        pendingPhotoActor = actor;
                        pendingPhotoProject = projectId;
                        pendingPhotoDraft = draftId;
                        pendingPhotoSection = section;
                        pendingPhotoFile = capture;
                        try {
                            if (camera) {
                                // The authority has to match a FileProvider declared for this
                                // package; the grant flags let the camera app write to that URI.
                                Uri uri = FileProvider.getUriForFile(this,
                                        getPackageName() + ".files", capture);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                cameraLauncher.launch(intent);
                            } else {
                                libraryLauncher.launch(NativePhotoIO.selectionIntent());
                            }
                        } catch (Exception launchError) {
                            clearPendingPhoto();
                            if (capture != null && capture.length() == 0L) capture.delete();
                            message("Camera or photo picker is unavailable. Your draft is retained.", true);
                        }
                    });
                } catch (Exception propagated) {
                    photoError(actor, projectId, draftId, propagated);
                }
            });
        } catch (Exception exception) {
            message(exception.getMessage(), true);
        }
    }

    /**
     * Resets the pending context; the callbacks reject a result whose section is null.
     */
    private void clearPendingPhoto() {
        pendingPhotoFile = null;
        pendingPhotoSection = null;
        pendingPhotoActor = "";
        pendingPhotoProject = "";
        pendingPhotoDraft = "";
    }

    /**
     * Attaches the capture to the draft first, then tries a Gallery copy; a Gallery failure only
     * changes the status text, since the draft already holds the photo. Runs on draftWrites, so it
     * follows any save of the same draft queued earlier.
     */
    private void retainCapturedPhoto(String actor, String projectId, String draftId, String section, File original) {
        draftWrites.execute(() -> {
            try {
                drafts.addPhoto(actor, projectId, draftId, section, original);
                String status = "Photo saved for this FIRF. Gallery copy was unavailable; the original is retained.";
                try {
                    byte[] bytes = NativePhotoIO.read(new FileInputStream(original));
                    NativePhotoIO.copyCameraToGallery(this, bytes);
                    status = "Photo saved for this FIRF and in Gallery.";
                } catch (Exception galleryError) {
                    // App-private evidence is already retained and attached to the local draft.
                }
                photoSaved(actor, projectId, draftId, section, status);
            } catch (Exception propagated) {
                photoError(actor, projectId, draftId, propagated);
            }
        });
    }

    /**
     * Called on draftWrites; reads the updated draft there, then on the UI thread installs it and
     * rebuilds photo state only if the same draft is still shown. currentDraft ignores
     * formGeneration, so the result still lands if the same draft's form was rebuilt while the
     * camera was open.
     */
    private void photoSaved(String actor, String projectId, String draftId, String section, String status)
            throws Exception {
        JSONObject updated = drafts.read(actor, projectId, draftId);
        runOnUiThread(() -> {
            if (!currentDraft(actor, projectId, draftId)) return;
            localDraft = updated;
            restorePhotos();
            updatePhotoCount(section);
            message(status, false);
        });
    }

    /**
     * Reports failures from any draft write, not only photo ones, and only while the affected
     * draft is on screen; a null exception message gets fallback text.
     */
    private void photoError(String actor, String projectId, String draftId, Exception error) {
        runOnUiThread(() -> {
            if (currentDraft(actor, projectId, draftId)) message(error.getMessage() == null
                    ? "Photo could not be attached. The original is retained."
                    : error.getMessage(), true);
        });
    }

    /**
     * Lists the section's photos as "Remove photo 1" to "Remove photo n" in stored order; the
     * chosen entry's clientId identifies it to the store, whose returned draft replaces
     * localDraft. Does nothing when the draft is not editable or the section has no photos.
     */
    private void removeSectionPhoto(String section) {
        if (localDraft == null || !"DRAFT".equals(localDraft.optString("state"))) return;
        List<PendingPhoto> sectionPhotos = photos.get(section);
        if (sectionPhotos == null || sectionPhotos.isEmpty()) return;
        String[] labels = new String[sectionPhotos.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = "Remove photo " + (i + 1);
        new AlertDialog.Builder(this).setTitle(sectionTitle(section)).setItems(labels,
                (dialog, index) -> {
                    String actor = referenceActor;
                    String projectId = currentProjectId();
                    String draftId = localDraft.optString("id");
                    // The index follows the photo order in the draft when the dialog opened.
                    String clientId = sectionPhotos.get(index).descriptor.optString("clientId");
                    draftWrites.execute(() -> {
                        try {
                            JSONObject updated = drafts.removePhoto(actor, projectId, draftId, clientId);
                            runOnUiThread(() -> {
                                if (!currentDraft(actor, projectId, draftId)) return;
                                localDraft = updated;
                                restorePhotos();
                                message("Photo removed from this editable draft.", false);
                            });
                        } catch (Exception propagated) {
                            photoError(actor, projectId, draftId, propagated);
                        }
                    });
                }).show();
    }

    /**
     * Validates and snapshots on the UI thread, then has the store enqueue the draft with the
     * record body and narrative sections on draftWrites. On success the queued draft replaces
     * localDraft and the chooser is shown. On failure the draft is re-read; if the store already
     * moved it out of DRAFT the form is re-rendered read-only, otherwise the button comes back and
     * the error is shown.
     */
    private void createFirf() {
        if (createButton == null || localDraft == null) return;
        try {
            String actor = referenceActor;
            String projectId = currentProjectId();
            // snapshotDraft runs before recordBody, so a validation failure still leaves
            // uiRevision one higher.
            JSONObject current = snapshotDraft();
            // recordBody throws with a user-facing message for the first failed rule, which the
            // outer catch shows.
            JSONObject firf = recordBody();
            // Built after recordBody has already required a description of at least 3 characters.
            JSONObject narrative = narrativeSections();
            String draftId = current.getString("id");
            int generation = formGeneration;
            createButton.setEnabled(false);
            createButton.setText("Sending…");
            message("Saving FIRF and original photos…", false);
            draftWrites.execute(() -> {
                try {
                    JSONObject queued = drafts.enqueue(actor, projectId, current, firf, narrative);
                    runOnUiThread(() -> {
                        if (!current(actor, generation)) return;
                        localDraft = queued;
                        showProjectChooser();
                    });
                } catch (Exception propagated) {
                    JSONObject latest = null;
                    try { latest = drafts.read(actor, projectId, draftId); }
                    catch (Exception ignored) { }
                    JSONObject refreshed = latest;
                    runOnUiThread(() -> {
                        if (!current(actor, generation)) return;
                        createButton.setEnabled(true);
                        createButton.setText("Send FIRF");
                        if (refreshed != null && !"DRAFT".equals(refreshed.optString("state"))) {
                            localDraft = refreshed;
                            restoreDraft();
                        }
                        message(propagated.getMessage() == null
                                ? "Unable to queue FIRF. Your saved draft is retained."
                                : propagated.getMessage(), true);
                    });
                }
            });
        } catch (Exception exception) { message(exception.getMessage() == null ? "Complete the FIRF first." : exception.getMessage(), true); }
    }

    /**
     * Builds the server record from the form. Checks run in this order and stop at the first
     * failure: title at least 3 characters, description at least 3, non-HSE box ticked, owner
     * chosen. Optional asset, activity and procedure fill the affected-scope arrays.
     */
    private JSONObject recordBody() throws Exception {
        String title = titleInput.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();
        if (title.length() < 3) throw new IllegalArgumentException("Enter a FIRF title.");
        if (description.length() < 3) throw new IllegalArgumentException("Describe what happened.");
        if (!nonHseCheck.isChecked()) throw new IllegalArgumentException("Confirm that this is a non-HSE field issue.");
        JSONObject owner = selectedObject(organisations, ownerSpinner.getSelectedItemPosition());
        if (owner == null) throw new IllegalArgumentException("Choose the owning organisation.");
        JSONObject asset = selectedAsset();
        JSONObject template = selectedTemplate();
        JSONObject activity = selectedActivity();
        JSONObject scope = emptyScope();
        if (asset != null) scope.getJSONArray("assetIds").put(asset.optString("id"));
        if (activity != null) {
            scope.getJSONArray("activityCodes").put(activity.optString("code"));
            if (!activity.optString("discipline").isEmpty()) scope.getJSONArray("disciplines").put(activity.optString("discipline"));
            if (!activity.optString("module").isEmpty()) scope.getJSONArray("modules").put(activity.optString("module"));
        }
        // Example: template code "P-12", name "Cable pull" and version revision "B" give "P-12 ·
        // Cable pull · Rev B"; without a version the Rev part is dropped.
        String procedure = "Not confirmed";
        if (template != null) {
            scope.getJSONArray("templateIds").put(template.optString("id"));
            JSONObject version = template.optJSONObject("version");
            if (version != null) scope.getJSONArray("templateVersionIds").put(version.optString("id"));
            procedure = template.optString("code") + " · " + template.optString("name")
                    + (version == null ? "" : " · Rev " + version.optString("revision"));
        }
        // projectWide is true exactly when no asset is chosen, overriding emptyScope's default.
        scope.put("projectWide", asset == null);
        JSONObject body = new JSONObject().put("recordType", "FIRF").put("title", title)
                .put("ownerOrganisationId", owner.optString("id"))
                .put("urgency", urgencySpinner.getSelectedItemPosition() == 0 ? "LOW"
                        : urgencySpinner.getSelectedItemPosition() == 2 ? "HIGH" : "MEDIUM")
                .put("reportedAt", Instant.now().toString()).put("supervisorCompany", owner.optString("name"))
                .put("locationCableId", asset == null ? "Project wide"
                        : asset.optString("code") + " · " + asset.optString("name"))
                .put("workActivityProcedure", procedure).put("issueCategory", "FIELD_ISSUE")
                .put("description", description)
                .put("potentialConsequencesRisks", lines(consequencesInput.getText().toString()))
                .put("affectedScope", scope).put("sourceDocuments", new JSONArray())
                .put("evidenceFileKeys", new JSONArray()).put("nonHseConfirmation", true);
        String vessel = vesselInput.getText().toString().trim();
        String immediate = immediateInput.getText().toString().trim();
        String solution = solutionInput.getText().toString().trim();
        // Blank optional texts are left out of the body rather than sent empty.
        if (!vessel.isEmpty()) body.put("vessel", vessel);
        if (!immediate.isEmpty()) body.put("immediateActionTaken", immediate);
        if (!solution.isEmpty()) body.put("suggestedCorrectiveAction", solution);
        return body;
    }

    /**
     * The description is always included; the other three sections only when non-empty after
     * trimming.
     */
    private JSONObject narrativeSections() throws Exception {
        JSONObject sections = new JSONObject().put("description", descriptionInput.getText().toString().trim());
        String[] keys = {"immediateAction", "consequences", "suggestedAction"};
        for (String key : keys) {
            EditText source = "immediateAction".equals(key) ? immediateInput
                    : "consequences".equals(key) ? consequencesInput : solutionInput;
            String value = source.getText().toString().trim();
            if (!value.isEmpty()) sections.put(key, value);
        }
        return sections;
    }

    /**
     * Staleness test for page-level callbacks: false once the activity is closing, finishing or
     * destroyed, after any page rebuild since the callback started, or when the captured actor no
     * longer matches.
     */
    private boolean current(String actor, int generation) {
        return !closing && !isFinishing() && !isDestroyed() && generation == formGeneration
                && actor.equals(referenceActor) && actor.equals(api.authenticatedActor());
    }

    /**
     * Staleness test for draft-level callbacks: needs the form visible, the same actor, and the
     * same project and draft ids, but not the same generation.
     */
    private boolean currentDraft(String actor, String projectId, String draftId) {
        return formVisible && !closing && !isFinishing() && actor.equals(referenceActor)
                && actor.equals(api.authenticatedActor()) && projectId.equals(currentProjectId())
                && localDraft != null && draftId.equals(localDraft.optString("id"));
    }

    /**
     * Returns a copy of localDraft with a fresh ui block holding every field's raw text, the check
     * box, the urgency position and full copies of the selected owner, asset, template and
     * activity. Storing selections as objects rather than positions lets restoreChoice find them
     * even if the option lists change order. Each call raises uiRevision by one.
     */
    private JSONObject snapshotDraft() throws Exception {
        if (!formVisible || localDraft == null) throw new IllegalStateException("Open a FIRF draft first.");
        JSONObject updated = new JSONObject(localDraft.toString());
        JSONObject ui = new JSONObject();
        ui.put("title", titleInput.getText().toString()).put("story", storyInput.getText().toString())
                .put("vessel", vesselInput.getText().toString())
                .put("description", descriptionInput.getText().toString())
                .put("immediateAction", immediateInput.getText().toString())
                .put("consequences", consequencesInput.getText().toString())
                .put("suggestedAction", solutionInput.getText().toString())
                .put("nonHseConfirmation", nonHseCheck.isChecked())
                .put("urgency", urgencySpinner.getSelectedItemPosition())
                .put("proposedNumber", proposedFirfNumber);
        JSONObject owner = selectedObject(organisations, ownerSpinner.getSelectedItemPosition());
        JSONObject asset = selectedAsset();
        JSONObject template = selectedTemplate();
        JSONObject activity = selectedActivity();
        if (owner != null) ui.put("owner", new JSONObject(owner.toString()));
        if (asset != null) ui.put("asset", new JSONObject(asset.toString()));
        if (template != null) ui.put("template", new JSONObject(template.toString()));
        if (activity != null) ui.put("activity", new JSONObject(activity.toString()));
        // The pre-increment stores the new value: a revision of 8 becomes 9, and 9 is saved.
        return updated.put("ui", ui).put("uiRevision", ++uiRevision);
    }

    /**
     * Routes every text change, check toggle and spinner selection through queueSave.
     */
    private void watchDraft() {
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { queueSave(); }
            @Override public void afterTextChanged(Editable s) { }
        };
        EditText[] textFields = {titleInput, storyInput, vesselInput, descriptionInput,
                immediateInput, consequencesInput, solutionInput};
        for (EditText field : textFields) field.addTextChangedListener(watcher);
        nonHseCheck.setOnCheckedChangeListener((button, checked) -> queueSave());
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { queueSave(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        for (Spinner spinner : new Spinner[]{ownerSpinner, urgencySpinner, locationSpinner, procedureSpinner, activitySpinner})
            spinner.setOnItemSelectedListener(listener);
    }

    /**
     * Debounces autosaves: each call bumps uiRevision, cancels the posted save and posts a new one
     * 350 ms out, so a burst of typing yields one save 350 ms after the last keystroke. Ignored
     * while restoring, while the form is hidden, or once the draft is no longer editable.
     */
    private void queueSave() {
        if (restoring || !formVisible || localDraft == null || !"DRAFT".equals(localDraft.optString("state"))) return;
        uiRevision++;
        if (savePending != null) autosave.removeCallbacks(savePending);
        savePending = () -> saveNow(false);
        autosave.postDelayed(savePending, 350);
    }

    /**
     * Cancels any debounced save, snapshots on the UI thread and writes on draftWrites. The
     * store's returned draft replaces localDraft only while the same draft is shown; if its state
     * is no longer DRAFT the form is re-rendered read-only. Only explicit saves report success in
     * the status line.
     */
    private void saveNow(boolean explicit) {
        if (restoring || !formVisible || localDraft == null
                || !"DRAFT".equals(localDraft.optString("state"))) return;
        if (savePending != null) {
            autosave.removeCallbacks(savePending);
            savePending = null;
        }
        try {
            JSONObject current = snapshotDraft();
            String actor = referenceActor;
            String projectId = currentProjectId();
            String draftId = current.getString("id");
            draftWrites.execute(() -> {
                try {
                    JSONObject saved = drafts.save(actor, projectId, current);
                    runOnUiThread(() -> {
                        if (!currentDraft(actor, projectId, draftId)) return;
                        localDraft = saved;
                        if (!"DRAFT".equals(saved.optString("state"))) {
                            restoreDraft();
                        }
                        if (explicit) message("Draft saved. Sends to the software when you tap Send FIRF.", false);
                    });
                } catch (Exception propagated) {
                    photoError(actor, projectId, draftId, propagated);
                }
            });
        }
        catch (Exception exception) { message(exception.getMessage(), true); }
    }

    /**
     * Writes the saved ui block back into the views under the restoring flag, so the listeners
     * queue no saves. A missing ui block gives empty fields and defaults. Non-DRAFT states lock
     * every input; PENDING keeps the send button live as a retry, other states show it as sent. A
     * restore exception disables sending and is reported, and finally resets the flag either way.
     */
    private void restoreDraft() {
        if (localDraft == null) return;
        restoring = true;
        try {
            JSONObject ui = localDraft.optJSONObject("ui");
            if (ui == null) ui = new JSONObject();
            titleInput.setText(ui.optString("title"));
            storyInput.setText(ui.optString("story"));
            vesselInput.setText(ui.optString("vessel"));
            descriptionInput.setText(ui.optString("description"));
            immediateInput.setText(ui.optString("immediateAction"));
            consequencesInput.setText(ui.optString("consequences"));
            solutionInput.setText(ui.optString("suggestedAction"));
            nonHseCheck.setChecked(ui.optBoolean("nonHseConfirmation"));
            // Clamps to 0..2 with default 1: a stored 5 selects High and a stored -1 Low.
            urgencySpinner.setSelection(Math.min(2, Math.max(0, ui.optInt("urgency", 1))));
            ownerSpinner.setSelection(restoreChoice(ownerSpinner, organisations,
                    ui.optJSONObject("owner"), false, false));
            locationSpinner.setSelection(restoreChoice(locationSpinner, assets,
                    ui.optJSONObject("asset"), true, false));
            procedureSpinner.setSelection(restoreChoice(procedureSpinner, templates,
                    ui.optJSONObject("template"), true, true));
            activitySpinner.setSelection(restoreChoice(activitySpinner, activities,
                    ui.optJSONObject("activity"), true, false));
            proposedFirfNumber = ui.optString("proposedNumber");
            // Signals that a number was proposed without displaying it.
            if (!proposedFirfNumber.isEmpty()) firfNumberText.setText("FIRF number · assigned on sending");
            restorePhotos();
            String state = localDraft.optString("state");
            if (!"DRAFT".equals(state)) {
                for (EditText field : new EditText[]{titleInput, storyInput, vesselInput,
                        descriptionInput, immediateInput, consequencesInput, solutionInput}) {
                    field.setEnabled(false);
                }
                for (Spinner field : new Spinner[]{ownerSpinner, urgencySpinner, locationSpinner,
                        procedureSpinner, activitySpinner}) {
                    field.setEnabled(false);
                }
                nonHseCheck.setEnabled(false);
                draftStoryButton.setEnabled(false);
                createButton.setEnabled("PENDING".equals(state));
                createButton.setText("PENDING".equals(state) ? "Retry sending" : "Sent to software");
                message("PENDING".equals(state)
                        ? "Saved and queued. Sends automatically when connected; review happens in the software."
                        : "Received by the software. Waiting for the assigned reviewer.", false);
            } else {
                message("Draft saves automatically on this device. Send it for review when ready.", false);
            }
        } catch (Exception exception) {
            message("The saved FIRF could not be fully restored. Original data is retained.", true);
            createButton.setEnabled(false);
        } finally {
            restoring = false;
        }
    }

    /**
     * Returns the spinner position for a saved selection, matching by id and, for procedures, by
     * version id too. A saved choice missing from the current list is appended to the array and
     * the adapter rebuilt, so it stays selectable. Optional spinners shift by one for the
     * placeholder: with 3 assets and no match, the copy lands at index 3 and position 4 is
     * returned. A null selection gives the placeholder for optional spinners and keeps the current
     * position otherwise.
     */
    private int restoreChoice(Spinner spinner, JSONArray source, JSONObject selected,
                              boolean optional, boolean includeVersion) throws Exception {
        if (selected == null) return optional ? 0 : Math.max(0, spinner.getSelectedItemPosition());
        int match = -1;
        for (int i = 0; i < source.length(); i++) {
            JSONObject candidate = source.getJSONObject(i);
            boolean same = selected.optString("id").equals(candidate.optString("id"));
            if (includeVersion) {
                same &= ReportingPolicy.text(selected.optJSONObject("version"), "id")
                        .equals(ReportingPolicy.text(candidate.optJSONObject("version"), "id"));
            }
            if (same) { match = i; break; }
        }
        if (match < 0) {
            source.put(new JSONObject(selected.toString()));
            match = source.length() - 1;
            // Labels are rebuilt from the field arrays, which are the same objects passed in as
            // source, so the appended entry shows up in the list.
            List<String> labels = spinner == ownerSpinner
                    ? labels(organisations, "name", "roleLabel", " · ")
                    : spinner == locationSpinner ? assetLabels()
                    : spinner == procedureSpinner ? templateLabels() : activityLabels();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, labels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
        return match + (optional ? 1 : 0);
    }

    /**
     * Regroups localDraft's photos by section, skipping unreadable entries, then refreshes every
     * count label on the form.
     */
    private void restorePhotos() {
        photos.clear();
        JSONArray stored = localDraft == null ? null : localDraft.optJSONArray("photos");
        if (stored != null) for (int index = 0; index < stored.length(); index++) {
            try {
                PendingPhoto photo = new PendingPhoto(stored.getJSONObject(index));
                photos.computeIfAbsent(photo.section, name -> new ArrayList<>()).add(photo);
            } catch (Exception ignored) { }
        }
        // Iterates photoCounts rather than photos, so a section whose last photo was removed drops
        // back to "No photos".
        for (String section : photoCounts.keySet()) updatePhotoCount(section);
    }

    /**
     * Adds an empty holder at once and fills it later: on draftWrites, after any queued writes,
     * the store lists each accessible project's drafts and DELETED ones are skipped. Any listing
     * failure leaves the holder empty. Each row opens that exact draft; only DRAFT rows offer
     * delete on long press, after which the chooser is rebuilt and re-listed.
     */
    private void showSavedDrafts() {
        LinearLayout holder = new LinearLayout(this);
        holder.setOrientation(LinearLayout.VERTICAL);
        page.addView(holder);
        String actor = referenceActor;
        int generation = formGeneration;
        // Captured so the worker reads the array this page was built from, even if projects is
        // reassigned later.
        JSONArray accessibleProjects = projects;
        draftWrites.execute(() -> {
            JSONArray summaries = new JSONArray();
            try {
                for (int projectIndex = 0; projectIndex < accessibleProjects.length(); projectIndex++) {
                    JSONObject projectJson = accessibleProjects.getJSONObject(projectIndex);
                    JSONArray projectDrafts = drafts.list(actor, projectJson.getString("id"));
                    for (int draftIndex = 0; draftIndex < projectDrafts.length(); draftIndex++) {
                        JSONObject draft = projectDrafts.getJSONObject(draftIndex);
                        if (!"DELETED".equals(draft.optString("state"))) summaries.put(draft);
                    }
                }
            } catch (Exception ignored) {
                return;
            }
            runOnUiThread(() -> {
                if (!current(actor, generation) || summaries.length() == 0) return;
                holder.addView(fieldLabel("Saved FIRFs"));
                for (int index = 0; index < summaries.length(); index++) {
                    JSONObject opened = summaries.optJSONObject(index);
                    JSONObject draftUi = opened == null ? null : opened.optJSONObject("ui");
                    if (opened == null) continue;
                    String state = opened.optString("state");
                    String title = draftUi == null ? "FIRF" : draftUi.optString("title", "FIRF");
                    if (title.trim().isEmpty()) title = "FIRF draft";
                    // Any state other than SENT or PENDING is labelled as a draft to continue.
                    String status = "SENT".equals(state) ? "Received · waiting for review"
                            : "PENDING".equals(state) ? "Queued · sends automatically" : "Draft · continue";
                    Button row = secondary(title + "\n" + status);
                    // Opens this draft by id in its own project, which may differ from the
                    // spinner's selection.
                    row.setOnClickListener(view -> loadOptions(opened.optString("projectId"),
                            opened.optString("id")));
                    if ("DRAFT".equals(state)) row.setOnLongClickListener(view -> {
                        new AlertDialog.Builder(this).setTitle("Delete unsent FIRF draft?")
                                .setMessage("The saved draft and its unsent photos will be removed from the app.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Delete", (dialog, which) -> draftWrites.execute(() -> {
                                    try {
                                        drafts.delete(actor, opened.optString("projectId"),
                                                opened.optString("id"));
                                        runOnUiThread(() -> { if (current(actor, generation)) showProjectChooser(); });
                                    } catch (Exception propagated) {
                                        runOnUiThread(() -> { if (current(actor, generation)) message(propagated.getMessage(), true); });
                                    }
                                })).show();
                        return true;
                    });
                    holder.addView(row, fullButton());
                }
            });
        });
    }

    /**
     * Switching accounts while away replaces the page with an error; setPage inside showError
     * bumps formGeneration, so pending callbacks for the old actor are dropped too.
     */
    @Override protected void onResume() {
        super.onResume();
        if (api != null && !referenceActor.isEmpty() && !referenceActor.equals(api.authenticatedActor())) {
            showError("The account changed. Reopen FIRF with your signed-in project account.");
        }
    }

    /**
     * Flushes edits when leaving the screen; the write itself runs on draftWrites.
     */
    @Override protected void onPause() { saveNow(false); super.onPause(); }

    /**
     * Saves the pending photo context so a camera or picker result survives recreation; the file
     * path is written only when set, and onCreate treats its absence as null.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        saveNow(false);
        outState.putString("photoActor", pendingPhotoActor);
        outState.putString("photoProject", pendingPhotoProject);
        outState.putString("photoDraft", pendingPhotoDraft);
        outState.putString("photoSection", pendingPhotoSection);
        if (pendingPhotoFile != null) outState.putString("photoFile", pendingPhotoFile.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * Text of the selected item; a null spinner, no selection, or a label equal to "Select" in any
     * case all give an empty string.
     */
    private String selectedLabel(Spinner spinner) {
        if (spinner == null || spinner.getSelectedItem() == null) return "";
        String label = String.valueOf(spinner.getSelectedItem()).trim();
        return "Select".equalsIgnoreCase(label) ? "" : label;
    }

    /**
     * Starts with projectWide true and twelve empty arrays; recordBody fills only the asset,
     * activity, discipline, module, template and template-version arrays.
     */
    private JSONObject emptyScope() throws Exception {
        JSONObject scope = new JSONObject();
        scope.put("projectWide", true);
        for (String key : new String[]{"disciplines", "modules", "activityCodes", "templateIds",
                "templateVersionIds", "documentRevisionIds", "teamIds", "userIds", "assetIds",
                "workPackageIds", "cableTypes", "componentTypes"}) scope.put(key, new JSONArray());
        return scope;
    }

    /**
     * closing stops late callbacks, removing the handler's callbacks drops any unsent autosave,
     * and shutdown lets already queued store tasks finish while refusing new ones.
     */
    @Override protected void onDestroy() {
        closing = true;
        autosave.removeCallbacksAndMessages(null);
        draftWrites.shutdown();
        super.onDestroy();
    }
    /**
     * Splits on LF or CRLF, trims each line and drops blank ones: "  a\r\n\n b " gives ["a", "b"].
     */
    private JSONArray lines(String value) {
        JSONArray array = new JSONArray();
        for (String line : value.split("\\r?\\n")) if (!line.trim().isEmpty()) array.put(line.trim());
        return array;
    }

    /**
     * Position 0 is the placeholder, so position n maps to index n - 1, and 0 or -1 gives null;
     * the same offset applies to templates and activities.
     */
    private JSONObject selectedAsset() { int index = locationSpinner == null ? 0 : locationSpinner.getSelectedItemPosition(); return index <= 0 ? null : selectedObject(assets, index - 1); }
    private JSONObject selectedTemplate() { int index = procedureSpinner == null ? 0 : procedureSpinner.getSelectedItemPosition(); return index <= 0 ? null : selectedObject(templates, index - 1); }
    private JSONObject selectedActivity() { int index = activitySpinner == null ? 0 : activitySpinner.getSelectedItemPosition(); return index <= 0 ? null : selectedObject(activities, index - 1); }
    /**
     * Once options are loaded the project comes from them, so the chooser spinner no longer
     * matters; before that it falls back to the spinner.
     */
    private String currentProjectId() {
        JSONObject project = options == null ? null : options.optJSONObject("project");
        return project == null ? selectedProjectId() : project.optString("id", selectedProjectId());
    }
    /**
     * With no chooser built the index is -1, which selectedObject turns into null and this method
     * into an empty string.
     */
    private String selectedProjectId() {
        JSONObject value = selectedObject(projects, projectSpinner == null ? -1 : projectSpinner.getSelectedItemPosition());
        return value == null ? "" : value.optString("id", "");
    }
    /**
     * Bounds-checked lookup; an out-of-range index or a non-object entry gives null.
     */
    private JSONObject selectedObject(JSONArray source, int index) {
        if (index < 0 || index >= source.length()) return null;
        return source.optJSONObject(index);
    }
    /**
     * A missing or non-array field yields a new empty array, so callers never receive null.
     */
    private JSONArray safeArray(JSONObject source, String field) { JSONArray array = source == null ? null : source.optJSONArray(field); return array == null ? new JSONArray() : array; }
    /**
     * Placeholder "Project wide" at position 0, then one "type · code · name" label per asset.
     */
    private List<String> assetLabels() { List<String> labels = new ArrayList<>(); labels.add("Project wide"); for (int i = 0; i < assets.length(); i++) { JSONObject value = assets.optJSONObject(i); if (value != null) labels.add(value.optString("type", "") + " · " + value.optString("code", "") + " · " + value.optString("name", "")); } return labels; }
    private List<String> templateLabels() { List<String> labels = new ArrayList<>(); labels.add("No procedure confirmed yet"); for (int i = 0; i < templates.length(); i++) { JSONObject value = templates.optJSONObject(i); if (value == null) continue; JSONObject version = value.optJSONObject("version"); labels.add(value.optString("code", "") + " · " + value.optString("name", "") + (version == null ? "" : " · Rev " + version.optString("revision", ""))); } return labels; }
    private List<String> activityLabels() { List<String> labels = new ArrayList<>(); labels.add("No activity selected"); for (int i = 0; i < activities.length(); i++) { JSONObject value = activities.optJSONObject(i); if (value != null) labels.add(value.optString("name", "")); } return labels; }
    /**
     * Joins the two fields with the separator only when both are non-empty: "North Yard" and
     * "Contractor" give "North Yard · Contractor", while an empty second field gives just "North
     * Yard".
     */
    private List<String> labels(JSONArray source, String first, String second, String separator) { List<String> labels = new ArrayList<>(); for (int i = 0; i < source.length(); i++) { JSONObject value = source.optJSONObject(i); if (value != null) { String a = value.optString(first, ""); String b = value.optString(second, ""); labels.add(a + (a.isEmpty() || b.isEmpty() ? "" : separator) + b); } } return labels; }
    private List<String> listOf(String... values) { ArrayList<String> out = new ArrayList<>(); Collections.addAll(out, values); return out; }
    /**
     * URL-encodes ids for query strings and path segments as UTF-8, with null encoded as empty;
     * the checked exception cannot arise for UTF-8 but must be handled, so it is rethrown
     * unchecked.
     */
    private String enc(String value) { try { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()); } catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); } }
    /**
     * Example: one photo reads "1 photo attached to this section" and three read "3 photos
     * attached to this section"; the label turns green once any photo exists.
     */
    private void updatePhotoCount(String section) { TextView count = photoCounts.get(section); if (count == null) return; int total = photos.get(section) == null ? 0 : photos.get(section).size(); count.setText(total == 0 ? "No photos · optional" : total + " photo" + (total == 1 ? "" : "s") + " attached to this section"); count.setTextColor(total == 0 ? MUTED : GREEN); }
    /**
     * Unknown keys are shown as the raw key.
     */
    private String sectionTitle(String section) { if ("description".equals(section)) return "What happened"; if ("immediateAction".equals(section)) return "Immediate action"; if ("consequences".equals(section)) return "Consequences / risks"; if ("suggestedAction".equals(section)) return "Suggested solution"; return section; }
    /**
     * The status line exists only on the form page; elsewhere messages are dropped.
     */
    private void message(String value, boolean error) { if (statusText != null) { statusText.setText(value); statusText.setTextColor(error ? ERROR : MUTED); } }
    private void showLoading(String value) { setPage(); ProgressBar bar = new ProgressBar(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48)); params.gravity = Gravity.CENTER_HORIZONTAL; bar.setLayoutParams(params); page.addView(bar); TextView text = text(value, 16, true, INK); text.setGravity(Gravity.CENTER_HORIZONTAL); text.setPadding(0, dp(14), 0, 0); page.addView(text); }
    /**
     * Retry restarts from bootstrap and re-reads the signed-in actor.
     */
    private void showError(String value) { setPage(); page.addView(text("ClearCurrent FieldOps", 28, true, INK)); TextView message = text(value, 15, false, ERROR); message.setPadding(0, dp(18), 0, dp(18)); page.addView(message); Button retry = primary("Retry"); retry.setOnClickListener(view -> loadBootstrap()); page.addView(retry); }
    /**
     * Every screen change passes through here, so it is the one place that bumps formGeneration
     * and hides the form, invalidating the previous page's outstanding callbacks.
     */
    private void setPage() { formGeneration++; formVisible = false; ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(38)); scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(scroll); }
    private LinearLayout card() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(15), dp(15), dp(15), dp(15)); view.setBackgroundColor(WHITE); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(8), 0, dp(8)); view.setLayoutParams(params); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView fieldLabel(String value) { TextView view = text(value, 12, true, MUTED); view.setPadding(0, dp(12), 0, dp(5)); return view; }
    private TextView text(String value, int size, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setLineSpacing(0, 1.08f); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * Single-line when lines is 1; otherwise starts at that many lines and grows to at most 10.
     */
    private EditText input(String hint, boolean number, int lines) { EditText field = new EditText(this); field.setHint(hint); field.setTextColor(INK); field.setHintTextColor(Color.rgb(125, 138, 142)); field.setTextSize(15); field.setBackgroundColor(WHITE); field.setPadding(dp(12), dp(11), dp(12), dp(11)); field.setMinLines(lines); field.setMaxLines(lines == 1 ? 1 : 10); field.setSingleLine(lines == 1); return field; }
    private Spinner spinner(List<String> labels) { Spinner spinner = new Spinner(this); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); spinner.setBackgroundColor(WHITE); return spinner; }
    private Button primary(String value) { Button button = new Button(this); button.setText(value); button.setTextColor(WHITE); button.setTextSize(15); button.setAllCaps(false); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(GREEN); return button; }
    private Button secondary(String value) { Button button = new Button(this); button.setText(value); button.setTextColor(GREEN); button.setTextSize(14); button.setAllCaps(false); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(WHITE); return button; }
    private Button small(String value) { Button button = secondary(value); button.setTextSize(12); return button; }
    private LinearLayout.LayoutParams fullButton() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    private View space(int height) { View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height))); return view; }
    /**
     * Converts dp to pixels with rounding: at density 2.0, dp(15) is 30, and at 1.5 it is 23
     * because 22.5 rounds up.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
