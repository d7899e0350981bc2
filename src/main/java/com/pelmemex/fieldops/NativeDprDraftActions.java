/*
 * Adds a delete button and long-press deletion to a DPR draft card, and shows confirmation dialogs
 * that delete or restore a draft through NativeStore. attach checks canDeleteReportingDraft once,
 * when the card is built. confirm checks it again when the user acts, since the draft's state may
 * have changed in between. After a store call succeeds, the caller's refresh runnable runs and a
 * long toast is shown. A thrown exception is shown as a toast with its message, or with a fallback
 * when the message is null.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

final class NativeDprDraftActions {
  static void attach(
      Activity activity,
      LinearLayout card,
      NativeStore store,
      String projectId,
      String draftId,
      String actor,
      Runnable refresh) {
    // The button and long-press handlers are attached only if this draft is deletable for this
    // actor when the card is built; otherwise the card is left unchanged.
    if (!store.canDeleteReportingDraft(projectId, draftId, actor)) return;

    Button button = new Button(activity);
    button.setText("Delete draft");
    button.setContentDescription("Delete this local DPR draft");
    FieldUi.button(
        button,
        Color.rgb(245, 248, 241),
        Color.rgb(49, 61, 67));
    button.setOnClickListener(view -> confirm(
        activity, store, projectId, draftId, actor, refresh));
    card.addView(button);

    // Long-pressing the card or any of its children also offers deletion.
    card.setLongClickable(true);
    card.setOnLongClickListener(view -> {
      confirm(activity, store, projectId, draftId, actor, refresh);
      return true;
    });
    // The loop runs after the button was added, so the button is one of the children and is
    // skipped to keep its click as its only action. Every other child gets its own long-press
    // handler, so a long press on a child also opens the confirmation. Children added to the card
    // after attach returns get no handler.
    for (int i = 0; i < card.getChildCount(); i++) {
      View child = card.getChildAt(i);
      if (child != button) {
        child.setOnLongClickListener(view -> {
          confirm(activity, store, projectId, draftId, actor, refresh);
          return true;
        });
      }
    }
  }

  /**
   * Shows the delete confirmation unless the activity is finishing or destroyed, since a dialog
   * would then have no live window to attach to.
   */
  static void confirm(
      Activity activity,
      NativeStore store,
      String projectId,
      String draftId,
      String actor,
      Runnable refresh) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // This is checked again here because the draft may have started sending, or stopped being an
    // unsent local draft, since attach ran.
    if (!store.canDeleteReportingDraft(projectId, draftId, actor)) {
      notice(activity, "This DPR is being sent or is no longer an unsent local draft.");
      return;
    }
    new AlertDialog.Builder(activity)
        .setTitle("Delete this DPR draft?")
        .setMessage("Remove this unsent draft from your list? You can restore it in Reports → Deleted local drafts. Photos and submitted reports are kept.")
        .setNegativeButton("Keep draft", null)
        .setPositiveButton("Delete", (dialog, which) -> {
          // refresh runs only after deleteReportingDraft returns normally. If it throws, the list
          // is not refreshed and only the toast appears.
          try {
            store.deleteReportingDraft(projectId, draftId, actor);
            refresh.run();
            notice(activity, "Draft deleted. Restore is available in Reports.");
          } catch (Exception exception) {
            notice(activity, exception.getMessage() == null
                ? "The draft could not be deleted."
                : exception.getMessage());
          }
        })
        .show();
  }

  /**
   * Unlike confirm, this makes no activity-state or store check before showing the dialog. Any
   * refusal can only reach the user as an exception thrown by restoreReportingDraft.
   */
  static void restore(
      Activity activity,
      NativeStore store,
      String projectId,
      String draftId,
      String actor,
      Runnable refresh) {
    new AlertDialog.Builder(activity)
        .setTitle("Restore this DPR draft?")
        .setMessage("Put the original local draft back in your list without submitting it.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Restore", (dialog, which) -> {
          try {
            store.restoreReportingDraft(projectId, draftId, actor);
            refresh.run();
            notice(activity, "Original draft restored.");
          } catch (Exception exception) {
            notice(activity, exception.getMessage() == null
                ? "The draft could not be restored."
                : exception.getMessage());
          }
        })
        .show();
  }

  private static void notice(Activity activity, String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
