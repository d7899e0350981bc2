/*
 * Shows the day's team plan updates, team plans and personal visits for one project, and records
 * receipt confirmations. load starts from the saved copy and replaces it with a validated server
 * answer when online. render then rebuilds the page from the plans field. A confirm button opens a
 * dialog, which asks for a reason when recording on behalf of a team; acknowledge then posts the
 * receipt, validates the answer and reloads. requestGeneration lets only the newest load or
 * acknowledgement update the screen, and acknowledging disables every confirm button while a post
 * runs.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** The day's team plan updates, plans and personal visits, with explicit receipt confirmation. */
public class NativeTeamPlansActivity extends Activity {
    private static final int GREEN = 0xff5a9f05;
    private static final int INK = 0xff313d43;
    private static final int MUTED = 0xff566269;
    private static final int LIGHT = 0xffeef7e5;
    private static final int AMBER = 0xff8f5800;
    private static final int BG = 0xfff7f8f6;

    private ApiClient api;
    private NativeStore store;
    private LinearLayout page;
    private String projectId;
    private String day;
    private JSONObject bootstrap;
    /**
     * The last shown team-plans answer, from the server or the saved copy; null means none is
     * available, and once it is set, later loads keep the old page up instead of showing the
     * loading notice.
     */
    private JSONObject plans;
    /**
     * True when plans came from the saved copy rather than this load's server answer; passed to
     * both canAcknowledge checks.
     */
    private boolean offline;
    /**
     * Set while a receipt post runs; it blocks a second acknowledge and renders every confirm
     * button disabled.
     */
    private boolean acknowledging;
    /**
     * Kept for the screen's lifetime and asked for each receipt's idempotency key.
     */
    private final NativeTeamPlansPolicy.ReceiptAttempt attempt = new NativeTeamPlansPolicy.ReceiptAttempt();
    /** Only the newest load or acknowledgement may change the screen. */
    private volatile int requestGeneration;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldUi.systemBars(this); api = new ApiClient(this); store = new NativeStore(this);
        // A missing extra becomes an empty id, which is then passed to the ownership check in
        // load.
        projectId = getIntent().getStringExtra("projectId");
        if (projectId == null) projectId = "";
        bootstrap = store.readBootstrap();
        // The day is fixed once here and used for the fetch, the saved copy, the title and the
        // idempotency key; it does not roll over while the screen stays open.
        day = NativeTeamPlansPolicy.day(bootstrap, projectId, Instant.now());
        load();
    }

    private void load() {
        String actor = api.authenticatedActor();
        // Without a bootstrap owned by the signed-in actor for this project, only the sign-in
        // notice is shown and nothing is fetched.
        if (!NativeTeamPlansPolicy.ownsBootstrap(bootstrap, actor, projectId)) { setPage(); page.addView(text("Sign in and download your project data first.", 15, false, MUTED)); return; }
        // Taking a new generation makes any earlier load or acknowledgement answer be ignored when
        // it arrives.
        int generation = ++requestGeneration;
        if (plans == null) { setPage(); page.addView(text("Loading team plans…", 15, false, MUTED)); }
        new Thread(() -> {
            // The saved copy is the starting result; while offline it is shown as is, with cached
            // left true and no message.
            JSONObject result = store.readTeamPlans(projectId, day, actor); boolean cached = true; String message = null;
            try {
                if (!NativeConnectivity.isOffline(this)) {
                    JSONObject response = api.getOwnedJson("/api/planning/team-updates?projectId=" + Uri.encode(projectId) + "&date=" + Uri.encode(day), actor, 20_000);
                    // The answer is validated before it is saved, so a mismatching answer never
                    // replaces the stored copy.
                    NativeTeamPlansPolicy.validate(response, bootstrap, actor, projectId, day);
                    store.saveTeamPlans(response, actor, projectId, day);
                    result = response; cached = false;
                }
            } catch (Exception e) {
                message = e.getMessage();
                // A refused or mismatching answer drops the saved copy; connection failures keep it.
                if (e instanceof IllegalStateException || (e instanceof ApiClient.ApiException && !OfflineReferencePolicy.mayUseCache(((ApiClient.ApiException) e).status))) {
                    result = null;
                    try { store.clearTeamPlans(projectId, day, actor); } catch (Exception ignored) { }
                }
            }
            // Effectively final copies for the UI lambda, since result, cached and message are
            // reassigned above.
            JSONObject shown = result; boolean fromCache = cached; String note = message;
            runOnUiThread(() -> {
                // The answer is dropped if the screen is closing, a newer load or acknowledgement
                // has started, or the account changed since this load began.
                if (isFinishing() || generation != requestGeneration || !actor.equals(api.authenticatedActor())) return;
                plans = shown; offline = fromCache;
                // The offline banner appears only for a saved copy shown without an error. When a
                // connection error leaves the saved copy in place, the error text is shown
                // instead, but offline stays true, so acknowledgements are still gated as for a
                // saved copy.
                render(fromCache && note == null && shown != null ? "Offline copy — connect before confirming receipt." : note);
            });
        }).start();
    }

    private void render(String message) {
        setPage();
        if (message != null) page.addView(text(message, 14, true, AMBER), full());
        // Refresh is always offered, even when nothing could be loaded.
        Button refresh = button("Refresh team plans", false); refresh.setOnClickListener(v -> load()); page.addView(refresh, full());
        if (plans == null) { page.addView(text("No team plans downloaded for this day. Connect to load them.", 15, false, MUTED), full()); return; }
        // Receipt times are formatted in the project's timezone, with UTC when none is given.
        String timezone = MarinePolicy.value(plans.optJSONObject("project"), "timezone", "UTC");
        int pending = NativeTeamPlansPolicy.awaitingReceipt(plans);
        // The badge requests amber text on its own fill when any update awaits receipt, and green
        // on LIGHT otherwise, so a count of 0 reads "0 awaiting receipt" in green.
        page.addView(FieldUi.badge(this, pending + " awaiting receipt", pending > 0 ? AMBER : GREEN, pending > 0 ? 0xffffF6d7 : LIGHT), full());

        page.addView(text("Plan updates", 19, true, INK), full());
        JSONArray updates = plans.optJSONArray("updates");
        if (updates.length() == 0) page.addView(text("No plan updates for this day.", 14, false, MUTED));
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i); JSONObject snapshot = update.optJSONObject("snapshot"); LinearLayout card = card();
            card.addView(text("Rev " + update.optInt("revision") + " · " + update.optString("kind"), 13, true, GREEN));
            card.addView(text(MarinePolicy.value(snapshot, "title", "Planned work") + " · " + MarinePolicy.value(update.optJSONObject("team"), "name", "Team"), 17, true, INK));
            card.addView(text(dates(snapshot), 14, false, MUTED));
            card.addView(text("Team members: " + names(update.optJSONArray("recipients")), 13, false, MUTED));
            JSONArray receipts = update.optJSONArray("acknowledgements");
            for (int r = 0; r < receipts.length(); r++) { JSONObject receipt = receipts.optJSONObject(r);
                card.addView(text("Receipt recorded " + MarinePolicy.timestamp(receipt.optString("recordedAt"), timezone) + (receipt.optBoolean("onBehalfOfTeam") ? " · on behalf of team" : ""), 13, true, GREEN), full()); }
            // The second argument gates like the sibling policies' offline flag (see NativeDayPlanVisitsPolicy).
            if (receipts.length() == 0 && NativeTeamPlansPolicy.canAcknowledge(update, offline)) {
                // The update decides whether receipt is recorded on behalf of the team; this
                // changes the button label, the dialog text and whether a reason is required.
                boolean onBehalf = update.optBoolean("acknowledgementOnBehalfRequired");
                // One confirm button per person of the update's team, each opening the dialog for
                // that person.
                JSONArray people = NativeTeamPlansPolicy.peopleForTeam(plans, NativeTeamPlansPolicy.text(update.optJSONObject("team"), "id"));
                for (int p = 0; p < people.length(); p++) { JSONObject person = people.optJSONObject(p);
                    Button confirm = button((onBehalf ? "Record on behalf of team · " : "Confirm receipt · ") + person.optString("displayName"), true);
                    confirm.setEnabled(!acknowledging); confirm.setOnClickListener(v -> confirm(update, person, onBehalf, false)); card.addView(confirm, full()); }
            }
            page.addView(card);
        }

        page.addView(text("Team plans", 19, true, INK), full());
        JSONArray list = plans.optJSONArray("plans");
        if (list.length() == 0) page.addView(text("No team plans for this day.", 14, false, MUTED));
        for (int i = 0; i < list.length(); i++) {
            JSONObject plan = list.optJSONObject(i); LinearLayout card = card();
            card.addView(text(MarinePolicy.value(plan, "title", "Planned work") + " · Rev " + plan.optInt("version"), 16, true, INK));
            card.addView(text("Status: " + MarinePolicy.value(plan, "status", "Not recorded") + " · " + dates(plan), 13, false, MUTED));
            page.addView(card);
        }

        JSONObject visits = plans.optJSONObject("personalVisits");
        // Without a personalVisits object, the page ends after the team plans section and shows no
        // visits heading.
        if (visits == null) return;
        page.addView(text("Personal visits", 19, true, INK), full());
        JSONArray visitUpdates = visits.optJSONArray("updates");
        if (visitUpdates.length() == 0) page.addView(text("No personal visits for this day.", 14, false, MUTED));
        for (int i = 0; i < visitUpdates.length(); i++) {
            JSONObject visit = visitUpdates.optJSONObject(i); JSONObject person = visit.optJSONObject("person"); JSONObject snapshot = visit.optJSONObject("snapshot"); LinearLayout card = card();
            card.addView(text("Rev " + visit.optInt("revision") + " · " + visit.optString("kind"), 13, true, GREEN));
            card.addView(text(person.optString("displayName") + " · " + snapshot.optString("assetType") + " " + snapshot.optString("assetCode"), 16, true, INK));
            JSONArray receipts = visit.optJSONArray("acknowledgements");
            for (int r = 0; r < receipts.length(); r++) { JSONObject receipt = receipts.optJSONObject(r);
                card.addView(text("Receipt recorded " + MarinePolicy.timestamp(receipt.optString("recordedAt"), timezone) + " · " + receipt.optString("actorName"), 13, true, GREEN), full()); }
            // Visit buttons depend only on the visit policy's check; they never ask for a reason,
            // and they pass visit as true so the visit receipt validator is used.
            if (NativeDayPlanVisitsPolicy.canAcknowledge(visit, offline)) {
                Button confirm = button("Confirm visit receipt · " + person.optString("displayName"), true);
                confirm.setEnabled(!acknowledging); confirm.setOnClickListener(v -> confirm(visit, person, false, true)); card.addView(confirm, full());
            }
            page.addView(card);
        }
    }

    private void confirm(JSONObject update, JSONObject person, boolean onBehalf, boolean visit) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint("How was the team informed? Required reason");
        FieldUi.input(reasonInput);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Confirm receipt of revision " + update.optInt("revision") + "?")
                .setMessage(person.optString("displayName") + (onBehalf ? "\n\nRecord receipt on behalf of the team and explain how it was informed." : "\n\nConfirm this plan was received."))
                .setNegativeButton("Back", null)
                .setPositiveButton(onBehalf ? "Record on behalf" : "I have received this plan", null);
        // Only on-behalf confirmations show the reason field.
        if (onBehalf) builder.setView(reasonInput);
        AlertDialog dialog = builder.create();
        // The positive button is replaced after show so that a short reason keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String reason = onBehalf ? reasonInput.getText().toString().trim() : "";
            // The reason is trimmed first, so "by phone" (8 characters) or ten spaces is rejected
            // and the dialog stays open.
            if (onBehalf && reason.length() < 10) { reasonInput.setError("Enter a reason of at least 10 characters."); return; }
            dialog.dismiss();
            acknowledge(update, person, onBehalf, reason, visit);
        }));
        dialog.show();
    }

    private void acknowledge(JSONObject update, JSONObject person, boolean onBehalf, String reason, boolean visit) {
        if (acknowledging) return;
        // Bumping the generation stops a load still in flight from overwriting the screen, and
        // render(null) redraws the current plans with every confirm button disabled and any
        // earlier banner cleared.
        acknowledging = true; requestGeneration++; render(null);
        // tenantId comes from the bootstrap's user and goes into both the idempotency key and the
        // receipt check.
        String actor = api.authenticatedActor(); String tenantId = NativeTeamPlansPolicy.text(bootstrap.optJSONObject("user"), "tenantId");
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("action", "ACKNOWLEDGE").put("projectId", projectId)
                        .put("updateId", update.optString("id")).put("contentHash", update.optString("contentHash"))
                        .put("personnelId", person.optString("id")).put("onBehalfOfTeam", onBehalf);
                if (onBehalf) request.put("reason", reason);
                // The same confirmation retried keeps its key, so it is recorded once.
                request.put("idempotencyKey", attempt.clientId(request, actor, tenantId, day));
                JSONObject receipt = api.sendOwnedJson("POST", "/api/planning/team-updates", request, actor);
                // Visit receipts are also checked against the visit update; team receipts are
                // checked only against the request, actor and tenant.
                if (visit) NativeDayPlanVisitsPolicy.validateReceipt(receipt, request, update, actor, tenantId);
                else NativeTeamPlansPolicy.validateReceipt(receipt, request, actor, tenantId);
                // On success, acknowledging is cleared even when the screen is finishing, and a
                // fresh load shows the recorded receipt.
                runOnUiThread(() -> { acknowledging = false; if (!isFinishing()) load(); });
            } catch (Exception e) {
                // On failure, the old plans are redrawn with the error banner and the buttons
                // enabled again, so the same confirmation can be retried.
                runOnUiThread(() -> { acknowledging = false; if (!isFinishing()) render("Receipt was not confirmed: " + e.getMessage()); });
            }
        }).start();
    }

    private String dates(JSONObject plan) {
        String start = MarinePolicy.value(plan, "plannedStart", "Not recorded");
        String finish = MarinePolicy.value(plan, "plannedFinish", "");
        // A finish that is missing or equal to the start is left out: start 07:00 and finish 15:00
        // give "Planned: 07:00 – 15:00", while both at 07:00 give "Planned: 07:00".
        return "Planned: " + start + (finish.isEmpty() || finish.equals(start) ? "" : " – " + finish);
    }

    private String names(JSONArray people) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < people.length(); i++) out.append(i > 0 ? ", " : "").append(people.optJSONObject(i).optString("displayName"));
        // Names are joined with commas, so recipients A and B give "A, B"; an empty array gives
        // "none named".
        return out.length() == 0 ? "none named" : out.toString();
    }

    private void setPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36));
        scroll.addView(page); setContentView(scroll);
        // Each call replaces the content view, so render and the notices always start from a blank
        // page under this header.
        page.addView(text("TEAM PLANS", 12, true, GREEN)); page.addView(text("Your team plans · " + day, 25, true, INK));
    }
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); FieldUi.card(card, Color.WHITE); card.setLayoutParams(full()); return card; }
    private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    private Button button(String label, boolean primary) { Button button = new Button(this); button.setText(label); FieldUi.button(button, primary ? GREEN : LIGHT, primary ? Color.WHITE : INK); return button; }
    private LinearLayout.LayoutParams full() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    private int dp(int value) { return FieldUi.dp(this, value); }
}
