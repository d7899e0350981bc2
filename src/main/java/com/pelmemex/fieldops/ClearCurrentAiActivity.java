/*
 * Builds a page in code where the user asks a question about the current project. ask posts an ASK
 * action to /api/field/ai on a worker thread, and showAnswer draws the answer and its sources.
 * When the response carries an interactionId, showAnswer also adds a correction field and a teach
 * button, and teach posts a FEEDBACK action tied to that interaction. Both requests share
 * projectId, which comes from the launching intent. The signed-in actor is read on the UI thread
 * before each worker starts.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Project question assistant: ask, read the answer with its sources, then teach a preference. */
public class ClearCurrentAiActivity extends Activity {
    /**
     * ARGB colours: GREEN fills primary buttons and the heading label, LIGHT fills secondary
     * buttons, and BG sits behind the scroll view.
     */
    private static final int GREEN = 0xff5a9f05;
    private static final int INK = 0xff313d43;
    private static final int MUTED = 0xff566269;
    private static final int LIGHT = 0xffeef7e5;
    private static final int BG = 0xfff7f8f6;

    private ApiClient api;
    private String projectId;
    private EditText question;
    private Button ask;
    private TextView status;
    private LinearLayout answer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FieldUi.systemBars(this); api = new ApiClient(this);
        projectId = getIntent().getStringExtra("projectId");
        // A missing extra becomes an empty string, which ask() treats as project data not yet
        // downloaded, so it sends nothing.
        if (projectId == null) projectId = "";
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36));
        scroll.addView(page); setContentView(scroll);
        page.addView(text("AI ASSISTANT", 12, true, GREEN)); page.addView(text("Ask about your project", 25, true, INK));
        page.addView(text("Answers come from authorised project data. Procedures, acceptance criteria and approvals are never changed.", 14, false, MUTED));
        question = new EditText(this); question.setHint("Your question"); question.setMinLines(3);
        // An optional "question" extra only fills the field; nothing is sent until Ask is pressed.
        String prefilled = getIntent().getStringExtra("question");
        if (prefilled != null) question.setText(prefilled);
        FieldUi.input(question); page.addView(question, full());
        ask = button("Ask", true); ask.setOnClickListener(v -> ask()); page.addView(ask, full());
        status = text("", 14, false, MUTED); page.addView(status, full());
        answer = new LinearLayout(this); answer.setOrientation(LinearLayout.VERTICAL); page.addView(answer, full());
    }

    private void ask() {
        String asked = question.getText().toString().trim();
        if (asked.isEmpty()) { status.setText("Enter a question first."); return; }
        if (projectId.isEmpty()) { status.setText("Sign in and download your project data first."); return; }
        // Ask stays disabled until the request ends, so a second tap cannot send a duplicate. The
        // old answer card, correction field and teach button are cleared.
        ask.setEnabled(false); answer.removeAllViews(); status.setText("Asking…");
        // Read before the worker starts, so the request belongs to whoever was signed in when Ask
        // was pressed.
        String actor = api.authenticatedActor();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("action", "ASK").put("projectId", projectId).put("question", asked);
                JSONObject response = api.sendOwnedJson("POST", "/api/field/ai", body, actor);
                // Views may only be touched on the main thread. Ask is re-enabled here and in the
                // failure branch alike.
                runOnUiThread(() -> { ask.setEnabled(true); status.setText(""); showAnswer(response); });
            } catch (Exception e) {
                runOnUiThread(() -> { ask.setEnabled(true); status.setText("Unable to get an answer: " + e.getMessage()); });
            }
        }).start();
    }

    private void showAnswer(JSONObject response) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); FieldUi.card(card, Color.WHITE);
        card.addView(text(response.optString("answer"), 15, false, INK));
        JSONArray sources = response.optJSONArray("sources");
        // With no sources array, only the answer is shown; entries that are not objects are
        // skipped.
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i); if (source == null) continue;
            card.addView(text("Source: " + source.optString("title") + "\n" + source.optString("detail"), 13, false, MUTED), full());
        }
        answer.addView(card);
        String interaction = response.optString("interactionId");
        // With no interactionId there is nothing for feedback to name, so no teach controls are
        // added.
        if (interaction.isEmpty()) return;
        EditText correction = new EditText(this); correction.setHint("Correct the answer or describe your execution preference");
        FieldUi.input(correction); answer.addView(correction, full());
        Button teach = button("Teach preference", false);
        // The correction is read when teach is tapped, not when the answer is drawn.
        teach.setOnClickListener(v -> teach(interaction, correction.getText().toString().trim(), teach));
        answer.addView(teach, full());
    }

    private void teach(String interaction, String correction, Button teach) {
        // Same limit as the DPR wording correction.
        if (correction.isEmpty() || correction.length() > 1200) { status.setText("Correction must be 1–1200 characters."); return; }
        // On success the button stays disabled, so the same correction is not sent twice for this
        // answer. Only a failure re-enables it for a retry.
        teach.setEnabled(false);
        String actor = api.authenticatedActor();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("action", "FEEDBACK").put("projectId", projectId)
                        .put("interactionId", interaction).put("signal", "CORRECTED").put("correction", correction);
                api.sendOwnedJson("POST", "/api/field/ai", body, actor);
                runOnUiThread(() -> status.setText("Preference saved for this project. Procedures and approvals are unchanged."));
            } catch (Exception e) {
                runOnUiThread(() -> { teach.setEnabled(true); status.setText("Preference was not received: " + e.getMessage()); });
            }
        }).start();
    }

    private TextView text(String value, int sp, boolean bold, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    private Button button(String label, boolean primary) { Button button = new Button(this); button.setText(label); FieldUi.button(button, primary ? GREEN : LIGHT, primary ? Color.WHITE : INK); return button; }
    /**
     * Full width with a 12dp top margin, used for most views added below the heading.
     */
    private LinearLayout.LayoutParams full() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    private int dp(int value) { return FieldUi.dp(this, value); }
}
