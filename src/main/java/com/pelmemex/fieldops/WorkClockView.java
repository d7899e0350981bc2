/*
 * Android card that shows and records the actual activity clock for one assigned work package.
 * load fetches the server snapshot on a worker thread and falls back to the locally retained clock
 * when offline or on cache-eligible failures. Start, Pause and Finish go through a confirmation
 * dialog, then send posts the action or queues it locally. The busy flag keeps loads and sends
 * from overlapping. The actor captured at construction is compared with the store and API actors
 * before data is shown or used, so a changed sign-in blanks the clock.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Native server-first actual activity clock. States never imply approval. */
final class WorkClockView extends LinearLayout {
  private final Activity activity;
  private final JSONObject work;
  private final ApiClient api;
  private final NativeStore store;
  /**
   * Receives the deferred start flow and decides whether, and when, to run it.
   */
  private final Consumer<Runnable> startGate;
  private final TextView status;
  private final TextView message;
  private final Button start;
  private final Button pause;
  private final Button finish;
  /**
   * Last accepted clock snapshot. Null disables every action button and makes send do nothing.
   */
  private JSONObject snapshot;
  /**
   * Captured once at construction; an empty value or a later mismatch with the store's download
   * actor keeps the view from acting.
   */
  private final String referenceActor;
  /**
   * Set while a load or send is in flight. load and send return early while it is set, and render
   * disables the buttons.
   */
  private boolean busy;

