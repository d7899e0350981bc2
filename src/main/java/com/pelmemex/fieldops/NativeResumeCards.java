/*
 * Adds resume cards for locally saved work to a layout, built from the downloaded bootstrap.
 * Resumable DPR drafts for each project come first, then pending, writable work packages when the
 * capabilities allow work. One heading is placed before the first card of either kind. Card
 * buttons reread the store when tapped and do nothing if the downloading account changed or the
 * item no longer qualifies. DPR cards also get draft actions that can remove the card from the
 * layout.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeResumeCards {
  /**
   * Adds nothing when there is no bootstrap or the tool-check session does not match. The actor
   * captured here is compared again on each tap.
   */
  static void append(final Activity activity, LinearLayout root, final NativeStore store, JSONObject bootstrap) {
    if (bootstrap == null || !store.toolCheckSessionMatches()) return;
    final String actor = store.downloadActor();
    JSONObject caps = bootstrap.optJSONObject("capabilities");
    JSONArray projects = bootstrap.optJSONArray("projects");
    // Shared by both loops; count++ == 0 is true only for the first card, so the heading is added
    // once.
    int count = 0;
    for (int projectIndex = 0; projects != null && projectIndex < projects.length(); projectIndex++) {
      JSONObject project = projects.optJSONObject(projectIndex);
      if (project == null) continue;
      String pid = project.optString("id");
      JSONObject options = store.readDprOptions(pid);
      JSONArray drafts = store.reportingDrafts(pid);
      for (int index = 0; index < drafts.length(); index++) {
        JSONObject draft = drafts.optJSONObject(index);
        // Eligibility at build time uses the capabilities from the bootstrap passed in; taps
        // recheck against a fresh read.
        if (!NativeDprPresentationPolicy.canResume(draft, caps)) continue;
        if (count++ == 0) root.addView(text(activity, "Resume saved reports", 20, true));
        LinearLayout card = card(activity);
        card.addView(text(
            activity,
            NativeDprPresentationPolicy.draftLabel(draft, options),
            17,
            true
        ));
        card.addView(text(activity, "Local draft · not submitted", 13, false));
        Button resume = button(activity, "Resume DPR");
        final String id = draft.optString("id");
        // Rereads the draft and the bootstrap because either may have changed since the card was
        // built. Capability flags missing from the fresh bootstrap reach DprActivity as false.
        resume.setOnClickListener(ignored -> {
          if (!actor.equals(store.downloadActor())) return;
          JSONObject current = store.reportingDraft(pid, id);
          JSONObject freshBootstrap = store.readBootstrap();
          JSONObject freshCaps = freshBootstrap == null ? null : freshBootstrap.optJSONObject("capabilities");
          if (current == null || freshCaps == null
              || !NativeDprPresentationPolicy.canResume(current, freshCaps)) return;
          activity.startActivity(new Intent(activity, DprActivity.class)
              .putExtra("projectId", pid).putExtra("draftId", id)
              .putExtra("teamDpr", freshCaps.optBoolean("teamDpr"))
              .putExtra("personalDpr", freshCaps.optBoolean("personalDpr"))
              .putExtra("vesselDpr", freshCaps.optBoolean("vesselDpr")));
        });
        card.addView(resume);
        // The callback lets the draft actions take this card off the layout.
        NativeDprDraftActions.attach(
            activity,
            card,
            store,
            pid,
            id,
            actor,
            () -> root.removeView(card)
        );
        root.addView(card);
      }
    }
    JSONArray workItems = bootstrap.optJSONArray("workPackages");
    // An explicit work flag wins; without one, execute decides. For example, {execute: true} shows
    // work cards, while {work: false, execute: true} does not.
    if (workItems != null && caps != null
        && caps.optBoolean("work", caps.optBoolean("execute"))) {
      for (int index = 0; index < workItems.length(); index++) {
        JSONObject item = workItems.optJSONObject(index);
        // Only pending packages that are not read-only get a card; null entries are skipped.
        if (item == null || NativeWorkListPolicy.readOnly(item)
            || !NativeWorkListPolicy.pending(item)) continue;
        if (count++ == 0) root.addView(text(activity, "Resume saved reports", 20, true));
        LinearLayout card = card(activity);
        card.addView(text(
            activity,
            NativeDprPresentationPolicy.workLabel(item, item.optJSONObject("project")),
            17,
            true
        ));
        card.addView(text(activity, NativeWorkListPolicy.label(item), 13, false));
        // Combines server responses with locally queued operations, so work saved offline still
        // shows a date.
        String saved = latestSavedDate(item, store.readQueue());
        card.addView(text(
            activity,
            saved.isEmpty() ? "Saved date not downloaded" : "Saved " + saved,
            12,
            false
        ));
        Button resume = button(activity, "Resume work sheet");
        final String id = item.optString("id");
        // Opens the work sheet only if the actor is unchanged and the package still appears in the
        // freshly read bootstrap.
        resume.setOnClickListener(ignored -> {
          if (!actor.equals(store.downloadActor())) return;
          JSONObject freshBootstrap = store.readBootstrap();
          JSONObject current = ReportingPolicy.byId(
              freshBootstrap == null
                  ? null : freshBootstrap.optJSONArray("workPackages"),
              id
          );
          if (current == null) return;
          activity.startActivity(new Intent(activity, MainActivity.class)
              .putExtra("workPackageId", id));
        });
        card.addView(resume);
        root.addView(card);
      }
    }
  }

  /**
   * Picks the newest timestamp from the package's response updatedAt values and from queued
   * operations tied to it by workPackageId or by a /api/task-reports/<id>/ path. Only values that
   * begin with a YYYY-MM-DDT date count. Values are compared as strings, which orders them by time
   * when they share one format. Returns the first ten characters, the date, or an empty string
   * when nothing matched.
   */
  private static String latestSavedDate(JSONObject workPackage, JSONArray queue) {
    String latest = "";
    JSONArray responses = workPackage.optJSONArray("responses");
    for (int index = 0; responses != null && index < responses.length(); index++) {
      String value = ReportingPolicy.text(responses.optJSONObject(index), "updatedAt");
      if (value.matches("\\d{4}-\\d{2}-\\d{2}T.*")
          && (latest.isEmpty() || value.compareTo(latest) > 0)) latest = value;
    }
    for (int index = 0; queue != null && index < queue.length(); index++) {
      JSONObject operation = queue.optJSONObject(index);
      if (operation == null) continue;
      String id = workPackage.optString("id");
      String path = operation.optString("path");
      String when = operation.optString("queuedAt");
      if ((id.equals(operation.optString("workPackageId"))
          || path.startsWith("/api/task-reports/" + id + "/"))
          && when.matches("\\d{4}-\\d{2}-\\d{2}T.*")
          && (latest.isEmpty() || when.compareTo(latest) > 0)) latest = when;
    }
    return latest.isEmpty() ? "" : latest.substring(0, 10);
  }

  /**
   * Text size is in scaled pixels, the default unit of setTextSize; bold uses the default
   * typeface's bold style.
   */
  private static TextView text(Activity activity, String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(49, 61, 67));
    view.setPadding(0, FieldUi.dp(activity, 5), 0, FieldUi.dp(activity, 5));
    if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
    return view;
  }

  private static Button button(Activity activity, String value) {
    Button button = new Button(activity);
    button.setText(value);
    FieldUi.button(button, Color.rgb(235, 244, 230), Color.rgb(49, 61, 67));
    return button;
  }

  /**
   * A vertical, padded card that fills the parent's width and wraps its height, with margins above
   * and below so stacked cards stay apart.
   */
  private static LinearLayout card(Activity activity) {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    int padding = FieldUi.dp(activity, 14);
    card.setPadding(padding, padding, padding, padding);
    FieldUi.card(card, Color.WHITE);
    android.widget.LinearLayout.LayoutParams params = new android.widget
        .LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
    );
    params.setMargins(0, FieldUi.dp(activity, 8), 0, FieldUi.dp(activity, 8));
    card.setLayoutParams(params);
    return card;
  }
}
