/*
 * Runs the sign-off flow for a task report. It will not start while offline or while the store's
 * queue still holds commands for the report. Otherwise it fetches the server's sign-off state on a
 * background thread and, if the report is eligible and its version matches the displayed copy,
 * shows a dialog that collects a drawn signature, a declaration tick and, for team accounts, the
 * signing person. Each UI step re-checks through visible() that the screen and the signed-in actor
 * are unchanged. The request body is built once and kept, so a retry resends exactly the same
 * signed submission. The finalized callback runs when the server confirms the signature or reports
 * the report as already locked.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeExecutionSignoff {
  static void open(Activity activity, JSONObject report, ApiClient client, NativeStore store,
      Button button, Runnable finalized) {
    // The actor is captured before any network call, so visible() can later detect a sign-out or
    // account switch that happens during the check or the send.
    String actor = client.authenticatedActor();
    String id = report.optString("id");
    String path = "/api/task-reports/" + id + "/execution-signoff";
    if (NativeConnectivity.isOffline(activity)) {
      notice(activity, "Saved offline. Connect to sign and send this report.");
      return;
    }
    // Signing must not overtake queued answers or photos for this report, so a sync is requested
    // and the flow stops until the queue drains.
    if (NativeExecutionSignoffPolicy.pending(store.readQueue(), id)) {
      NativeAutoSync.request(activity);
      notice(activity, "Your answers or photos are still sending. Wait for synchronization, then sign the report.");
      return;
    }
    // The button stays disabled until the check thread posts back, and both the success path and
    // the failure path restore its label.
    button.setEnabled(false);
    button.setText("Checking report…");
    new Thread(() -> {
      try {
        JSONObject fresh = client.getOwnedJson(path, actor, 15000);
        // A version mismatch throws here, so control goes to the catch below and its message is
        // shown instead of the dialog.
        int version = NativeExecutionSignoffPolicy.sourceVersion(report, fresh);
        activity.runOnUiThread(() -> {
          button.setEnabled(true);
          button.setText("Sign & send report");
          // If the activity closed or the actor changed, the result is dropped silently once the
          // button has been restored.
          if (!visible(activity, button, client, store, actor)) return;
          // A locked report is already finalized, so the callback runs without any signing dialog.
          if (fresh.optBoolean("locked")) {
            finalized.run();
            return;
          }
          // Both flags must be true. A non-empty server eligibilityError is shown as it stands;
          // otherwise a generic prompt is shown.
          if (!fresh.optBoolean("canSign") || !fresh.optBoolean("ready")) {
            notice(activity, fresh.optString("eligibilityError", "").isEmpty()
                ? "Complete all mandatory steps and photos, then synchronize before signing."
                : fresh.optString("eligibilityError"));
            return;
          }
          show(activity, report, client, store, button, finalized, actor, path, fresh, version);
        });
      } catch (Exception failure) {
        activity.runOnUiThread(() -> {
          button.setEnabled(true);
          button.setText("Sign & send report");
          if (visible(activity, button, client, store, actor)) {
            notice(activity, failure.getMessage() == null
                ? "Unable to check this report. Your saved work is retained."
                : failure.getMessage());
          }
        });
      }
    }, "fieldops-signoff-check").start();
  }

  /**
   * Returns true only when the activity is neither finishing nor destroyed, the button is still
   * attached, and the captured actor equals both the client's current actor and the store's
   * download actor. For example, switching accounts mid-request makes it false.
   */
  private static boolean visible(Activity activity, Button button, ApiClient client,
      NativeStore store, String actor) {
    return !activity.isFinishing() && !activity.isDestroyed() && button.isAttachedToWindow()
        && actor.equals(client.authenticatedActor()) && actor.equals(store.downloadActor());
  }

  /**
   * Builds the signing dialog. The positive button gets its real handler in the show listener,
   * which replaces AlertDialog's default dismiss-on-click, so validation errors and send failures
   * keep the dialog open.
   */
  private static void show(Activity activity, JSONObject report, ApiClient client,
      NativeStore store, Button launcher, Runnable finalized, String actor, String path,
      JSONObject fresh, int version) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(20, 12, 20, 20);
    root.addView(text(activity, "Confirm the recorded work, measurements and evidence. The office reviews and approves the report separately."));
    JSONObject signer = fresh.optJSONObject("signer");
    boolean team = fresh.optBoolean("teamAccount");
    // A missing personnel array becomes empty, so a team account then offers only the prompt entry
    // and can never pass the person check.
    JSONArray personnel = report.optJSONArray("personnel") == null
        ? new JSONArray() : report.optJSONArray("personnel");
    Spinner person = new Spinner(activity);
    if (team) {
      List<String> names = new ArrayList<>();
      // The prompt sits at position 0 and shifts every person down by one, which the selection
      // code undoes by subtracting one.
      names.add("Choose signing person");
      for (int index = 0; index < personnel.length(); index += 1) {
        names.add(personnel.optJSONObject(index).optString("displayName"));
      }
      person.setAdapter(new ArrayAdapter<>(activity,
          android.R.layout.simple_spinner_dropdown_item, names));
      root.addView(person);
    } else {
      // For personal accounts the signer's name comes from the server response, and it is blank if
      // the response has no signer.
      root.addView(text(activity, "Signing person: " + (signer == null ? "" : signer.optString("name"))));
    }
    ToolcheckSignaturePad pad = new ToolcheckSignaturePad(activity);
    root.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FieldUi.dp(activity, 180)));
    Button clear = new Button(activity);
    clear.setText("Clear signature");
    clear.setOnClickListener(event -> pad.clear());
    root.addView(clear);
    CheckBox declaration = new CheckBox(activity);
    declaration.setText("I confirm that the recorded work, measurements and evidence are complete and accurate.");
    declaration.setTextColor(Color.rgb(49, 61, 67));
    root.addView(declaration);
    TextView status = text(activity, "");
    root.addView(status);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(root);
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("Sign & send report")
        .setView(scroll)
        .setNegativeButton("Keep editing", null)
        .setPositiveButton("Sign & send", null)
        .create();
    // A one-element holder lets the click lambda keep the body across presses. Once it is set,
    // later presses skip validation and resend the same body.
    final JSONObject[] signed = new JSONObject[1];
    dialog.setOnShowListener(ignored -> {
      Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      send.setOnClickListener(event -> {
        try {
          // These checks repeat on every press, retries included. Each throw is caught at the
          // bottom and its message is shown in the status line.
          if (!visible(activity, launcher, client, store, actor)) {
            throw new IllegalStateException("The account or screen changed. Reopen the report before signing.");
          }
          if (NativeConnectivity.isOffline(activity)) {
            throw new IllegalStateException("Saved offline. Connect to sign and send this report.");
          }
          if (NativeExecutionSignoffPolicy.pending(store.readQueue(), report.optString("id"))) {
            throw new IllegalStateException("Wait for this report's answers and photos to finish sending.");
          }
          if (signed[0] == null) {
            String signature = pad.value();
            // Any exception raised by this signature check is caught below and shown in the status
            // text before a body exists.
            ToolcheckDevicePolicy.signature(signature);
            if (!declaration.isChecked()) {
              throw new IllegalArgumentException("Confirm the declaration before sending.");
            }
            JSONObject body = new JSONObject().put("signature", signature)
                .put("declarationAccepted", true).put("baseVersion", version)
                .put("_nativeIdempotencyKey", UUID.randomUUID().toString());
            if (team) {
              // The spinner's prompt gives -1 and is rejected. Example: the first person sits at
              // position 1, giving index 0 into personnel.
              int selected = person.getSelectedItemPosition() - 1;
              if (selected < 0 || selected >= personnel.length()) {
                throw new IllegalArgumentException("Choose the permitted person who is signing.");
              }
              JSONObject selectedPerson = personnel.getJSONObject(selected);
              body.put("signerPerson", new JSONObject()
                  .put("id", selectedPerson.getString("id"))
                  .put("displayName", selectedPerson.getString("displayName")));
            }
            signed[0] = body;
            // The inputs are frozen once the body is stored, so the visible signature, tick and
            // person always match what is resent. The touch listener consumes every event, which
            // stops further drawing on the pad.
            pad.setEnabled(false);
            pad.setOnTouchListener((view, motion) -> true);
            clear.setEnabled(false);
            declaration.setEnabled(false);
            person.setEnabled(false);
          }
          // While the request is in flight, the dialog cannot be sent again, cancelled or
          // dismissed with the negative button.
          send.setEnabled(false);
          dialog.setCancelable(false);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
          status.setText("Sending the signed report…");
          JSONObject body = signed[0];
          new Thread(() -> {
            try {
              JSONObject response = client.sendOwnedJson("POST", path, body, actor);
              // Any response without signed=true counts as a failure and takes the retry path.
              if (!response.optBoolean("signed")) {
                throw new IllegalStateException("The server did not confirm this execution signature.");
              }
              activity.runOnUiThread(() -> {
                dialog.dismiss();
                // The dialog closes on success either way, but finalized runs only if the screen
                // and actor are still current.
                if (visible(activity, launcher, client, store, actor)) finalized.run();
              });
            } catch (Exception failure) {
              // The controls are re-enabled and the button relabelled, and the retry posts the
              // stored body unchanged.
              activity.runOnUiThread(() -> {
                dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                send.setEnabled(true);
                send.setText("Retry same signed submission");
                status.setText(failure.getMessage() == null
                    ? "Receipt was not confirmed. Your saved report remains retained."
                    : failure.getMessage());
              });
            }
          }, "fieldops-execution-signoff").start();
        } catch (Exception failure) {
          // Only failures raised before the send thread starts land here, so the controls keep
          // their current state.
          status.setText(failure.getMessage());
        }
      });
    });
    dialog.show();
  }

  /**
   * Creates a body-text view in the shared size, colour and padding for dialog content.
   */
  private static TextView text(Activity activity, String value) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(16);
    view.setTextColor(Color.rgb(49, 61, 67));
    view.setPadding(0, 10, 0, 10);
    return view;
  }

  /**
   * Shows a single-button dialog for messages that end the flow.
   */
  private static void notice(Activity activity, String message) {
    new AlertDialog.Builder(activity)
        .setTitle("Report sign-off")
        .setMessage(message)
        .setPositiveButton("OK", null)
        .show();
  }
}