  WorkClockView(Activity activity, JSONObject work, ApiClient api, NativeStore store,
      Consumer<Runnable> startGate) {
    super(activity);
    this.activity = activity;
    this.work = work;
    this.api = api;
    this.store = store;
    this.startGate = startGate;
    this.referenceActor = store.downloadActor();
    setOrientation(VERTICAL);
    setPadding(dp(14), dp(14), dp(14), dp(14));
    FieldUi.card(this, Color.WHITE);
    status = label("Loading actual work clock…", 16);
    addView(status);
    addView(label("Record actual work deliberately. Finish stops this activity; formal report completion and approval stay separate.", 13));
    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(HORIZONTAL);
    start = button("Start");
    pause = button("Pause");
    finish = button("Finish");
    actions.addView(start, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    actions.addView(pause, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    actions.addView(finish, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    addView(actions);
    message = label("", 13);
    addView(message);
    // Start runs behind the gate, then a fresh load, and the confirmation opens only if that load
    // yields a snapshot while the view is still attached.
    start.setOnClickListener(view -> startGate.accept(() -> load(() -> confirm("START", null, null))));
    pause.setOnClickListener(view -> choosePause());
    finish.setOnClickListener(view -> confirm("FINISH", null, null));
    Button refresh = button("Refresh clock");
    refresh.setOnClickListener(view -> load(null));
    addView(refresh);
    load(null);
  }

  private String path() { return "/api/task-reports/" + work.optString("id") + "/activity"; }
  private int dp(int value) { return FieldUi.dp(activity, value); }
  private TextView label(String text, int sp) {
    TextView label = new TextView(activity);
    label.setText(text);
    label.setTextSize(sp);
    label.setTextColor(Color.rgb(49, 61, 67));
    label.setPadding(0, dp(5), 0, dp(5));
    return label;
  }
  private Button button(String text) {
    Button button = new Button(activity);
    button.setText(text);
    button.setTextSize(13);
    FieldUi.button(button, Color.rgb(245, 248, 241), Color.rgb(38, 54, 61));
    return button;
  }

  /**
   * Reads the retained snapshot only when the download and authenticated actors still equal the
   * reference actor and the bootstrap copy of this work has the same physical binding. Before
   * reading, it syncs the four permission fields from the bootstrap into work, removing any the
   * bootstrap no longer has, so later executable checks use current values.
   */
  private JSONObject retainedClock() {
    try {
      if (!referenceActor.equals(store.downloadActor())
          || !referenceActor.equals(api.authenticatedActor())) return null;
      JSONObject bootstrap = store.readBootstrap();
      JSONObject current = ReportingPolicy.byId(
          bootstrap == null ? null : bootstrap.optJSONArray("workPackages"), work.optString("id"));
      if (current == null || !NativeActivityClockPolicy.physicalBinding(work)
          .equals(NativeActivityClockPolicy.physicalBinding(current))) return null;
      for (String field : new String[] {
          "serverVersion", "canExecute", "assignedToCurrentUser", "assignmentStatus"}) {
        if (current.has(field)) work.put(field, current.get(field));
        else work.remove(field);
      }
      return store.readActivitySnapshot(work);
    } catch (Exception inspectionFailure) {
      return null;
    }
  }

  /**
   * Shows a matching retained clock at once, then refreshes from the server unless the device is
   * offline. thenOpen runs only after a refresh or cache fallback produces a snapshot.
   */
  private void load(Runnable thenOpen) {
    if (busy) return;
    if (referenceActor.isEmpty() || !referenceActor.equals(store.downloadActor())) {
      snapshot = null;
      message.setText("The signed-in account changed. Reopen assigned work.");
      render();
      return;
    }
    JSONObject retained = retainedClock();
    if (NativeActivityClockPolicy.matches(work, retained, referenceActor)) {
      snapshot = retained;
      message.setText("Last confirmed clock; local actions remain separate until synced.");
      render();
    }
    if (NativeConnectivity.isOffline(activity)) {
      useCachedClock(thenOpen);
      return;
    }
    busy = true;
    render();
    new Thread(() -> {
      try {
        // Generation is read before the request and saved with the snapshot, so the store receives
        // the generation current when the fetch began.
        long generation = store.activityClockGeneration(work.optString("projectId"), referenceActor);
        JSONObject received = api.getOwnedJson(path(), referenceActor, 12_000);
        // A server version differing from the local work triggers a full owned bootstrap download.
        // Every field of the refreshed work entry is then copied into work. The download stops if
        // the activity is finishing or destroyed, or if the actor changes.
        if (received.optInt("serverVersion") != work.optInt("serverVersion")) {
          JSONObject refreshed = BootstrapDownload.downloadOwned(api, store, referenceActor, null,
              () -> !activity.isFinishing() && !activity.isDestroyed()
                  && referenceActor.equals(api.authenticatedActor()));
          JSONObject current = ReportingPolicy.byId(refreshed.optJSONArray("workPackages"),
              work.optString("id"));
          if (current == null) throw new IllegalStateException(
              "This work is no longer assigned. Refresh your home screen.");
          java.util.Iterator<String> fields = current.keys();
          while (fields.hasNext()) {
            String field = fields.next();
            work.put(field, current.get(field));
          }
        }
        // Thrown scope mismatches are caught by the generic handler below, which falls back to the
        // cached clock.
        if (!NativeActivityClockPolicy.matches(work, received, referenceActor)) throw
            new IllegalStateException("The current person, team, shift or location changed. Refresh assigned work.");
        store.saveWorkContext(work, referenceActor);
        store.saveReadActivitySnapshot(work.optString("id"), received, referenceActor, generation);
        activity.runOnUiThread(() -> {
          if (activity.isFinishing() || !referenceActor.equals(api.authenticatedActor())) return;
          // Re-reads from the store instead of using received, so the displayed snapshot passes
          // retainedClock's actor and binding checks.
          snapshot = retainedClock();
          busy = false;
          message.setText(snapshot == null
              ? "Assigned work changed. Connect to refresh the confirmed clock."
              : "Server-confirmed clock");
          render();
          if (thenOpen != null && snapshot != null && isAttachedToWindow()) thenOpen.run();
        });
      } catch (ApiClient.ApiException exception) {
        // Statuses that allow the cache fall back to the retained clock. Any other status clears
        // the snapshot and shows the server's message.
        if (OfflineReferencePolicy.mayUseCache(exception.status)) useCachedClock(thenOpen);
        else activity.runOnUiThread(() -> {
          if (!referenceActor.equals(api.authenticatedActor())) return;
          busy = false;
          snapshot = null;
          message.setText(exception.getMessage());
          render();
        });
      } catch (Exception failure) {
        useCachedClock(thenOpen);
      }
    }).start();
  }

  /**
   * Posts to the UI thread from either thread. A cached clock is used only if it still matches
   * this work and actor; otherwise the snapshot is cleared.
   */
  private void useCachedClock(Runnable thenOpen) {
    activity.runOnUiThread(() -> {
      if (activity.isFinishing() || activity.isDestroyed()
          || !referenceActor.equals(api.authenticatedActor())) return;
      busy = false;
      JSONObject cached = retainedClock();
      snapshot = NativeActivityClockPolicy.matches(work, cached, referenceActor) ? cached : null;
      message.setText(snapshot == null
          ? "Connect once to download this assigned work clock."
          : "Using last confirmed clock; new actions wait to sync.");
      render();
      if (thenOpen != null && snapshot != null && isAttachedToWindow()) thenOpen.run();
    });
  }

  /**
   * The projected state combines the snapshot with queued local actions, so buttons reflect
   * actions not yet synced. For example, a queued PAUSE shows the Start button as Resume.
   */
  private void render() {
    String projected = ActivityClockPolicy.projectedState(snapshot, store.readQueue(), work.optString("id"));
    boolean pending = store.hasPendingWork(work.optString("id"));
    boolean personal = snapshot != null && "PERSONAL".equals(
        ReportingPolicy.text(snapshot.optJSONObject("scope"), "clockScope"));
    status.setText((personal ? "Your own activity: " : "Actual activity: ")
        + projected.replace('_', ' ')
        + (pending ? " · local changes waiting to sync" : ""));
    // Actions are enabled only with an editable snapshot, executable work and an unchanged,
    // non-empty actor.
    boolean ready = !busy && snapshot != null && !snapshot.optBoolean("readOnly")
        && NativeActivityClockPolicy.executable(work) && !referenceActor.isEmpty()
        && referenceActor.equals(store.downloadActor());
    start.setEnabled(ready && ActivityClockPolicy.permits(projected, "START"));
    pause.setEnabled(ready && ActivityClockPolicy.permits(projected, "PAUSE"));
    finish.setEnabled(ready && ActivityClockPolicy.permits(projected, "FINISH"));
    start.setText("PAUSED".equals(projected) ? "Resume" : "Start");
  }

  private void choosePause() {
    // Positions match the dialog items below: index 0 is WAITING, which needs a reason; the other
    // two take an optional note.
    String[] values = {"WAITING", "TRANSFER", "BREAK"};
    new AlertDialog.Builder(activity).setTitle("Why pause work?")
        .setItems(new String[] {"Waiting / downtime", "Transfer", "Break"}, (dialog, index) -> {
      EditText input = new EditText(activity);
      input.setHint(index == 0 ? "Reason for waiting (required)" : "Optional note");
      FieldUi.input(input);
      AlertDialog reason = new AlertDialog.Builder(activity)
          .setTitle("Record " + values[index].toLowerCase())
          .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Review", null).create();
      // The positive button is rebound after show so a validation error keeps the dialog open;
      // validatePause returns an empty string when the input is acceptable.
      reason.setOnShowListener(shown -> reason.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
          view -> {
            String value = input.getText().toString().trim();
            String error = ActivityClockPolicy.validatePause(values[index], value);
            if (!error.isEmpty()) { input.setError(error); return; }
            reason.dismiss();
            confirm("PAUSE", values[index], value);
          }));
      reason.show();
    }).show();
  }

  /**
   * Re-checks the projected state so a stale button press cannot open the dialog for an action
   * that is no longer allowed.
   */
  private void confirm(String action, String kind, String reason) {
    if (!ActivityClockPolicy.permits(
        ActivityClockPolicy.projectedState(snapshot, store.readQueue(), work.optString("id")), action)) return;
    new AlertDialog.Builder(activity).setTitle("Record " + action.toLowerCase() + " now?")
        .setMessage(work.optString("location") + " · "
            + ReportingPolicy.text(work.optJSONObject("team"), "name")
            + "\nThis records your actual action at confirmation time. No report is submitted or approved.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Confirm actual action", (dialog, which) -> send(action, kind, reason))
        .show();
  }

  private void send(String action, String kind, String reason) {
    // Checked again at confirmation time, since a load, send or sync may have changed the state
    // while the dialog was open.
    if (busy || snapshot == null || snapshot.optBoolean("readOnly")
        || !ActivityClockPolicy.permits(ActivityClockPolicy.projectedState(snapshot, store.readQueue(), work.optString("id")), action)) return;
    JSONObject body = new JSONObject();
    try {
      body.put("action", action);
      body.put("occurredAt", Instant.now().toString());
      // Each confirmed action gets its own key; the same body, and thus the same key, is used
      // whether it is posted now or queued.
      body.put("idempotencyKey", UUID.randomUUID().toString());
      // The subject falls back from the activity name to the location, then to "Field work".
      body.put("subject", ReportingPolicy.text(work.optJSONObject("activity"), "name").isEmpty()
          ? work.optString("location", "Field work") : ReportingPolicy.text(work.optJSONObject("activity"), "name"));
      if (kind != null) body.put("pauseKind", kind);
      if (reason != null) body.put("reason", reason);
    } catch (Exception ignore) { return; }
    busy = true;
    message.setText("Recording actual action…");
    render();
    new Thread(() -> {
      try {
        // If earlier actions for this work are still pending, this one is queued behind them
        // instead of being posted directly.
        if (NativeConnectivity.isOffline(activity) || store.hasPendingWork(work.optString("id"))) {
          queue(body);
          return;
        }
        JSONObject next = api.sendOwnedJson("POST", path(), body, referenceActor);
        if (!NativeActivityClockPolicy.matches(work, next, referenceActor)) throw
            new IllegalStateException("The server activity belongs to a different person or work scope. Refresh assigned work.");
        // Saved first, then re-read through retainedClock, so only a snapshot passing the actor
        // and binding checks is shown.
        store.saveActivitySnapshot(work.optString("id"), next, referenceActor);
        activity.runOnUiThread(() -> {
          snapshot = retainedClock();
          busy = false;
          message.setText(snapshot == null
              ? "Actual action received. Refresh the assigned clock."
              : "Actual action received by server");
          render();
        });
      } catch (ApiClient.ApiException exception) {
        // Cache-eligible statuses queue the action for later. Other statuses report that it was
        // not recorded and keep nothing.
        if (OfflineReferencePolicy.mayUseCache(exception.status)) queue(body);
        else activity.runOnUiThread(() -> { busy = false; message.setText(exception.getMessage() + " — action was not recorded."); render(); });
      } catch (IllegalStateException scope) {
        // A scope or account mismatch is shown, not queued: the server may already hold the action.
        activity.runOnUiThread(() -> { busy = false; message.setText(scope.getMessage()); render(); });
      } catch (Exception failure) {
        // Any other failure, such as a network error, retains the action in the queue.
        queue(body);
      }
    }).start();
  }

  /**
   * Runs on the worker thread. Both the queued result and a failure to enqueue are reported on the
   * UI thread, and busy is cleared either way.
   */
  private void queue(JSONObject body) {
    try {
      store.enqueueOwnedJson("POST", path(), body, referenceActor); activity.runOnUiThread(() -> {
        busy = false;
        message.setText("Actual action saved locally — not yet received by server.");
        render();
      });
    } catch (Exception inner) {
      activity.runOnUiThread(() -> { busy = false; message.setText("Unable to retain action: " + inner.getMessage()); render(); });
    }
  }
}
