/*
 * Builds a scrolling page, entirely in code, for one project. It lists the DPR drafts and receipts
 * saved on the device, a collapsible list of deleted drafts that can be restored, and the
 * downloaded work packages for that project, with buttons that open the sync, DPR, template
 * library and insights screens. render discards and rebuilds the whole view tree from NativeStore
 * each time it runs. It runs from onCreate, again from every onResume (so twice on first start),
 * and as the callback handed to the draft actions. Until the store's session check passes and
 * bootstrap data exists, only a sign-in prompt is shown.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unified local reporting records and read-only published references. */
public final class ReportingRecordsActivity extends Activity {
  /**
   * Created once in onCreate; every render reads drafts, counts and bootstrap data from it again
   * rather than keeping copies.
   */
  private NativeStore store;
  private LinearLayout page;
  private String projectId;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    FieldUi.systemBars(this);
    store = new NativeStore(this);
    // May be null or empty here; render then picks a project and keeps it in this field, so later
    // renders and launched screens use the same one.
    projectId = getIntent().getStringExtra("projectId");
    render();
  }

  @Override protected void onResume() {
    super.onResume();
    // Rebuilds after returning from another screen so counts and draft states reflect changes made
    // there.
    if (store != null) render();
  }

  /**
   * Each call replaces the content view and reassigns page, so views and listeners from an earlier
   * render are dropped rather than updated.
   */
  private void render() {
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Color.rgb(247, 248, 246));
    page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(18), dp(18), dp(18), dp(28));
    scroll.addView(page);
    setContentView(scroll);

    Button back = button("← Reports");
    back.setOnClickListener(event -> finish());
    page.addView(back);
    page.addView(text("Reports & local drafts", 26));
    page.addView(text(
        "Records on this device. A server receipt is not approval; the status below is the last confirmed status.",
        14));

    // A failed session check is treated the same as having no downloaded data.
    JSONObject bootstrap = store.toolCheckSessionMatches() ? store.readBootstrap() : null;
    if (bootstrap == null) {
      page.addView(text("Sign in and download your project data first.", 15));
      return;
    }
    // May be null; each capability extra below then falls back to false.
    JSONObject capabilities = bootstrap.optJSONObject("capabilities");
    page.addView(text(store.pendingCount() + " item(s) waiting to sync", 15));
    Button sync = button("Open sync & assigned work");
    sync.setOnClickListener(event -> startActivity(new Intent(this, MainActivity.class)));
    page.addView(sync);

    JSONArray projects = bootstrap.optJSONArray("projects");
    // Without a passed project, uses the id of the first downloaded project and stores it for
    // later renders.
    if (projectId == null || projectId.isEmpty()) projectId = ReportingPolicy.text(projects != null ? projects.optJSONObject(0) : null, "id");
    JSONArray drafts = store.reportingDrafts(projectId);
    page.addView(text("DPR drafts & receipts", 20));
    if (drafts.length() == 0) page.addView(text("No DPR draft or receipt saved on this device for this project.", 14));
    for (int index = 0; index < drafts.length(); index++) {
      JSONObject draft = drafts.optJSONObject(index);
      if (draft == null) continue;
      LinearLayout item = card();
      item.addView(text(NativeDprPresentationPolicy.draftLabel(draft, store.readDprOptions(projectId)), 18));
      JSONObject identity = draft.optJSONObject("reportingIdentity");
      // Only PERSONAL drafts that carry a reportingIdentity show the role and display name line.
      if ("PERSONAL".equals(draft.optString("type")) && identity != null)
        item.addView(text(ReportingPolicy.text(identity, "role") + " · " + ReportingPolicy.text(identity, "displayName"), 15));
      item.addView(FieldUi.badge(this, ReportingPolicy.stateLabel(draft), Color.rgb(90, 159, 5), Color.rgb(245, 248, 241)));
      item.addView(text("Saved locally: " + draft.optString("updatedAt"), 12));
      String receivedAt = ReportingPolicy.text(draft, "receivedAt");
      if (!receivedAt.isEmpty()) item.addView(text("Server receipt: " + receivedAt, 12));
      // Editable and non-editable drafts open the same DprActivity with the same extras; only the
      // button label differs.
      Button open = button(ReportingPolicy.canEditDraft(draft) ? "Resume draft" : "View recorded draft & receipt");
      String draftId = draft.optString("id");
      open.setOnClickListener(event -> startActivity(new Intent(this, DprActivity.class)
          .putExtra("projectId", projectId).putExtra("draftId", draftId)
          .putExtra("teamDpr", capabilities != null && capabilities.optBoolean("teamDpr"))
          .putExtra("vesselDpr", capabilities != null && capabilities.optBoolean("vesselDpr"))
          .putExtra("personalDpr", capabilities != null && capabilities.optBoolean("personalDpr"))));
      item.addView(open);
      // Passes render so the attached draft actions can rebuild this page after they change the
      // store.
      NativeDprDraftActions.attach(this, item, store, projectId, draftId,
          store.downloadActor(), this::render);
      page.addView(item);
    }
    // The archive section appears only when at least one deleted draft exists for this project.
    JSONArray deleted = store.deletedReportingDrafts(projectId);
    if (deleted.length() > 0) {
      Button toggle = button("Deleted local drafts · " + deleted.length());
      page.addView(toggle);
      LinearLayout archive = new LinearLayout(this);
      archive.setOrientation(LinearLayout.VERTICAL);
      // Starts collapsed; because render rebuilds everything, the archive collapses again after
      // any rebuild, including one after a restore.
      archive.setVisibility(View.GONE);
      page.addView(archive);
      toggle.setOnClickListener(event -> archive.setVisibility(
          archive.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
      // Read once and shared by every restore button in this loop.
      String actor = store.downloadActor();
      for (int index = 0; index < deleted.length(); index++) {
        JSONObject draft = deleted.optJSONObject(index);
        if (draft == null) continue;
        String draftId = draft.optString("id");
        LinearLayout item = card();
        item.addView(text(NativeDprPresentationPolicy.draftLabel(draft, store.readDprOptions(projectId)), 17));
        Button restore = button("Restore draft");
        restore.setOnClickListener(event -> NativeDprDraftActions.restore(
            this, store, projectId, draftId, actor, this::render));
        item.addView(restore);
        archive.addView(item);
      }
    }

    page.addView(text("Downloaded execution reports", 20));
    JSONArray packages = bootstrap.optJSONArray("workPackages");
    int packageCount = 0;
    if (packages != null) for (int index = 0; index < packages.length(); index++) {
      JSONObject pack = packages.optJSONObject(index);
      // Skips packages belonging to other projects; only matching ones count toward the empty-list
      // message.
      if (pack == null || !projectId.equals(pack.optString("projectId"))) continue;
      packageCount++;
      LinearLayout item = card();
      item.addView(text(NativeDprPresentationPolicy.location(pack), 18));
      item.addView(text(ReportingPolicy.text(pack.optJSONObject("template"), "name"), 14));
      // Shows statusLabel, else the raw status, else "Unknown"; a missing serverVersion shows as
      // version 0 because optInt defaults to 0.
      item.addView(text("Last downloaded status: " + pack.optString("statusLabel", pack.optString("status", "Unknown")) +
          " · version " + pack.optInt("serverVersion"), 13));
      item.addView(text("Pending changes do not establish acceptance or approval.", 12));
      Button work = button("Open assigned evidence record");
      String packId = pack.optString("id");
      // MainActivity receives the package id so it can open that record; the sync button above
      // sends no extra.
      work.setOnClickListener(event -> startActivity(new Intent(this, MainActivity.class).putExtra("workPackageId", packId)));
      item.addView(work);
      page.addView(item);
    }
    if (packageCount == 0) page.addView(text("No execution records downloaded for this login.", 14));
    Button procedures = button("Published procedures & references");
    procedures.setOnClickListener(event -> startActivity(new Intent(this, TemplateLibraryActivity.class)));
    page.addView(procedures);
    Button insights = button("Project insights & reviewed learning");
    insights.setOnClickListener(event -> startActivity(new Intent(this, InsightsActivity.class)));
    page.addView(insights);
  }

  private int dp(int value) { return FieldUi.dp(this, value); }

  /**
   * Size is in sp; vertical padding of 8dp keeps stacked lines apart.
   */
  private TextView text(String value, int sp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(Color.rgb(49, 61, 67));
    view.setPadding(0, dp(8), 0, dp(8));
    return view;
  }

  private Button button(String label) {
    Button control = new Button(this);
    control.setText(label);
    control.setTextSize(14);
    FieldUi.button(control, Color.rgb(245, 248, 241), Color.rgb(38, 54, 61));
    return control;
  }

  /**
   * Full-width card with a 12dp top margin so consecutive cards on page stay separated.
   */
  private LinearLayout card() {
    LinearLayout result = new LinearLayout(this);
    result.setOrientation(LinearLayout.VERTICAL);
    result.setPadding(dp(14), dp(14), dp(14), dp(14));
    FieldUi.card(result, Color.WHITE);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.setMargins(0, dp(12), 0, 0);
    result.setLayoutParams(p);
    return result;
  }
}
