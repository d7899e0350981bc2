/*
 * Shows one project's insights. On start it takes the first project from the stored bootstrap,
 * fetches its insights and decisions on a background thread, and rebuilds the page from both
 * answers. Every state (no project, loading, error with retry, loaded) is drawn after setPage
 * replaces the content view, so nothing from an earlier state lingers. Alerts, proposals and
 * decisions share one section layout and differ only in title, empty text and the field that gives
 * the state line.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Project insights (summary, alerts, improvement proposals) and the decisions taken on them. */
public class InsightsActivity extends Activity {
    private static final int GREEN = 0xff5a9f05;
    private static final int INK = 0xff313d43;
    private static final int MUTED = 0xff566269;
    private static final int LIGHT = 0xffeef7e5;
    private static final int AMBER = 0xff8f5800;
    private static final int BG = 0xfff7f8f6;

    private ApiClient api;
    private LinearLayout page;
    private String projectId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // systemBars runs before setPage's first setContentView, so each page built later is
        // padded clear of the bars, cutout and keyboard.
        FieldUi.systemBars(this); api = new ApiClient(this);
        // No extras are passed: the first downloaded project is used.
        JSONObject bootstrap = new NativeStore(this).readBootstrap();
        JSONArray projects = bootstrap == null ? null : bootstrap.optJSONArray("projects");
        // An empty id makes load show the sign-in notice instead of fetching anything.
        projectId = ReportingPolicy.text(projects == null ? null : projects.optJSONObject(0), "id");
        load();
    }

    private void load() {
        setPage();
        if (projectId.isEmpty()) { page.addView(text("Sign in and download your project data first.", 15, false, MUTED)); return; }
        page.addView(text("Loading insights…", 15, false, MUTED));
        // The actor is read once on the UI thread and captured, so both requests of this load run
        // as the same account.
        String actor = api.authenticatedActor();
        new Thread(() -> {
            try {
                // The two requests run one after the other; if either throws, nothing is rendered
                // and the error page with a retry button is shown instead.
                JSONObject insights = api.getReferenceJson("/api/insights?projectId=" + Uri.encode(projectId), actor);
                JSONObject decisions = api.getReferenceJson("/api/insights/decisions?projectId=" + Uri.encode(projectId), actor);
                // isFinishing stops a late answer from rebuilding a screen that is closing.
                runOnUiThread(() -> { if (!isFinishing()) render(insights, decisions); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    setPage();
                    page.addView(text(e.getMessage() == null ? "Unable to load insights. Connect and try again." : e.getMessage(), 16, true, INK));
                    // Retry calls load again, which redraws the loading page and starts a fresh
                    // thread.
                    Button retry = button("Try again"); retry.setOnClickListener(v -> load()); page.addView(retry, full());
                });
            }
        }).start();
    }

    private void render(JSONObject insights, JSONObject decisions) {
        setPage();
        page.addView(text(MarinePolicy.value(insights.optJSONObject("project"), "name", "Project"), 14, false, MUTED));
        NativeModuleReferenceCache.addNotice(page, insights);
        LinearLayout summary = card(); summary.addView(text("Summary", 19, true, INK));
        JSONObject values = insights.optJSONObject("summary");
        // Each summary entry becomes one "key: value" line, in the order the JSON object's keys
        // are iterated, so the server's field names are shown as they come.
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) { String key = keys.next(); summary.addView(text(key + ": " + values.optString(key), 14, false, INK)); }
        page.addView(summary);
        section("Alerts", insights.optJSONArray("alerts"), "No current alerts.", "severity");
        section("Improvement proposals", insights.optJSONArray("proposals"), "No improvement proposals.", "status");
        section("Decisions", decisions.optJSONArray("decisions"), "No decisions recorded.", "status");
    }

    private void section(String title, JSONArray items, String empty, String stateKey) {
        page.addView(text(title, 19, true, INK), full());
        // An empty array shows only the empty text; otherwise each item gets a card with an
        // optional state line, a title that falls back to the section title, and an optional
        // detail.
        if (items.length() == 0) page.addView(text(empty, 14, false, MUTED));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); LinearLayout card = card();
            String state = MarinePolicy.value(item, stateKey, "");
            // Only the alerts section passes severity as the state key, so alert states are amber
            // while proposal and decision statuses are green.
            if (!state.isEmpty()) card.addView(text(state, 12, true, "severity".equals(stateKey) ? AMBER : GREEN));
            card.addView(text(MarinePolicy.value(item, "title", title), 16, true, INK));
            String detail = MarinePolicy.value(item, "detail", "");
            if (!detail.isEmpty()) card.addView(text(detail, 14, false, MUTED));
            page.addView(card);
        }
    }

    private void setPage() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36));
        // Each call creates a fresh ScrollView and page and sets them as the content view,
        // dropping what was shown before and repointing the page field.
        scroll.addView(page); setContentView(scroll);
        page.addView(text("FLOW INTELLIGENCE", 12, true, GREEN)); page.addView(text("Learning & improvements", 25, true, INK));
    }
    private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); FieldUi.card(card, Color.WHITE); card.setLayoutParams(full()); return card; }
    private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    private Button button(String label) { Button button = new Button(this); button.setText(label); FieldUi.button(button, LIGHT, INK); return button; }
    private LinearLayout.LayoutParams full() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    private int dp(int value) { return FieldUi.dp(this, value); }
}
