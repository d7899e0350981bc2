/*
 * Shows one project's vessels, their positions, plan-revision inboxes, current plans and DPR
 * movements, and lets the signed-in user acknowledge revisions. With no projectId extra, onCreate
 * shows a project picker; otherwise load fetches /api/marine on a worker thread, keeps the JSON in
 * snapshot, and render rebuilds the whole page from it. Failed fetches fall back to a saved copy,
 * and acknowledge posts to the same endpoint and swaps in the returned snapshot. The loading and
 * acknowledging flags keep requests from overlapping, and requestGeneration lets UI callbacks drop
 * stale results. expandedSections and showOtherVessels persist across re-renders, and refreshTick
 * reloads every minute while the activity is resumed.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarineActivity extends Activity {
    /**
     * Opaque ARGB colours shared by the views built here; the leading ff alpha byte makes each
     * fully opaque.
     */
    private static final int GREEN = 0xff5a9f05;
    private static final int INK = 0xff313d43;
    private static final int MUTED = 0xff566269;
    private static final int LIGHT = 0xffeef7e5;
    private static final int AMBER = 0xff8f5800;
    private static final int BG = 0xfff7f8f6;

    private ApiClient api;
    /**
     * Holds authenticated_actor and a per-actor, per-project JSON copy under cacheKey; it is
     * opened in onCreate, before any load can run.
     */
    private SecurePrefs preferences;
    private ScrollView scroll;
    private LinearLayout page;
    /**
     * Never null after onCreate; empty means no project is chosen yet, and load returns without
     * doing anything while it is empty.
     */
    private String projectId = "";
    /**
     * Reset from the project on each render before any vessel is drawn, because every timestamp
     * call in renderVessel and appendPlanTimes reads it.
     */
    private String timezone = "UTC";
    /**
     * Set while a GET is in flight, so a refresh tick or button press during a fetch is ignored
     * rather than starting a second request.
     */
    private boolean loading;
    /**
     * Set while an acknowledgement POST is in flight; it blocks load and disables every
     * acknowledge button on the next render.
     */
    private boolean acknowledging;
    /**
     * Last project response shown on screen; render dereferences it directly, so render is only
     * called once this is non-null.
     */
    private JSONObject snapshot;
    /**
     * True when snapshot came from a saved copy or a failed acknowledgement; it is passed to
     * MarinePolicy.canAcknowledge when acknowledge buttons are built and clicked.
     */
    private boolean offline;
    /**
     * Bumped by each load and acknowledge; a callback compares its captured value with this one
     * and discards its result if a newer request has started since.
     */
    private volatile int requestGeneration;
    /**
     * Keys of the form vesselId + "/inbox", "/plans" or "/history"; they live outside the view
     * tree, so an expanded list stays expanded after the minute refresh redraws the page.
     */
    private final Set<String> expandedSections = new HashSet<>();
    /**
     * Bound to the main looper, so refreshTick runs on the UI thread, where load reads state and
     * builds views.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private boolean resumed;
    private boolean showOtherVessels;
    /**
     * Reposts itself 60 seconds later only while resumed; onPause clears resumed and removes
     * pending posts, so the chain stops. Resumed at t=0, it loads at 60 s, 120 s and so on.
     */
    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                load(false);
                refreshHandler.postDelayed(this, 60_000L);
            }
        }
    };

    /**
     * api and preferences are created before any load because load and chooseProject both use
     * them; a missing extra becomes "" and leads to the picker.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldUi.systemBars(this); api = new ApiClient(this);
        preferences = new SecurePrefs(this, "clearcurrent_native");
        projectId = getIntent().getStringExtra("projectId");
        if (projectId == null) projectId = "";
        if (projectId.isEmpty()) chooseProject();
        else load(true);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // The first tick is delayed by a full minute; the initial fetch comes from onCreate or the
        // picker, not from here.
        refreshHandler.postDelayed(refreshTick, 60_000L);
    }

    @Override protected void onPause() {
        resumed = false;
        refreshHandler.removeCallbacks(refreshTick);
        super.onPause();
    }

    /**
     * Offers projects from the stored bootstrap only when its user id equals the stored
     * authenticated actor and a session exists; otherwise it shows a sign-in prompt. Entries
     * without an id are skipped, and labels fall back from name to code to "Project".
     */
    private void chooseProject() {
        setPage();
        page.addView(text("Vessels & plan updates", 25, true, INK));
        JSONObject bootstrap = new NativeStore(this).readBootstrap();
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        String authenticated = preferences.getString("authenticated_actor", "");
        JSONArray projects = user != null && authenticated.equals(user.optString("id", "")) && api.hasSession()
                ? bootstrap.optJSONArray("projects") : null;
        if (projects == null || projects.length() == 0) { page.addView(text("Sign in and download your authorised project first.", 15, false, MUTED)); return; }
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i); if (project == null) continue;
            String id = MarinePolicy.value(project, "id", ""); if (id.isEmpty()) continue;
            Button button = button(MarinePolicy.value(project, "name", MarinePolicy.value(project, "code", "Project")), false);
            // Tapping sets projectId and loads with showCached true, so a saved copy can appear
            // before the network answers.
            button.setOnClickListener(view -> { projectId = id; load(true); }); page.addView(button, full());
        }
    }

    private String actor() { return preferences.getString("authenticated_actor", ""); }
    /**
     * Scopes the preference copy to both login and project, e.g. actor "a1" and project "p9" give
     * "marine_v1_a1_p9".
     */
    private String cacheKey(String actor) { return "marine_v1_" + actor + "_" + projectId; }
    /**
     * True only when a session exists and the actor captured at request time is non-empty and
     * still equals the stored actor; results that arrive after a login change are discarded
     * through this check.
     */
    private boolean sameSession(String actor) {
        return api.hasSession() && !actor.isEmpty() && actor.equals(actor());
    }

    /**
     * showCached is true for the first display and for retries; refreshes pass false so the
     * current page stays up until the answer arrives.
     */
    private void load(boolean showCached) {
        if (loading || acknowledging || projectId.isEmpty()) return;
        if (!api.hasSession()) { setPage(); page.addView(text("Sign in to view authorised vessel data.", 17, true, INK)); return; }
        // The actor and generation are captured before the thread starts, so later checks compare
        // against the login and request as they were when this load began.
        loading = true; String actor = actor(); int generation = ++requestGeneration;
        // A saved copy is shown only when nothing is on screen yet; it is marked offline so
        // acknowledging stays disabled until a live response replaces it.
        if (showCached && snapshot == null) {
            JSONObject cached = new NativeModuleReferenceCache(this).read(
                    "/api/marine?projectId=" + Uri.encode(projectId), actor);
            if (cached != null) {
                snapshot = cached;
                offline = true;
                render("Saved plan · connect to confirm a current revision.");
            }
        }
        // Reached with snapshot still null only when no saved copy existed, so the placeholder
        // never covers cached data.
        if (showCached && snapshot == null) {
            setPage();
            page.addView(text("Loading vessels and plan revisions…", 18, true, INK));
        }
        new Thread(() -> {
            try {
                JSONObject next = api.getOwnedJson("/api/marine?projectId=" + Uri.encode(projectId), actor, 12_000);
                // A changed login drops the response without saving or rendering; the finally
                // block below still clears loading.
                if (!sameSession(actor)) return;
                JSONObject responseProject = next.optJSONObject("project");
                // A response for a different project throws here and is handled by the generic
                // catch, which falls back to a saved copy.
                if (responseProject == null || !projectId.equals(responseProject.optString("id", ""))) {
                    throw new IllegalStateException("Vessel response did not match this project.");
                }
                // The module cache is written from the worker thread before the generation check,
                // while the preference copy is written on the UI thread only if this request is
                // still current.
                new NativeModuleReferenceCache(this).save("/api/marine?projectId=" + Uri.encode(projectId), next, actor);
                runOnUiThread(() -> {
                // Ignore responses superseded by a newer request or a different login.
                if (isFinishing() || generation != requestGeneration || !sameSession(actor)) return;
                // A failed preference write is ignored; the fresh snapshot is still shown.
                try { preferences.putString(cacheKey(actor), next.toString()); } catch (Exception ignored) {}
                snapshot = next; offline = false; render(null);
            }); } catch (ApiClient.ApiException e) {
                // A 4xx answer clears both saved copies and the snapshot and does not fall back to
                // offline data. Other statuses fall back to the cached copy.
                if (e.status >= 400 && e.status < 500) {
                    preferences.remove(cacheKey(actor));
                    new NativeModuleReferenceCache(this).invalidate("/api/marine?projectId=" + Uri.encode(projectId), actor);
                    // The error page offers a retry with showCached true; because snapshot is now
                    // null, that retry looks for a saved copy again before showing the loading
                    // placeholder.
                    runOnUiThread(() -> {
                        if (isFinishing() || generation != requestGeneration) return;
                        snapshot = null;
                        setPage();
                        page.addView(text(e.getMessage(), 16, true, INK));
                        Button retry = button("Try again", false);
                        retry.setOnClickListener(view -> load(true));
                        page.addView(retry, full());
                    });
                }
                else showCached(actor, e.getMessage(), generation);
            } catch (Exception e) { showCached(actor, "Unable to refresh vessel data. Connect to see the current plan.", generation); }
            finally { runOnUiThread(() -> loading = false); }
        }).start();
    }

    /**
     * Looks in the module cache first and then in the preference string; a missing or unparsable
     * string leaves cached null, which leads to the message page with a Refresh button.
     */
    private void showCached(String actor, String message, int generation) {
        if (!sameSession(actor)) return;
        JSONObject cached = new NativeModuleReferenceCache(this).read(
                "/api/marine?projectId=" + Uri.encode(projectId), actor);
        if (cached == null) try { cached = new JSONObject(preferences.getString(cacheKey(actor), "")); } catch (Exception ignored) {}
        JSONObject finalCached = cached;
        // snapshot is set even when finalCached is null, and offline is set true in both branches.
        runOnUiThread(() -> { if (isFinishing() || generation != requestGeneration || !sameSession(actor)) return; snapshot = finalCached; offline = true;
            if (finalCached != null) render("Offline copy — plans may have changed. Connect before confirming a revision.");
            else { setPage(); page.addView(text(message, 16, true, INK)); Button r = button("Refresh", false); r.setOnClickListener(v -> load(true)); page.addView(r, full()); }});
    }

    /**
     * Rebuilds the entire view tree from snapshot; the scroll offset is read before setPage
     * replaces the ScrollView and restored by a post, so it is applied after the new content is
     * laid out.
     */
    private void render(String message) {
        int previousScroll = scroll == null ? 0 : scroll.getScrollY();
        setPage();
        JSONObject project = snapshot.optJSONObject("project");
        timezone = MarinePolicy.value(project, "timezone", "UTC");
        page.addView(text("MARINE", 12, true, GREEN)); page.addView(text("Vessels & plan updates", 25, true, INK));
        page.addView(text(MarinePolicy.value(project, "name", "Project"), 14, false, MUTED));
        // The badge wording and colour follow the count: 1 gives "1 revision awaiting
        // acknowledgement" in amber, 3 gives "3 revisions…", and 0 shows in green.
        int pending = MarinePolicy.unacknowledged(snapshot);
        page.addView(FieldUi.badge(this, pending + " revision" + (pending == 1 ? "" : "s") + " awaiting acknowledgement",
                pending > 0 ? AMBER : GREEN, pending > 0 ? 0xffffF6d7 : LIGHT), full());
        if (message != null) page.addView(text(message, 14, true, AMBER), full());
        page.addView(text("Last downloaded: " + MarinePolicy.timestamp(MarinePolicy.value(snapshot, "generatedAt", ""), timezone), 13, false, MUTED), full());
        page.addView(text(snapshot.optBoolean("aisConnected", false) ? "Position source shown on each vessel." : "Positions are recorded manually. AIS is not connected.", 13, false, MUTED));
        page.addView(text("Refreshes every minute while open. Plan changes appear in this inbox.", 13, false, MUTED));
        // A missing field counts as 0, so the warning appears only when the server reports at
        // least one unassigned plan item.
        int unassignedPlanCount = snapshot.optInt("unassignedPlanCount", 0);
        if (unassignedPlanCount > 0) {
            page.addView(text(unassignedPlanCount + " active plan item(s) have no vessel assigned. "
                    + "Review Planning on the site.", 14, true, AMBER), full());
        }
        Button refresh = button("Refresh vessels & inbox", false);
        // Refreshes with showCached false, so the current page stays until the new response
        // arrives.
        refresh.setOnClickListener(v -> load(false));
        page.addView(refresh, full());
        Button movementPlan = button("Daily Movement Plan & PDF", false);
        movementPlan.setOnClickListener(view -> startActivity(new Intent(this, MovementPlanActivity.class)
                .putExtra("projectId", projectId)));
        page.addView(movementPlan, full());

        JSONArray vessels = snapshot.optJSONArray("vessels");
        // This early return still restores the scroll offset, just like the normal path.
        if (vessels == null || vessels.length() == 0) { page.addView(text("No current vessel assignment is available to this login.", 16, true, INK), full()); scroll.post(() -> scroll.scrollTo(0, previousScroll)); return; }
        // First pass only counts vessels; with 2 primary and 3 other vessels it shows "2 vessels
        // with current team links" and a "Show other registered vessels (3)" button.
        int currentVessels = 0;
        int otherVessels = 0;
        for (int index = 0; index < vessels.length(); index++) {
            JSONObject vessel = vessels.optJSONObject(index);
            if (vessel == null) continue;
            if (MarinePolicy.primaryVessel(vessel)) currentVessels++;
            else otherVessels++;
        }
        page.addView(text(currentVessels + " vessel" + (currentVessels == 1 ? "" : "s")
                + " with current team links", 15, true, INK), full());
        if (otherVessels > 0) {
            Button toggleRegistered = button(showOtherVessels
                    ? "Hide other registered vessels" : "Show other registered vessels ("
                    + otherVessels + ")", false);
            toggleRegistered.setOnClickListener(view -> {
                showOtherVessels = !showOtherVessels;
                // Redraws from the stored snapshot without a network call; while offline, the
                // earlier banner is replaced by this generic offline text.
                render(offline ? "Offline copy — connect to refresh plans and acknowledgements."
                        : null);
            });
            page.addView(toggleRegistered, full());
        }
        // Second pass draws primary vessels always and other vessels only after the toggle is on.
        for (int index = 0; index < vessels.length(); index++) {
            JSONObject vessel = vessels.optJSONObject(index);
            if (vessel == null) continue;
            if (!MarinePolicy.primaryVessel(vessel) && !showOtherVessels) continue;
            renderVessel(vessel);
        }
        scroll.post(() -> scroll.scrollTo(0, previousScroll));
    }

    /**
     * Builds one card with a header, teams, position, revision inbox, current plans and DPR
     * history, in that order; each list shows its first 10 entries unless its expandedSections key
     * is present.
     */
    private void renderVessel(JSONObject vessel) {
        LinearLayout card = card();
        String vesselName = MarinePolicy.value(vessel, "name", "Vessel");
        String vesselId = MarinePolicy.value(vessel, "id", "");
        card.addView(text(vesselName, 23, true, INK));
        card.addView(text(MarinePolicy.value(vessel, "type", "Type not recorded"), 13, false, MUTED));
        if (!MarinePolicy.primaryVessel(vessel)) {
            card.addView(text("Other registered vessel · no current team link", 13, true, AMBER), full());
        }
        JSONArray teams = vessel.optJSONArray("teams"); StringBuilder teamText = new StringBuilder();
        // Teams are joined as "name / shift" separated by " · ", e.g. "Alpha / Day · Bravo /
        // Night".
        if (teams != null) for (int i = 0; i < teams.length(); i++) { JSONObject team = teams.optJSONObject(i); if (team != null) teamText.append(teamText.length() > 0 ? " · " : "").append(MarinePolicy.value(team, "name", "Team")).append(" / ").append(MarinePolicy.value(team, "shift", "Shift not recorded")); }
        if (teamText.length() == 0) teamText.append("No current team assigned");
        card.addView(text(teamText.toString(), 14, false, MUTED), full());

        JSONObject position = vessel.optJSONObject("position");
        if (MarinePolicy.hasCoordinates(position)) {
            // Staleness is judged against the device clock at render time, so a minute refresh can
            // turn the badge amber without any new position arriving.
            boolean stale = MarinePolicy.positionStale(position, Instant.now());
            card.addView(FieldUi.badge(this, stale ? "STALE POSITION" : "RECORDED POSITION", stale ? AMBER : GREEN, stale ? 0xffffF6d7 : LIGHT), full());
            // Locale.UK keeps a dot as the decimal separator whatever the device locale; 51.5
            // prints as "51.50000°".
            card.addView(text(String.format(Locale.UK, "%.5f°, %.5f°", position.optDouble("latitude"), position.optDouble("longitude")), 20, true, INK), full());
            card.addView(text("Observed " + MarinePolicy.timestamp(MarinePolicy.value(position, "observedAt", ""), timezone), 13, false, MUTED));
            card.addView(text("Source: " + MarinePolicy.value(position, "source", "Not recorded") + " · " + MarinePolicy.value(position, "recordedByName", "Recorder not recorded"), 13, false, MUTED));
            String ref = MarinePolicy.value(position, "sourceRef", "");
            if (!ref.isEmpty()) card.addView(text("Reference: " + ref, 13, false, MUTED));
            String note = MarinePolicy.value(position, "note", "");
            if (!note.isEmpty()) card.addView(text(note, 14, false, INK));
        } else card.addView(text("Position not recorded", 17, true, AMBER), full());

        JSONArray updates = vessel.optJSONArray("updates"); card.addView(text("Plan revision inbox", 19, true, INK), full());
        if (updates == null || updates.length() == 0) card.addView(text("No delivered plan revisions.", 14, false, MUTED));
        else {
            boolean expanded = expandedSections.contains(vesselId + "/inbox");
            // With 14 updates and the inbox collapsed, count is 10, and the expand button below
            // reads "Show all 14 delivered revisions".
            int count = Math.min(updates.length(), expanded ? updates.length() : 10);
            for (int i = 0; i < count; i++) {
                JSONObject update = updates.optJSONObject(i); if (update == null) continue; LinearLayout row = card(); JSONObject planSnapshot = update.optJSONObject("snapshot");
                row.addView(text("Rev " + update.optInt("revision", 0) + " · " + MarinePolicy.value(update, "kind", "UPDATE"), 15, true, GREEN));
                row.addView(text(MarinePolicy.value(planSnapshot, "title", "Plan update"), 17, true, INK));
                row.addView(text(planScope(planSnapshot), 14, false, MUTED));
                JSONObject previous = update.optJSONObject("previousSnapshot");
                // The previous assignment is shown only for REASSIGNED or REMOVED revisions that
                // carry a previousSnapshot.
                if (previous != null && ("REASSIGNED".equals(update.optString("kind")) || "REMOVED".equals(update.optString("kind")))) {
                    row.addView(text("Previous assignment: " + planScope(previous), 13, false, MUTED), full());
                }
                row.addView(text("Changed " + MarinePolicy.timestamp(MarinePolicy.value(update, "recordedAt", ""), timezone), 13, false, MUTED));
                appendPlanTimes(row, planSnapshot);
                // A revision counts as acknowledged when acknowledgedAt is non-empty; otherwise it
                // gets a confirm button.
                if (!MarinePolicy.value(update, "acknowledgedAt", "").isEmpty()) {
                    row.addView(text("Acknowledged " + MarinePolicy.timestamp(update.optString("acknowledgedAt"), timezone) + " · " + MarinePolicy.value(update, "acknowledgedByName", "Recipient"), 13, true, GREEN), full());
                    if (update.optBoolean("acknowledgedOnBehalf", false)) row.addView(text("Recorded on behalf of vessel", 12, false, MUTED));
                } else {
                    row.addView(text("Awaiting acknowledgement", 13, true, AMBER), full());
                    // ON_BEHALF mode changes the button label and makes confirmUpdate ask for a
                    // reason.
                    boolean ownerRecord = "ON_BEHALF".equals(vessel.optString("acknowledgementMode"));
                    Button confirm = button((ownerRecord ? "Record acknowledgement on behalf · " : "Acknowledge revision ") + update.optInt("revision", 0), true);
                    // Enabled only when the policy allows it for the current offline state and no
                    // acknowledgement is in flight; confirmUpdate checks both again on click.
                    confirm.setEnabled(MarinePolicy.canAcknowledge(vessel, update, offline) && !acknowledging);
                    confirm.setOnClickListener(view -> confirmUpdate(update, vessel));
                    row.addView(confirm, full());
                }
                card.addView(row);
            }
            if (updates.length() > 10) addExpand(card, vesselId + "/inbox", "Show all " + updates.length() + " delivered revisions");
        }

        JSONArray plans = vessel.optJSONArray("plans");
        card.addView(text("Current plan", 19, true, INK), full());
        if (plans == null || plans.length() == 0) card.addView(text("No current planned vessel work.", 14, false, MUTED));
        else { int count = Math.min(plans.length(), expandedSections.contains(vesselId + "/plans") ? plans.length() : 10); for (int i = 0; i < count; i++) { JSONObject plan = plans.optJSONObject(i); if (plan == null) continue;
            card.addView(text(MarinePolicy.value(plan, "title", "Planned work") + " · Rev " + plan.optInt("version", 0), 16, true, INK), full());
            card.addView(text(planScope(plan), 14, false, MUTED)); card.addView(text("Status: " + MarinePolicy.value(plan, "status", "Not recorded"), 13, false, MUTED));
            appendPlanTimes(card, plan);
        } if (plans.length() > 10) addExpand(card, vesselId + "/plans", "Show all " + plans.length() + " current plan items"); }

        JSONArray movements = vessel.optJSONArray("history");
        card.addView(text("Actual DPR movements", 19, true, INK), full());
        if (movements == null || movements.length() == 0) card.addView(text("No actual DPR movements recorded.", 14, false, MUTED));
        else { int count = Math.min(movements.length(), expandedSections.contains(vesselId + "/history") ? movements.length() : 10); for (int i = 0; i < count; i++) { JSONObject movement = movements.optJSONObject(i); if (movement == null) continue;
            // The heading uses direction, then eventType, then "DPR activity", and appends " ·
            // CANCELLED" for cancelled movements.
            card.addView(text(MarinePolicy.value(movement, "direction", MarinePolicy.value(movement, "eventType", "DPR activity")) + " · " + MarinePolicy.value(movement, "location", "Location not recorded") + (movement.optBoolean("cancelled", false) ? " · CANCELLED" : ""), 15, true, INK), full());
            card.addView(text(MarinePolicy.timestamp(MarinePolicy.value(movement, "occurredAt", ""), timezone) + " · " + MarinePolicy.value(movement, "teamName", "Team not recorded"), 13, false, MUTED));
            // isNull is true for both an absent key and JSON null, so the personnel line is
            // omitted rather than shown as 0.
            if (!movement.isNull("paxCount")) card.addView(text("Personnel: " + movement.optInt("paxCount"), 13, false, MUTED));
            card.addView(text("DPR status: " + MarinePolicy.value(movement, "dprStatus", "Not recorded"), 12, false, MUTED));
            card.addView(text("DPR reference: " + MarinePolicy.value(movement, "sourceRef", "Not recorded"), 12, false, MUTED));
        } if (movements.length() > 10) addExpand(card, vesselId + "/history", "Show all " + movements.length() + " downloaded DPR movements"); }
        page.addView(card);
    }

    /**
     * The label reflects the current key state, and the click redraws from the stored snapshot
     * without fetching.
     */
    private void addExpand(LinearLayout card, String key, String label) {
        Button button = button(expandedSections.contains(key) ? "Show recent records" : label, false);
        button.setOnClickListener(view -> {
            // Set.add returns false when the key is already present, so one line toggles it: add
            // if absent, otherwise remove.
            if (!expandedSections.add(key)) expandedSections.remove(key);
            render(offline ? "Offline copy — connect to refresh plans and acknowledgements." : null);
        });
        card.addView(button, full());
    }

    /**
     * Returns two lines: team · shift · vessel, then location parts · activity. For example, team
     * T1, shift Day, vessel V, substation S1 and cableCode C4 with no activityLabel but phaseCode
     * P2 give "T1 · Day · V\nS1 · C4 · P2".
     */
    private String planScope(JSONObject plan) {
        if (plan == null) return "Scope not recorded";
        StringBuilder location = new StringBuilder();
        for (String key : new String[]{"substation", "stringCode", "towerCode", "cableCode"}) {
            String value = MarinePolicy.value(plan, key, "");
            if (!value.isEmpty()) location.append(location.length() > 0 ? " · " : "").append(value);
        }
        return MarinePolicy.value(plan, "teamLabel", "Team not recorded") + " · "
                + MarinePolicy.value(plan, "shiftLabel", "Shift not recorded") + " · "
                + MarinePolicy.value(plan, "vesselLabel", "Vessel not recorded") + "\n"
                + (location.length() == 0 ? "Location not recorded" : location.toString())
                + " · " + MarinePolicy.value(plan, "activityLabel",
                MarinePolicy.value(plan, "phaseCode", "Activity not recorded"));
    }

    /**
     * Planned dates are printed as received, without timezone conversion; departure, ETA and
     * recovery lines are always added, and completion only when present.
     */
    private void appendPlanTimes(LinearLayout card, JSONObject plan) {
        if (plan == null) return;
        String plannedStart = MarinePolicy.value(plan, "plannedStart", "");
        if (!plannedStart.isEmpty()) card.addView(text("Planned date: " + plannedStart, 13, false, MUTED));
        String plannedFinish = MarinePolicy.value(plan, "plannedFinish", "");
        if (!plannedFinish.isEmpty()) card.addView(text("Planned finish date: " + plannedFinish,
                13, false, MUTED));
        card.addView(text("Departure: " + MarinePolicy.timestamp(MarinePolicy.value(plan, "departureAt", ""), timezone), 13, false, MUTED));
        card.addView(text("ETA: " + MarinePolicy.timestamp(MarinePolicy.value(plan, "etaAt", ""), timezone), 13, false, MUTED));
        card.addView(text("Recovery: " + MarinePolicy.timestamp(MarinePolicy.value(plan, "recoveryAt", ""), timezone), 13, false, MUTED));
        String completion = MarinePolicy.value(plan, "completedAt", "");
        if (!completion.isEmpty()) {
            card.addView(text("Completion recorded: "
                    + MarinePolicy.timestamp(completion, timezone), 13, false, MUTED));
        }
    }

    /**
     * Opens a confirmation dialog; in ON_BEHALF mode it also asks for a reason of 3 to 500
     * characters after trimming.
     */
    private void confirmUpdate(JSONObject update, JSONObject vessel) {
        if (!MarinePolicy.canAcknowledge(vessel, update, offline) || acknowledging) return;
        boolean ownerRecord = "ON_BEHALF".equals(vessel.optString("acknowledgementMode"));
        EditText reasonInput = new EditText(this);
        reasonInput.setHint("How was the vessel informed? Required reason");
        FieldUi.input(reasonInput);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
            .setTitle("Acknowledge revision " + update.optInt("revision", 0) + "?")
            .setMessage(MarinePolicy.value(vessel, "name", "Vessel") + "\n"
                    + MarinePolicy.value(update.optJSONObject("snapshot"), "title", "Plan revision")
                    + (ownerRecord
                    ? "\n\nRecord acknowledgement on behalf of this vessel and explain how it was informed."
                    : "\n\nConfirm you have read this revision."))
            .setNegativeButton("Back", null)
            .setPositiveButton(ownerRecord ? "Record on behalf" : "I have read this revision", null);
        if (ownerRecord) builder.setView(reasonInput);
        android.app.AlertDialog dialog = builder.create();
        // The positive button gets its listener only after the dialog is shown, replacing the
        // default one that would close the dialog, so an invalid reason keeps it open with an
        // error on the field.
        dialog.setOnShowListener(shown -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String reason = ownerRecord ? reasonInput.getText().toString().trim() : "";
                    if (ownerRecord && (reason.length() < 3 || reason.length() > 500)) {
                        reasonInput.setError("Enter a reason between 3 and 500 characters.");
                        return;
                    }
                    dialog.dismiss();
                    acknowledge(update, vessel, ownerRecord, reason);
                }));
        dialog.show();
    }

    /**
     * Checks the policy and the in-flight flag again, because the dialog may have stayed open
     * across a refresh.
     */
    private void acknowledge(JSONObject update, JSONObject vessel, boolean onBehalf, String reason) {
        if (!MarinePolicy.canAcknowledge(vessel, update, offline) || acknowledging) return;
        acknowledging = true;
        // Bumping the generation makes any load already in flight discard its result, so it cannot
        // overwrite what this acknowledgement returns.
        requestGeneration++;
        // Redraws at once with acknowledging set, which disables every acknowledge button while
        // the POST runs.
        render(null);
        String actorId = actor();
        new Thread(() -> {
            try {
                // Same inputs always yield the same key, so a retried acknowledgement is not recorded twice.
                String stableRequest = actorId + "|" + projectId + "|" + update.optString("id")
                        + "|" + onBehalf + "|" + reason;
                // nameUUIDFromBytes produces a name-based UUID, so only a change in actor,
                // project, update id, mode or reason text yields a different key.
                String idempotency = "native-marine:" + UUID.nameUUIDFromBytes(
                        stableRequest.getBytes(StandardCharsets.UTF_8));
                JSONObject request = new JSONObject()
                        .put("action", "ACKNOWLEDGE_UPDATE")
                        .put("projectId", projectId)
                        .put("updateId", update.optString("id"))
                        .put("idempotencyKey", idempotency)
                        .put("onBehalfOfVessel", onBehalf);
                if (onBehalf) request.put("reason", reason);
                JSONObject next = api.sendJson("POST", "/api/marine", request);
                // If the login changed, only the flag is cleared; nothing is rendered or saved.
                if (!sameSession(actorId)) { runOnUiThread(() -> acknowledging = false); return; }
                JSONObject responseProject = next.optJSONObject("project");
                // A response for another project throws here and ends in the failure dialog below.
                if (responseProject == null || !projectId.equals(responseProject.optString("id", ""))) {
                    throw new IllegalStateException("Response did not match this project.");
                }
                runOnUiThread(() -> {
                    acknowledging = false;
                    if (isFinishing() || !sameSession(actorId)) return;
                    // The returned snapshot replaces the preference copy for this actor and
                    // project; the module cache is not written here.
                    try { preferences.putString(cacheKey(actorId), next.toString()); } catch (Exception ignored) {}
                    snapshot = next; offline = false; render(null);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                // Marking offline disables acknowledge buttons in the redraw; the load(false)
                // queued after the dialog can clear it if the refresh succeeds.
                acknowledging = false; if (isFinishing() || !sameSession(actorId)) return; offline = true;
                render("Acknowledgement was not confirmed. Refresh and try again.");
                new android.app.AlertDialog.Builder(this).setTitle("Not confirmed")
                        .setMessage(e.getMessage() == null ? "A connection is required." : e.getMessage())
                        .setPositiveButton("OK", null).show(); load(false);
            });
            }
        }).start();
    }

    /**
     * Creates a fresh ScrollView and page and sets them as the content view, discarding all
     * previous views; that is why render saves the scroll offset first.
     */
    private void setPage() { scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36)); scroll.addView(page); setContentView(scroll); }
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); FieldUi.card(card, Color.WHITE); card.setLayoutParams(full()); return card; }
    /**
     * sp is passed to setTextSize, which treats a bare number as scaled pixels, and bold switches
     * to the default bold typeface.
     */
    private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(0, 1.12f); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * primary only selects the colours. It does not call setEnabled.
     */
    private Button button(String label, boolean primary) { Button button = new Button(this); button.setText(label); FieldUi.button(button, primary ? GREEN : LIGHT, primary ? Color.WHITE : INK); return button; }
    /**
     * MATCH_PARENT width and WRAP_CONTENT height, with a 12dp top margin between stacked views.
     */
    private LinearLayout.LayoutParams full() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    /**
     * Converts dp to pixels via FieldUi for padding and margins.
     */
    private int dp(int value) { return FieldUi.dp(this, value); }
}
