/*
 * Lets the signed-in user report that a field team arrived at or left a location, and saves that
 * report in a local queue rather than posting it directly. Startup reads the saved bootstrap on a
 * background thread and picks a project, asking the user when there is more than one. It then
 * fetches that project's team and location reference data and builds the form from it. Each
 * background result is applied only if the generation number taken when the work began is still
 * current and the login is unchanged. Sending checks the chosen time in the project timezone,
 * stores a JSON report for the actor and asks for an automatic sync.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamLocationActivity extends Activity {
    private NativeStore store;
    private ApiClient api;
    private TextView message;
    private TextView time;
    private LinearLayout page;
    private JSONObject bootstrap;
    private JSONObject choices;
    /**
     * Captured once at creation; later loads and sends compare the live authenticated actor
     * against it, so a login switch while this screen is open blocks both.
     */
    private String actor = "";
    private String projectId = "";
    private ZoneId timezone;
    /**
     * A wall-clock time in the project timezone, not an instant; send converts it and checks that
     * it exists in that zone.
     */
    private LocalDateTime reported;
    /**
     * True while a save is in flight, so further taps on either action button are ignored; it is
     * reset only when saving fails, because success replaces the form.
     */
    private boolean sending;
    /**
     * Raised by every load that starts and by onDestroy; each callback keeps the value it started
     * with and drops its result once the two differ.
     */
    private int generation;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FieldUi.systemBars(this);
        api = new ApiClient(this);
        store = new NativeStore(this);
        actor = api.authenticatedActor();
        base();
        page.addView(text("Opening team location…", 20));
        // Taking a new generation here means a later open() supersedes this read, whose callback
        // then drops the bootstrap.
        int opened = ++generation;
        /* Read the bootstrap off the main thread. */
        new Thread(() -> {
            try {
                JSONObject document = store.readBootstrap();
                runOnUiThread(() -> {
                    if (!current(opened)) return;
                    bootstrap = document;
                    projects();
                });
            } catch (Exception error) {
                runOnUiThread(() -> unavailable("Your saved project could not open. Return to FieldOps and synchronize."));
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        /* Ignores every late request/read callback from a destroyed Activity or changed login. */
        generation++;
        super.onDestroy();
    }

    /**
     * True only when the Activity is not finishing, no newer load has started, the same actor is
     * still authenticated and a session exists.
     */
    private boolean current(int opened) {
        return !isFinishing() && opened == generation && actor.equals(api.authenticatedActor()) &&
                api.hasSession();
    }

    /**
     * Rebuilds the whole screen from scratch with a new scroll view, page, logo and back button;
     * each screen change calls this first and then appends to page.
     */
    private void base() {
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(20), dp(20), dp(28));
        scroll.addView(page);
        setContentView(scroll);
        page.addView(BrandAsset.logo(this, dp(180)));
        Button back = button("← FieldOps", false);
        back.setOnClickListener(v -> finish());
        page.addView(back);
    }

    private void unavailable(String text) {
        if (isFinishing()) return;
        base();
        page.addView(text(text, 17));
    }

    /**
     * The bootstrap must belong to the captured actor. With exactly one project it opens straight
     * away; otherwise it lists one button per project, labelled by name, falling back to code.
     */
    private void projects() {
        if (bootstrap == null || !actor.equals(ReportingPolicy.text(
                bootstrap.optJSONObject("user"), "id"))) {
            unavailable("Reopen FieldOps with the downloaded account.");
            return;
        }
        JSONArray list = bootstrap.optJSONArray("projects");
        if (list == null || list.length() == 0) {
            unavailable("No downloaded project is available for this login.");
            return;
        }
        if (list.length() == 1) {
            open(list.optJSONObject(0).optString("id"));
            return;
        }
        base();
        page.addView(text("Choose project", 24));
        for (int index = 0; index < list.length(); index++) {
            JSONObject project = list.optJSONObject(index);
            if (project == null) continue;
            Button button = button(project.optString("name", project.optString("code")), false);
            button.setOnClickListener(v -> open(project.optString("id")));
            page.addView(button);
        }
    }

    /**
     * Clearing choices and raising generation makes any fetch still running for an earlier project
     * drop its result.
     */
    private void open(String selectedProject) {
        this.projectId = selectedProject;
        choices = null;
        base();
        page.addView(text("Opening saved teams and locations…", 18));
        int opened = ++generation;
        String requestPath = "/api/team-locations?projectId=" + Uri.encode(selectedProject);
        new Thread(() -> {
            try {
                JSONObject loaded = api.getReferenceJson(requestPath, actor);
                // Validation runs on the background thread, so a rejected response lands in the
                // catch below and shows the offline guidance instead of the form.
                NativeModuleReferencePolicy.validate(requestPath, loaded, bootstrap, actor);
                runOnUiThread(() -> {
                    if (current(opened)) {
                        choices = loaded;
                        form();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (current(opened)) {
                        unavailable("Location choices are not prepared yet. Connect once and synchronize FieldOps before going offshore. Existing offline work is retained.");
                    }
                });
            }
        }).start();
    }

    /**
     * Index 0 of the team and location lists is a placeholder with an empty id, so spinner
     * positions line up with teamIds and assetCodes; send rejects position 0.
     */
    private void form() {
        base();
        page.addView(text("Report team location", 25));
        page.addView(text("Report where the team has actually arrived or left. Planned work remains separate.", 16));
        JSONArray allowed = choices.optJSONArray("reportableTeamIds");
        JSONArray teams = choices.optJSONArray("teams");
        JSONArray assets = choices.optJSONArray("assets");
        List<String> teamIds = new ArrayList<>();
        List<String> teamNames = new ArrayList<>();
        List<String> assetCodes = new ArrayList<>();
        teamNames.add("Choose team");
        teamIds.add("");
        if (teams != null) for (int index = 0; index < teams.length(); index++) {
            JSONObject team = teams.optJSONObject(index);
            // Only teams whose id appears in reportableTeamIds are offered; e.g. teams A and B
            // with allowed [B] gives teamIds ["", B].
            if (team != null && contains(allowed, team.optString("id"))) {
                teamIds.add(team.optString("id"));
                teamNames.add(team.optString("name"));
            }
        }
        // A size of 1 means only the placeholder is left, so the form stops before building
        // location, time or action controls.
        if (teamIds.size() == 1) {
            page.addView(text("This login has no team available for arrival / departure reporting. Ask the office to assign the correct team.", 17));
            return;
        }
        page.addView(text("Team", 17));
        Spinner team = spinner(teamNames);
        page.addView(team, full());
        page.addView(text("Location", 17));
        assetCodes.add("Choose BLP / OSS");
        if (assets != null) for (int index = 0; index < assets.length(); index++) {
            JSONObject asset = assets.optJSONObject(index);
            if (asset != null) assetCodes.add(asset.optString("code"));
        }
        Spinner location = spinner(assetCodes);
        page.addView(location, full());

        // The time defaults to now in the project's timezone, or in UTC when the reference data
        // gives no timezone.
        timezone = ZoneId.of(choices.optString("timezone", "UTC"));
        reported = LocalDateTime.ofInstant(Instant.now(), timezone);
        time = text("", 18);
        updateTime();
        page.addView(time, full());
        Button change = button("Change date / time", false);
        change.setOnClickListener(v -> new DatePickerDialog(this, (picker, year, month, day) ->
                new TimePickerDialog(this, (clock, hour, minute) -> {
                    // DatePickerDialog months are zero-based, hence month + 1 here and
                    // getMonthValue() - 1 when seeding the picker.
                    reported = LocalDateTime.of(year, month + 1, day, hour, minute);
                    updateTime();
                }, reported.getHour(), reported.getMinute(), true).show(),
                reported.getYear(), reported.getMonthValue() - 1, reported.getDayOfMonth()).show());
        page.addView(change, full());

        Button arrived = button("Arrived here", true);
        Button departed = button("Left this location", false);
        page.addView(arrived, full());
        page.addView(departed, full());
        message = text("Saved offline when needed. The field layout updates after the software confirms receipt.", 15);
        page.addView(message, full());
        arrived.setOnClickListener(v -> send("ARRIVED", team, location, teamIds, assetCodes, arrived, departed));
        departed.setOnClickListener(v -> send("DEPARTED", team, location, teamIds, assetCodes, arrived, departed));
    }

    private void send(String action, Spinner team, Spinner location,
                      List<String> teamIds, List<String> assetCodes, Button arrived, Button departed) {
        if (sending) return;
        int teamIndex = team.getSelectedItemPosition();
        int assetIndex = location.getSelectedItemPosition();
        // Position 0 is the placeholder in both spinners, so a team and a location must both be
        // chosen.
        if (teamIndex <= 0 || assetIndex <= 0) {
            message.setText("Choose your team and the actual location.");
            return;
        }
        /* Only the unchanged current login can create this report. */
        if (!actor.equals(api.authenticatedActor()) || !api.hasSession()) {
            message.setText("The account changed. Reopen FieldOps.");
            return;
        }
        try {
            // atZone moves a local time that falls in a daylight-saving gap, so the round trip
            // differs and the report is refused; e.g. 02:30 in a zone that jumps from 02:00 to
            // 03:00 comes back as 03:30.
            if (!reported.atZone(timezone).toLocalDateTime().equals(reported)) {
                throw new IllegalArgumentException("Choose an actual local time.");
            }
            Instant reportedAt = reported.atZone(timezone).toInstant();
            // Times up to sixty seconds past now are accepted; anything later is rejected as a
            // future report.
            if (reportedAt.isAfter(Instant.now().plusSeconds(60))) {
                throw new IllegalArgumentException("An arrival / departure cannot be in the future.");
            }
            // Each tap builds a report with a new random idempotency key; a JSON error here falls
            // to the outer catch and shows its message.
            JSONObject report = new JSONObject()
                    .put("projectId", projectId)
                    .put("expectedActorId", actor)
                    .put("teamId", teamIds.get(teamIndex))
                    .put("assetCode", assetCodes.get(assetIndex))
                    .put("action", action)
                    .put("reportedAt", reportedAt.toString())
                    .put("idempotencyKey", UUID.randomUUID().toString());
            // The flag is set and both buttons are disabled before the thread starts, so a second
            // tap cannot enqueue the same report twice.
            sending = true;
            arrived.setEnabled(false);
            departed.setEnabled(false);
            new Thread(() -> {
                try {
                    // The report is stored under the actor and only queued here; NativeAutoSync
                    // handles the actual upload.
                    store.enqueueOwnedJson("POST", "/api/team-locations", report, actor);
                    NativeAutoSync.request(this);
                    runOnUiThread(() -> {
                        // On success the form is replaced and sending stays true, so the old
                        // buttons can no longer fire.
                        if (!isFinishing()) {
                            base();
                            page.addView(text("Location report saved", 24));
                            page.addView(text("Sending automatically when connected. The team moves on the field layout only after the software receives this report.", 17));
                            Button synchronize = button("Open sync", false);
                            synchronize.setOnClickListener(v -> {
                                startActivity(new Intent(this, MainActivity.class));
                                finish();
                            });
                            page.addView(synchronize);
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        // On failure the flag and buttons are restored so the same form can be
                        // sent again.
                        sending = false;
                        arrived.setEnabled(true);
                        departed.setEnabled(true);
                        message.setText("The report could not be saved. Keep this form open and retry.");
                    });
                }
            }).start();
        } catch (Exception error) {
            // Shows the validation text thrown above, or the JSON error message.
            message.setText(error.getMessage());
        }
    }

    /**
     * Shows the day, abbreviated month, four-digit year and 24-hour time, followed by the zone id.
     */
    private void updateTime() {
        time.setText("Actual time · " + reported.format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm"))
                + " · " + timezone.getId());
    }

    /**
     * A null array means no team is reportable; each entry is compared as a string.
     */
    private static boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int index = 0; index < array.length(); index++) if (value.equals(array.optString(index))) return true;
        return false;
    }

    /**
     * Dropdown of plain strings, with a minimum height given in dp.
     */
    private Spinner spinner(List<String> values) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setMinimumHeight(dp(54));
        return spinner;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(49, 61, 67));
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * Primary buttons are filled green with white text; the others use the reverse colours.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        FieldUi.button(button, primary ? Color.rgb(65, 113, 0) : Color.WHITE,
                primary ? Color.WHITE : Color.rgb(65, 113, 0));
        return button;
    }

    private LinearLayout.LayoutParams full() {
        // MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(5));
        return params;
    }

    /**
     * Converts density-independent pixels to pixels through FieldUi.
     */
    private int dp(int value) { return FieldUi.dp(this, value); }
}
