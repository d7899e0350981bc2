/*
 * Builds and drives the app's single home activity, which switches one scrolling page between a
 * login form, a loading or error screen, and a tabbed home screen rebuilt from a bootstrap JSON
 * object. Sign-in runs on a background thread and then calls load(), which hands off to
 * BootstrapLoader; its Screen callbacks choose whether to redraw the whole page or only update the
 * download banner. While home is visible, a main-thread handler, a sync broadcast receiver and a
 * default-network callback refresh the pending-upload, sync, offline, vessel-inbox and team-plans
 * labels. View fields are reset whenever the page is rebuilt, and background results are applied
 * only if the screen and signed-in identity they started with are still current.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every screen of the flow in one activity; child modules are opened through launchModule,
 * and this activity redraws its page when it returns to the foreground.
 */
public class SelfServiceFlowActivity extends Activity {
    /**
     * Minimum gap between automatic project reloads: 5 × 60,000 = 300,000 ms, so five minutes of
     * elapsedRealtime time.
     */
    private static final long PROJECT_REFRESH_INTERVAL_MS = 5 * 60_000L;

    /**
     * ARGB colour palette shared by the view helpers at the bottom of the class; other colours are
     * written inline where they are used once.
     */
    private static final int WHITE = 0xffffffff, BG = 0xfff7f8f6, INK = 0xff313d43;
    private static final int MUTED = 0xff566269, GREEN = 0xff5a9f05;

    /**
     * page is the vertical LinearLayout inside the current ScrollView; setPage replaces it, so
     * views built for an earlier screen are no longer attached to it.
     */
    private ApiClient api; private NativeStore store; private RememberedLoginStore rememberedLogin; private LinearLayout page;
    private BootstrapLoader bootstrapLoader;
    /**
     * destination is the selected home tab; it must match one of the tab labels in showHome
     * exactly, because each section compares it with string literals. It survives recreation
     * through onSaveInstanceState.
     */
    private JSONObject bootstrap; private String destination = "Today"; private TextView pendingStatus; private Button marineInboxButton; private Button teamPlansButton;
    private final NativeNavigationPolicy navigationPolicy = new NativeNavigationPolicy();
    /**
     * An empty project id means the matching card was not built or no project could be chosen, and
     * the inbox refresh methods then return without any network call.
     */
    private String marineProjectId = "", teamPlansProjectId = "";
    /**
     * The refreshing flags stop overlapping fetches and are only changed on the main thread.
     * homeVisible is true between onResume and onPause or launchModule. loginScreenVersion is
     * volatile because the login thread reads it to tell whether its screen is still the current
     * one.
     */
    private boolean marineRefreshing, teamPlansRefreshing, homeVisible; private ConnectivityManager plansConnectivity; private ConnectivityManager.NetworkCallback plansConnectionCallback; private TextView downloadStatus, syncStatus, offlineStatus; private String downloadMessage; private long lastProjectRefresh; private boolean suppressRememberedLogin; private volatile int loginScreenVersion;

    /**
     * Runs on each auto-sync state broadcast and rewrites whichever status labels currently exist.
     * While home is visible and the device is online, it also checks for app updates and refreshes
     * the team-plans label. Any runtime error or OutOfMemoryError is caught and turned into a
     * retry hint, because nothing can receive an exception thrown from onReceive.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { try { if (pendingStatus != null) { int pending = store.pendingCount(); pendingStatus.setText(pending == 0 ? "No pending uploads on this device" : pending + " records waiting to sync"); } if (syncStatus != null) syncStatus.setText(NativeAutoSync.visibleSyncMessage(store.syncMessage())); updateOfflineStatus(); if (homeVisible && !NativeConnectivity.isOffline(c)) { NativeUpdate.checkAutomatically(SelfServiceFlowActivity.this); refreshTeamPlansInbox(); } } catch (RuntimeException | OutOfMemoryError ignored) { try { if (syncStatus != null) syncStatus.setText("Android could not refresh the sync status. Saved work is retained; open Sync to retry."); } catch (RuntimeException | OutOfMemoryError secondary) { /* Broadcasts have no caller to receive this. */ } } } };
    /**
     * Main-looper handler shared by the periodic marine tick and the debounced connectivity
     * refresh, so every callback it posts runs on the UI thread and may touch views directly.
     */
    private final android.os.Handler marineHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Once-a-minute home refresh. It re-posts itself only while homeVisible is true, so the loop
     * ends by itself after onPause or launchModule even if a removeCallbacks call was missed. The
     * project reload inside it is still limited to one every five minutes by
     * refreshProjectInBackground.
     */
    private final Runnable marineTick = new Runnable() { @Override public void run() { if (homeVisible) { updateOfflineStatus(); refreshProjectInBackground(); refreshMarineInbox(); refreshTeamPlansInbox(); marineHandler.postDelayed(this, 60_000L); } } };
    /**
     * Target of the network callback's 750 ms debounce; it re-checks visibility and connectivity
     * when it finally runs, because either may have changed during the delay.
     */
    private final Runnable plansConnectionRefresh = () -> { if (homeVisible && !NativeConnectivity.isOffline(this)) refreshTeamPlansInbox(); };
    /**
     * Creates the API client, the remembered-login store and the local store before anything else,
     * because the receiver, the loader and the first screen all use them.
     */
    @Override protected void onCreate(Bundle state) { super.onCreate(state); FieldUi.systemBars(this);
        api = new ApiClient(this); rememberedLogin = new RememberedLoginStore(this); store = new NativeStore(this);
        // On Android 13 and later, a dynamically registered receiver must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) registerReceiver(syncReceiver, new IntentFilter(NativeAutoSync.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(syncReceiver, new IntentFilter(NativeAutoSync.ACTION_STATE_CHANGED));
        // Each onAvailable or internet-capable capability change cancels any pending refresh and
        // posts a new one 750 ms later, so a burst of callbacks leads to one team-plans fetch. The
        // SecurityException catch lets the screen work without this callback if network-state
        // access is denied.
        try { plansConnectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); if (plansConnectivity != null) { plansConnectionCallback = new ConnectivityManager.NetworkCallback() { private void refresh() { marineHandler.removeCallbacks(plansConnectionRefresh); marineHandler.postDelayed(plansConnectionRefresh, 750L); } @Override public void onAvailable(Network network) { refresh(); } @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) refresh(); } }; plansConnectivity.registerDefaultNetworkCallback(plansConnectionCallback); } } catch (SecurityException notPermitted) { plansConnectionCallback = null; }

        // The loader reports through these callbacks. progress only updates the download banner.
        // ready redraws home only if no home page is attached, so an open home keeps its tab and
        // scroll position. signIn clears the bootstrap and returns to the login form.
        // ownsCurrentView tells the loader whether the visible page is an active home page.
        bootstrapLoader = new BootstrapLoader(this, api, store, new BootstrapLoader.Screen() { @Override public void loading() { showLoading("Downloading project data…"); } @Override public void preparing(String message) { showError(message, true); } @Override public void progress(JSONObject data, String message) { updateProjectData(data, message); } @Override public boolean ownsCurrentView() { return homeVisible && hasHomePage(); } @Override public void ready(JSONObject data, String message) { if (hasHomePage()) updateProjectData(data, message); else { bootstrap = data; showHome(message); } if (homeVisible) NativeUpdate.checkAutomatically(SelfServiceFlowActivity.this); } @Override public void error(String message) { showError(message); } @Override public void signIn() { bootstrap = null; showLogin(); } });
        // Restores the selected tab after recreation; "Today" is the fallback when no state or key
        // exists.
        if (state != null) destination = state.getString("destination", "Today");
        // A stored session skips the login form and starts the bootstrap download at once.
        if (api.hasSession()) load();
        else showLogin();
    }

    /**
     * Project refresh and auto-sync run only once a session exists and a bootstrap has been
     * loaded. The marine tick starts again while home shows the vessels card.
     */
    @Override protected void onResume() { super.onResume(); homeVisible = true; navigationPolicy.resume(); if (bootstrapLoader != null) bootstrapLoader.resume(); if (api != null && api.hasSession() && bootstrap != null) { NativeAutoSync.request(this); refreshProjectInBackground(); } refreshTeamPlansInbox(); marineHandler.removeCallbacks(marineTick); if (marineInboxButton != null) marineHandler.postDelayed(marineTick, 60_000L); }
    /**
     * Stops every handler-driven refresh while the activity is in the background; the sync
     * receiver stays registered until onDestroy, but its refresh branch checks homeVisible.
     */
    @Override protected void onPause() { homeVisible = false; navigationPolicy.pause(); if (bootstrapLoader != null) bootstrapLoader.pause(); marineHandler.removeCallbacks(marineTick); marineHandler.removeCallbacks(plansConnectionRefresh); super.onPause(); }
    /**
     * Only the tab is saved; the rest of the page is rebuilt from the bootstrap data.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("destination", destination); super.onSaveInstanceState(state); }

    /**
     * The timestamp is recorded before loading starts, so background refreshes are throttled from
     * the start of a load, whether or not it succeeds.
     */
    private void load() { lastProjectRefresh = SystemClock.elapsedRealtime(); bootstrapLoader.load(); }
    /**
     * Example: a load at 1,000,000 ms of elapsed time followed by a tick at 1,240,000 ms gives
     * 240,000, which is under 300,000, so nothing happens; a tick at 1,300,000 ms reloads.
     */
    private void refreshProjectInBackground() { if (SystemClock.elapsedRealtime() - lastProjectRefresh >= PROJECT_REFRESH_INTERVAL_MS) load(); }
    /**
     * True only while the download banner of a home page is attached to the current page. setPage
     * nulls downloadStatus, so login, loading and error screens always return false.
     */
    private boolean hasHomePage() { return downloadStatus != null && downloadStatus.isAttachedToWindow() && downloadStatus.getParent() == page; }
    /**
     * A null data object keeps the previous bootstrap but still replaces the message. A null
     * message hides the banner instead of showing empty text. When no home page is attached, the
     * message is kept in downloadMessage so the next showHome can display it.
     */
    private void updateProjectData(JSONObject data, String message) { if (data != null) bootstrap = data; downloadMessage = message; if (!hasHomePage()) return; downloadStatus.setText(message == null ? "" : message); downloadStatus.setVisibility(message == null ? View.GONE : View.VISIBLE); updateOfflineStatus(); }
    /**
     * Skipped when home is hidden or the label belongs to a page that is no longer on screen.
     */
    private void updateOfflineStatus() { if (homeVisible && offlineStatus != null && offlineStatus.isAttachedToWindow()) offlineStatus.setText(OfflinePreparation.status(this)); }

    /**
     * Marks home as hidden and cancels both scheduled refreshes before starting the child
     * activity, so no inbox fetch runs for a page the user has left; onResume starts them again on
     * return.
     */
    private void launchModule(Intent intent) { navigationPolicy.leavePage(); homeVisible = false; marineHandler.removeCallbacks(marineTick); marineHandler.removeCallbacks(plansConnectionRefresh); startActivity(intent); }

    /**
     * Falls back to the last bootstrap saved in the store; runOnUiThread lets it be called from a
     * worker thread. If a home page is already attached only its banner changes, otherwise home is
     * drawn; with no saved copy the given message is shown as an error.
     */
    private void useOffline(String message) { JSONObject offline = store.readBootstrap(); if (offline != null) { bootstrap = offline; runOnUiThread(() -> { if (hasHomePage()) updateProjectData(offline, "Offline — downloaded work remains available. Sync resumes when connected."); else showHome("Offline — downloaded work remains available. Sync resumes when connected."); }); } else runOnUiThread(() -> showError(message)); }

    /**
     * Incrementing loginScreenVersion makes any sign-in thread started from an earlier form
     * discard its result. Cancelling the loader and clearing the card buttons and project ids
     * stops background refreshes from writing to a home page that no longer exists.
     */
    private void showLogin() { final int screenVersion = ++loginScreenVersion; if (bootstrapLoader != null) bootstrapLoader.cancel(); downloadStatus = null; downloadMessage = null; marineInboxButton = null; marineProjectId = ""; marineHandler.removeCallbacks(marineTick); teamPlansButton = null; teamPlansProjectId = ""; setPage(); page.addView(BrandAsset.logo(this, dp(160))); page.addView(text("FIELDOPS", 12, true, GREEN)); TextView promise = text("Choose where you are. Choose the work. Do it once.", 23, false, INK); promise.setPadding(0, dp(20), 0, dp(28)); page.addView(promise);
        // Save is disabled on both fields, so Android does not put the typed login and password
        // into the saved instance state when the activity is recreated.
        final EditText username = input("Team or role username", false), password = input("Password", true); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); username.setInputType(InputType.TYPE_CLASS_TEXT); username.setSingleLine(true); username.setId(0x00cc0101); password.setId(0x00cc0102); username.setSaveEnabled(false); password.setSaveEnabled(false);
        username.setAutofillHints(View.AUTOFILL_HINT_USERNAME); password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        // suppressRememberedLogin is set after secure storage failed to confirm a removal; the
        // form then starts empty instead of prefilling a login that should be gone.
        final RememberedLoginStore.Login savedLogin = suppressRememberedLogin ? null : rememberedLogin.read();
        if (savedLogin != null) { username.setText(savedLogin.username); password.setText(savedLogin.password); }
        page.addView(username); page.addView(space(10)); page.addView(password);
        // Toggles the password between masked and plain text. The cursor is read first and
        // restored afterwards, clamped to 0 and the current length, because changing the
        // transformation method can move the selection.
        Button showPassword = small("Show password"); showPassword.setOnClickListener(v -> { int cursor = password.getSelectionStart(); boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod; password.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); showPassword.setText(hidden ? "Hide password" : "Show password"); password.setSelection(Math.max(0, Math.min(cursor, password.length()))); }); page.addView(showPassword);
        // Starts checked only when the saved login includes a password, so a remembered username
        // on its own leaves the box unchecked.
        final android.widget.CheckBox remember = new android.widget.CheckBox(this); remember.setText("Remember this login on this device"); remember.setTextColor(INK); remember.setMinHeight(dp(48)); remember.setButtonTintList(android.content.res.ColorStateList.valueOf(GREEN)); remember.setChecked(savedLogin != null && savedLogin.hasPassword()); page.addView(remember); page.addView(text("Optional and encrypted on this device. Sign out removes the saved password. Switch account forgets the saved login.", 13, false, MUTED));
        // Unchecking deletes the remembered login immediately. If storage cannot confirm the
        // deletion, the box is checked again so it does not claim the login was forgotten.
        remember.setOnCheckedChangeListener((button, checked) -> { if (!checked && !forgetRememberedLogin()) remember.setChecked(true); });
        final Button forget = secondary("Forget saved login / switch account"); page.addView(forget);
        // Clears the fields only after the stored login was removed. Cancelling the autofill
        // session stops Android from offering to save the credentials that were just cleared.
        forget.setOnClickListener(v -> { if (!forgetRememberedLogin()) return; remember.setChecked(false); username.setText(""); password.setText(""); android.view.autofill.AutofillManager manager = getSystemService(android.view.autofill.AutofillManager.class); if (manager != null) manager.cancel(); username.requestFocus(); });
        // Typing a username different from the prefilled one clears the password and forgets the
        // stored login, so a saved password is never submitted for another account. While
        // suppression is active, the forget call is skipped so the failure dialog is not repeated
        // on every keystroke.
        username.addTextChangedListener(new TextWatcher() { @Override public void onTextChanged(CharSequence value, int start, int before, int count) { if (savedLogin != null && !savedLogin.username.equals(value.toString())) { password.setText(""); if (!suppressRememberedLogin) forgetRememberedLogin(); } } @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void afterTextChanged(Editable value) {} });
        // Empty input is rejected before any network call, and the controls are disabled while the
        // request runs. The login call gets a predicate that stays true only while this form is
        // still current and the activity alive. On success, the result is dropped if the form was
        // replaced or the response user id differs from the client's authenticated actor. The
        // login is then remembered or cleared, autofill is committed, and load() starts the
        // download. A failure shows the exception message and enables the controls again.
        final TextView error = text("", 14, false, 0xffa02d23); error.setPadding(0, dp(12), 0, dp(8)); page.addView(error); Button continueButton = primary("Enter FieldOps"); page.addView(continueButton); continueButton.setOnClickListener(v -> { String identity = username.getText().toString().trim(), secret = password.getText().toString(); if (identity.isEmpty() || secret.isEmpty()) { error.setText("Enter the login and password."); return; } continueButton.setEnabled(false); final boolean wantsRemember = remember.isChecked(); username.setEnabled(false); password.setEnabled(false); remember.setEnabled(false); forget.setEnabled(false); error.setText("Signing in…"); new Thread(() -> { try { JSONObject response = api.login(identity, secret, () -> screenVersion == loginScreenVersion && !isFinishing() && !isDestroyed()); String actor = response.getJSONObject("user").getString("id"); runOnUiThread(() -> { if (screenVersion != loginScreenVersion || isFinishing() || isDestroyed() || !actor.equals(api.authenticatedActor())) return; try { rememberedLogin.successful(wantsRemember, identity, secret, actor); } catch (Exception ignored) { suppressRememberedLogin = !wantsRemember; showDialog("Login memory unavailable", wantsRemember ? "You are signed in. This login could not be saved securely on this device." : "You are signed in. Secure storage could not confirm removal of the previous remembered login. Please retry Forget saved login."); } android.view.autofill.AutofillManager manager = getSystemService(android.view.autofill.AutofillManager.class); if (manager != null) manager.commit(); load(); }); } catch (Exception x) { runOnUiThread(() -> { if (screenVersion != loginScreenVersion || isFinishing() || isDestroyed()) return; continueButton.setEnabled(true); username.setEnabled(true); password.setEnabled(true); remember.setEnabled(true); forget.setEnabled(true); error.setText(x.getMessage() == null ? "Unable to sign in." : x.getMessage()); }); } }).start(); }); }

    /**
     * true forgets the remembered login completely; false calls the store's signOut for the
     * current actor. If that throws, a full forget is tried as a fallback. The session and
     * bootstrap are cleared in both cases, and suppression stays on only when removal could not be
     * confirmed.
     */
    private void signOut(boolean forgetRememberedLogin) { boolean forgotten = true; try { if (forgetRememberedLogin) rememberedLogin.forget(); else rememberedLogin.signOut(api.authenticatedActor()); } catch (Exception x) { try { rememberedLogin.forget(); forgotten = true; } catch (Exception secondary) { forgotten = false; } } suppressRememberedLogin = !forgotten; api.clearSession(); bootstrap = null; showLogin(); if (!forgotten) showDialog("Saved login could not be forgotten", "The current session was signed out. Secure device storage could not confirm removal of the saved login; please retry Forget saved login. The stored secret has not been displayed."); }
    /**
     * Returns whether removal was confirmed, and its callers use that value to undo UI changes. On
     * failure it turns suppression on so the next login form does not prefill.
     */
    private boolean forgetRememberedLogin() { try { rememberedLogin.forget(); suppressRememberedLogin = false; return true; } catch (Exception x) { suppressRememberedLogin = true; showDialog("Saved login could not be forgotten", "Secure device storage could not confirm removal. Please retry Forget saved login. No secret is included in this message."); return false; } }
    private void showDialog(String title, String message) { new android.app.AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show(); }

    /**
     * A missing capabilities object or missing key counts as allowed; only an explicit false hides
     * execute or marine features. smartProjectId comes from the first visible work package,
     * otherwise from the first project's id, otherwise it is empty. Example: no work packages and
     * projects [{"id":"P1"}] give "P1". The card buttons and the marine tick are reset before
     * rebuilding, because the previous page's views are thrown away.
     */
    private void showHome(String message) { setPage(); if (message != null) downloadMessage = message; final JSONObject user = bootstrap.optJSONObject("user"), capabilities = bootstrap.optJSONObject("capabilities"); final JSONArray visibleWork = NativeWorkListPolicy.selected(nonNullObjects(bootstrap.optJSONArray("workPackages")), false); final boolean canExecute = capabilities == null || !capabilities.has("execute") || capabilities.optBoolean("execute"); final boolean canMarine = capabilities == null || !capabilities.has("marine") || capabilities.optBoolean("marine"); final JSONArray projects = bootstrap.optJSONArray("projects"); final String smartProjectId = visibleWork.length() > 0 && visibleWork.optJSONObject(0) != null ? visibleWork.optJSONObject(0).optString("projectId", "") : projects != null && projects.length() > 0 && projects.optJSONObject(0) != null ? projects.optJSONObject(0).optString("id", "") : ""; marineInboxButton = null; marineProjectId = ""; marineHandler.removeCallbacks(marineTick); teamPlansButton = null; teamPlansProjectId = ""; LinearLayout top = row(); LinearLayout brandColumn = column(); brandColumn.addView(BrandAsset.logo(this, dp(105))); brandColumn.addView(text(user == null ? "FieldOps" : user.optString("name", "FieldOps"), 13, false, MUTED)); top.addView(brandColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Button out = small("Sign out"); out.setOnClickListener(v -> signOut(false)); top.addView(out); page.addView(top); Button otherLogin = secondary("Switch account / forget saved login"); otherLogin.setOnClickListener(v -> signOut(true)); page.addView(otherLogin);

        // Each tab button redraws home with showHome(null), which keeps the current download
        // message. The selected tab is drawn with inverted colours.
        LinearLayout nav = row(); String[] tabs = {"Today", "Work", "DPR", "Actions", "Reports"}; for (final String item : tabs) { Button b = small(item); b.setTextSize(11); b.setPadding(dp(3), dp(10), dp(3), dp(10)); b.setContentDescription("Open " + item); FieldUi.button(b, item.equals(destination) ? GREEN : WHITE, item.equals(destination) ? WHITE : INK); b.setOnClickListener(v -> { destination = item; showHome(null); }); nav.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); } page.addView(nav, fullButton());
        // The pending badge turns amber when uploads are queued. The foreign-queue notice shows
        // when the store reports records saved under another account.
        if ("Today".equals(destination) || "DPR".equals(destination) || "Work".equals(destination)) NativeResumeCards.append(this, page, store, bootstrap); page.addView(text(destination, 28, true, INK)); int pending = store.pendingCount(); pendingStatus = FieldUi.badge(this, pending == 0 ? "No pending uploads on this device" : pending + " records waiting to sync", pending == 0 ? GREEN : 0xff875900, 0xfff5f8f1); page.addView(pendingStatus); syncStatus = text(NativeAutoSync.visibleSyncMessage(store.syncMessage()), 12, false, MUTED); page.addView(syncStatus); offlineStatus = text(OfflinePreparation.status(this), 14, true, INK); page.addView(offlineStatus); if (store.hasForeignQueue()) page.addView(text("Unsent records from another account are retained on this device. Their original login is required to sync them.", 14, true, 0xff875900));

        // A stored shift is shown only while ReportingPolicy says it is in its current window at
        // this instant; outside it, a prompt replaces it. If the bootstrap carries
        // downloadProgress and no message is set, one is built from it; for example, downloaded 3
        // and total 10 give "Downloaded 3 of 10 assigned work packages…".
        if ("Today".equals(destination)) { JSONObject selection = store.lastWorkContext(); LinearLayout selectedShift = card(); selectedShift.addView(text("Your selected shift", 21, true, INK)); if (selection != null && ReportingPolicy.currentWindow(selection, java.time.Instant.now())) { selectedShift.addView(text(selection.optString("teamLabel") + " · " + selection.optString("shiftLabel") + "\n" + selection.optString("location"), 15, true, INK)); if (!ReportingPolicy.text(selection, "vesselLabel").isEmpty()) selectedShift.addView(text(selection.optString("vesselLabel"), 14, false, MUTED)); selectedShift.addView(text("Selected from your assigned work. Confirm the KIT scope before starting actual work.", 13, false, MUTED)); } else selectedShift.addView(text("Open your current assigned work to confirm team, shift and location. Previous shift details are not reused as current facts.", 14, false, MUTED)); page.addView(selectedShift); } JSONObject progress = bootstrap.optJSONObject("downloadProgress"); if (progress != null && downloadMessage == null) downloadMessage = "Downloaded " + progress.optInt("downloaded") + " of " + progress.optInt("total") + " assigned work packages. Remaining work downloads automatically when connected."; downloadStatus = text(downloadMessage == null ? "" : downloadMessage, 13, true, INK); downloadStatus.setBackgroundColor(0xfffff6d7); downloadStatus.setPadding(dp(14), dp(12), dp(14), dp(12)); LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); downloadParams.setMargins(0, dp(18), 0, 0); page.addView(downloadStatus, downloadParams); downloadStatus.setVisibility(downloadMessage == null ? View.GONE : View.VISIBLE);
        // Reloads at once, ignoring the five-minute background throttle.
        Button refresh = secondary("Refresh project data"); refresh.setOnClickListener(v -> load()); page.addView(refresh, fullButton());
        // The update card appears only when the release's latestVersionCode is greater than the
        // fixed number it is compared with. A missing field defaults to that same number, so no
        // card is shown.
        JSONObject release = bootstrap.optJSONObject("appRelease"); if (release != null && release.optInt("latestVersionCode", 1792155117) > 1792155117) { String version = release.optString("latestVersionName", "new version"); LinearLayout updateCard = heroCard(); updateCard.addView(text("Update available", 21, true, INK)); updateCard.addView(text("Brightwater FieldOps " + version + " is ready. Your current version is 0.9.30-pilot.", 14, false, MUTED)); Button install = primary("Update FieldOps"); install.setOnClickListener(v -> NativeUpdate.checkAndOffer(this)); updateCard.addView(install, fullButton()); page.addView(updateCard); }

        // Both buttons open the same template library module.
        if (canExecute && ("Today".equals(destination) || "Work".equals(destination))) { page.addView(sectionLabel("WORK & READINESS")); LinearLayout primaryAction = heroCard(); primaryAction.addView(text("Start work", 24, true, INK)); primaryAction.addView(text("Choose the work package, your team, the tower or OSS and the cable link or links.", 14, false, MUTED)); Button procedures = primary("Open work packages"); procedures.setOnClickListener(v -> launchModule(new Intent(this, TemplateLibraryActivity.class))); primaryAction.addView(procedures, fullButton()); Button references = secondary("Procedures & references"); references.setOnClickListener(v -> launchModule(new Intent(this, TemplateLibraryActivity.class))); primaryAction.addView(references, fullButton()); page.addView(primaryAction);
            // The weekly inventory opens in FULL inspection mode for smartProjectId, and the
            // button is disabled when no project id could be chosen.
            LinearLayout checks = card(); checks.addView(text("Weekly toolkit inventory", 21, true, INK)); checks.addView(text("Check the complete published kit once every seven days, including on weather days. A short check is offered when starting applicable work. Walkdowns do not require a start tool check.", 14, false, MUTED)); Button weeklyInventory = primary("Open weekly inventory"); final String inventoryProjectId = smartProjectId; weeklyInventory.setOnClickListener(v -> launchModule(new Intent(this, ToolCheckActivity.class).putExtra("projectId", inventoryProjectId).putExtra("inspectionMode", "FULL"))); weeklyInventory.setEnabled(!smartProjectId.isEmpty()); checks.addView(weeklyInventory, fullButton()); page.addView(checks); }
        // The count uses the filtered list, so null entries and anything NativeWorkListPolicy
        // drops are not counted; a count of 1 gives the singular "package".
        if (visibleWork.length() > 0 && ("Today".equals(destination) || "Work".equals(destination))) { LinearLayout active = card(); int count = visibleWork.length(); active.addView(text("Active work", 21, true, INK)); active.addView(text(count + " active work package" + (count == 1 ? "" : "s") + " available to this login.", 14, false, MUTED)); Button work = secondary("Continue active work"); work.setOnClickListener(v -> launchModule(new Intent(this, MainActivity.class))); active.addView(work, fullButton()); page.addView(active); }

        // marineInboxButton and teamPlansButton are set only here, so the inbox refreshes run only
        // on the Today and Actions tabs. The click handlers read the project id fields when
        // clicked rather than when the card is built. The PDF button chooses its project id from
        // current data in the same order as smartProjectId. The tick is cancelled and posted again
        // so that only one minute loop is pending.
        if ("Today".equals(destination) || "Actions".equals(destination)) { page.addView(sectionLabel("PLAN & MOVEMENTS")); if (canMarine) { LinearLayout vessels = card(); vessels.addView(text("Vessels & plan updates", 21, true, INK)); vessels.addView(text("View recorded vessel positions, current plans and actual DPR movements. Read and acknowledge plan revisions in the app.", 14, false, MUTED)); marineInboxButton = secondary("Open vessel overview & inbox"); marineProjectId = smartProjectId; marineInboxButton.setOnClickListener(v -> launchModule(new Intent(this, MarineActivity.class).putExtra("projectId", marineProjectId))); vessels.addView(marineInboxButton, fullButton()); vessels.addView(text("The inbox refreshes while the app is open.", 13, false, MUTED)); page.addView(vessels); marineHandler.removeCallbacks(marineTick); refreshMarineInbox(); if (homeVisible) marineHandler.postDelayed(marineTick, 60_000L); } LinearLayout team = card(); team.addView(text("Your team plans", 21, true, INK)); team.addView(text("See the day's tower, cable links, work, planned times and named team members. Confirm a plan receipt explicitly when connected.", 14, false, MUTED)); teamPlansProjectId = smartProjectId; teamPlansButton = primary("Open today's team plans"); teamPlansButton.setOnClickListener(v -> launchModule(new Intent(this, NativeTeamPlansActivity.class).putExtra("projectId", teamPlansProjectId))); team.addView(teamPlansButton, fullButton()); Button location = secondary("Report team arrival / departure"); location.setOnClickListener(v -> launchModule(new Intent(this, TeamLocationActivity.class))); team.addView(location, fullButton()); Button plansPdf = secondary("Daily plan & team list PDFs"); plansPdf.setOnClickListener(v -> { Intent planPdf = new Intent(this, DailyPlanActivity.class); String pdfProject = visibleWork.length() > 0 && visibleWork.optJSONObject(0) != null ? visibleWork.optJSONObject(0).optString("projectId", "") : ""; if (pdfProject.isEmpty()) { JSONArray list = bootstrap.optJSONArray("projects"); if (list != null && list.length() > 0 && list.optJSONObject(0) != null) pdfProject = list.optJSONObject(0).optString("id", ""); } planPdf.putExtra("projectId", pdfProject); launchModule(planPdf); }); team.addView(plansPdf, fullButton()); page.addView(team); refreshTeamPlansInbox(); marineHandler.removeCallbacks(marineTick); if (homeVisible) marineHandler.postDelayed(marineTick, 60_000L); }

        // With no capabilities object, or all three DPR flags false, a notice replaces the card.
        // The label is "Open Vessel DPR" only when vesselDpr is the single flag set. All three
        // flags are passed to the DPR screen.
        if ("Today".equals(destination) || "DPR".equals(destination)) { page.addView(sectionLabel("DAILY REPORTING")); if (capabilities == null || (!capabilities.optBoolean("teamDpr") && !capabilities.optBoolean("vesselDpr") && !capabilities.optBoolean("personalDpr"))) page.addView(text("This login has no DPR reporting permission.", 14, false, MUTED)); else { LinearLayout reporting = card(); reporting.addView(text("DPR", 21, true, INK)); reporting.addView(text("Resume a local draft, confirm actual times and review your handover before sending. AI wording stays a draft until you accept it.", 14, false, MUTED)); Button open = primary(capabilities.optBoolean("vesselDpr") && !capabilities.optBoolean("teamDpr") && !capabilities.optBoolean("personalDpr") ? "Open Vessel DPR" : "Open DPR"); final String projectId = smartProjectId; open.setOnClickListener(v -> { Intent i = new Intent(this, DprActivity.class); i.putExtra("teamDpr", capabilities.optBoolean("teamDpr")); i.putExtra("vesselDpr", capabilities.optBoolean("vesselDpr")); i.putExtra("personalDpr", capabilities.optBoolean("personalDpr")); i.putExtra("projectId", projectId); launchModule(i); }); reporting.addView(open, fullButton()); page.addView(reporting); } }

        // FIRF and SOC share one row with equal weights, and an 8 dp left margin separates them.
        if ("Actions".equals(destination)) { LinearLayout observations = card(); observations.addView(text("FIRF / Safety", 21, true, INK)); observations.addView(text("Raise a field issue or safety observation directly from the tower or vessel.", 14, false, MUTED)); LinearLayout safetyActions = row(); Button firf = secondary("FIRF"); firf.setOnClickListener(v -> launchModule(new Intent(this, FirfActivity.class))); safetyActions.addView(firf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Button soc = secondary("SOC"); soc.setOnClickListener(v -> launchModule(new Intent(this, SocActivity.class))); LinearLayout.LayoutParams socParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); socParams.setMargins(dp(8), 0, 0, 0); safetyActions.addView(soc, socParams); observations.addView(safetyActions, fullButton()); page.addView(observations); }
        // The project id is worked out when the button is clicked, falling back from the first
        // visible work package to the first project, and may be empty.
        if ("Today".equals(destination) || "Actions".equals(destination)) { page.addView(sectionLabel("SUPPORT")); LinearLayout ai = heroCard(); ai.addView(text("Brightwater AI", 21, true, INK)); ai.addView(text("Ask what to do next, where flow is at risk, what is missing to finish, or what the authorised project data says.", 14, false, MUTED)); Button ask = primary("✦ Ask Brightwater AI"); ask.setOnClickListener(v -> { Intent i = new Intent(this, ClearCurrentAiActivity.class); String projectId = visibleWork.length() > 0 && visibleWork.optJSONObject(0) != null ? visibleWork.optJSONObject(0).optString("projectId", "") : ""; if (projectId.isEmpty()) { JSONArray list = bootstrap.optJSONArray("projects"); if (list != null && list.length() > 0 && list.optJSONObject(0) != null) projectId = list.optJSONObject(0).optString("id", ""); } i.putExtra("projectId", projectId); launchModule(i); }); ai.addView(ask, fullButton()); page.addView(ai); }
        // The Reports and DPR tabs both show this card, using the smartProjectId captured when the
        // page was built.
        if ("Reports".equals(destination) || "DPR".equals(destination)) { LinearLayout reporting = card(); reporting.addView(text("Drafts & recorded reports", 21, true, INK)); reporting.addView(text("Local drafts and waiting uploads are separate from server receipts and controlled approval.", 14, false, MUTED)); Button reports = primary("Open reports & local drafts"); final String projectId = smartProjectId; reports.setOnClickListener(v -> launchModule(new Intent(this, ReportingRecordsActivity.class).putExtra("projectId", projectId))); reporting.addView(reports, fullButton()); page.addView(reporting); }
        // Shown on the Reports and Work tabs.
        if ("Reports".equals(destination) || "Work".equals(destination)) { LinearLayout tools = card(); tools.addView(text("Tools & materials", 21, true, INK)); tools.addView(text("Storekeeper, equipment, calibration and materials used by the team.", 14, false, MUTED)); Button assets = secondary("Open tools & materials"); assets.setOnClickListener(v -> launchModule(new Intent(this, AssetsActivity.class))); tools.addView(assets, fullButton()); page.addView(tools); }
        // The sync card is added on every tab. A background thread asks the server for the latest
        // release. The button changes only if the app id matches this package and the version code
        // is above the fixed threshold, and any error leaves the default check button unchanged.
        LinearLayout pendingSync = card(); int outbox = store.pendingCount(); pendingSync.addView(text(outbox == 0 ? "No pending uploads" : outbox + " waiting to sync", 20, true, outbox == 0 ? GREEN : 0xffa55c00)); pendingSync.addView(text("Photos, measurements and completed steps remain on the device until sync succeeds.", 14, false, MUTED)); Button openSync = secondary("Open sync"); openSync.setOnClickListener(v -> launchModule(new Intent(this, MainActivity.class))); pendingSync.addView(openSync, fullButton()); Button checkUpdate = secondary("Check app updates · 0.9.30-pilot"); checkUpdate.setOnClickListener(v -> NativeUpdate.checkAndOffer(this)); pendingSync.addView(checkUpdate, fullButton()); pendingSync.addView(text("New signed releases appear here. Android asks you before installation.", 13, false, MUTED)); page.addView(pendingSync); new Thread(() -> { try { JSONObject latest = NativeUpdate.inspect(api); if (!getPackageName().equals(latest.optString("appId")) || latest.optInt("versionCode") <= 1792155117) return; runOnUiThread(() -> { if (!isFinishing()) { checkUpdate.setText("Update available · " + latest.optString("versionName")); checkUpdate.setOnClickListener(v -> NativeUpdate.offer(this, latest)); } }); } catch (Exception ignored) {} }).start(); }

    /**
     * Returns early when a fetch is already running, the card is absent, no project is chosen or
     * there is no session. The result is dropped if the response is for another project, the
     * button was replaced, or the stored authenticated actor changed during the request. A failed
     * request asks the user to connect. The flag is cleared on the UI thread in finally, so early
     * returns also clear it.
     */
    private void refreshMarineInbox() { if (marineRefreshing || marineInboxButton == null || marineProjectId.isEmpty() || !api.hasSession()) return; marineRefreshing = true; final Button button = marineInboxButton; final String projectId = marineProjectId; final String actor = new SecurePrefs(this, "clearcurrent_native").getString("authenticated_actor", ""); new Thread(() -> { try { JSONObject response = api.getJson("/api/marine?projectId=" + Uri.encode(projectId)); JSONObject project = response.optJSONObject("project"); if (project == null || !projectId.equals(project.optString("id", ""))) return; int unread = MarinePolicy.unacknowledged(response); runOnUiThread(() -> { if (isFinishing() || button != marineInboxButton || !api.hasSession()) return; String current = new SecurePrefs(this, "clearcurrent_native").getString("authenticated_actor", ""); if (!actor.equals(current)) return; button.setText(unread == 0 ? "Vessel overview · inbox up to date" : "Vessel overview · " + unread + " unread plan revision" + (unread == 1 ? "" : "s")); }); } catch (Exception unavailable) { runOnUiThread(() -> { if (!isFinishing() && button == marineInboxButton) button.setText("Open vessels · connect to refresh inbox"); }); } finally { runOnUiThread(() -> marineRefreshing = false); } }).start(); }
    /**
     * Requires a bootstrap owned by the current actor for this project. The cached plan for the
     * computed day is read first; when online, a validated server response replaces it and is
     * saved only if the actor has not changed. An IllegalStateException, or an API error whose
     * status forbids cache use, drops the cached copy too. Example: a cached result with two plans
     * awaiting receipt shows "Team plans · 2 awaiting receipt · offline copy".
     */
    private void refreshTeamPlansInbox() { if (teamPlansRefreshing || teamPlansButton == null || teamPlansProjectId.isEmpty() || bootstrap == null || !api.hasSession()) return; final Button button = teamPlansButton; final String projectId = teamPlansProjectId; final String actor = api.authenticatedActor(); final JSONObject snapshot = bootstrap; if (!NativeTeamPlansPolicy.ownsBootstrap(snapshot, actor, projectId)) return; final String date = NativeTeamPlansPolicy.day(snapshot, projectId, java.time.Instant.now()); teamPlansRefreshing = true; new Thread(() -> { boolean[] fromCache = {true}; JSONObject plans = null; try { plans = store.readTeamPlans(projectId, date, actor); if (!NativeConnectivity.isOffline(this)) { JSONObject response = api.getOwnedJson("/api/planning/team-updates?projectId=" + Uri.encode(projectId) + "&date=" + Uri.encode(date), actor, 20_000); NativeTeamPlansPolicy.validate(response, snapshot, actor, projectId, date); if (actor.equals(api.authenticatedActor())) { store.saveTeamPlans(response, actor, projectId, date); plans = response; fromCache[0] = false; } } } catch (Exception unavailable) { if (unavailable instanceof IllegalStateException || (unavailable instanceof ApiClient.ApiException && !OfflineReferencePolicy.mayUseCache(((ApiClient.ApiException) unavailable).status))) plans = null; } finally { final JSONObject result = plans; final boolean cached = fromCache[0]; runOnUiThread(() -> { teamPlansRefreshing = false; if (isFinishing() || !homeVisible || button != teamPlansButton || !projectId.equals(teamPlansProjectId) || !ReportingPolicy.identityMatches(actor, api.authenticatedActor(), api.hasSession())) return; if (result == null) { button.setText("Team plans · connect to refresh"); return; } int pending = NativeTeamPlansPolicy.awaitingReceipt(result); button.setText(pending == 0 ? "Team plans · " + (cached ? "downloaded copy" : "up to date") : "Team plans · " + pending + " awaiting receipt" + (cached ? " · offline copy" : "")); }); } }, "fieldops-plan-home-inbox").start(); }

    /**
     * Builds a new array without null or non-object entries, and returns an empty array for null
     * input so callers can call length() directly.
     */
    private JSONArray nonNullObjects(JSONArray source) { JSONArray visible = new JSONArray(); if (source == null) return visible; for (int i = 0; i < source.length(); i++) { JSONObject work = source.optJSONObject(i); if (work != null) visible.put(work); } return visible; }
    /**
     * Full-width layout with a 12 dp top gap; a new object is made per call because a LayoutParams
     * object should not be shared by several views.
     */
    private LinearLayout.LayoutParams fullButton() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(12), 0, 0); return params; }
    /**
     * Replaces the page with a centred 48 dp spinner and a message.
     */
    private void showLoading(String message) { setPage(); ProgressBar progress = new ProgressBar(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48)); params.gravity = Gravity.CENTER_HORIZONTAL; progress.setLayoutParams(params); page.addView(progress); TextView status = text(message, 17, true, INK); status.setGravity(Gravity.CENTER_HORIZONTAL); status.setPadding(0, dp(16), 0, 0); page.addView(status); }
    private void showError(String message) { showError(message, false); }
    /**
     * Informational messages use the normal ink colour and errors use red. Retry calls load(), and
     * Sign out keeps the remembered login.
     */
    private void showError(String message, boolean informational) { setPage(); page.addView(BrandAsset.logo(this, dp(150))); TextView error = text(message == null ? "Unable to load FieldOps." : message, 16, false, informational ? INK : 0xff962d23); error.setPadding(0, dp(20), 0, dp(20)); page.addView(error); Button retry = primary("Retry"); retry.setOnClickListener(v -> load()); page.addView(retry); Button signOutButton = secondary("Sign out"); signOutButton.setOnClickListener(v -> signOut(false)); page.addView(signOutButton); }
    /**
     * Incrementing the version makes a running login thread ignore its result and stops its cancel
     * predicate. Unregistering the network callback is wrapped in a try because an exception here
     * would interrupt destruction.
     */
    @Override protected void onDestroy() { loginScreenVersion++; if (bootstrapLoader != null) bootstrapLoader.close(); unregisterReceiver(syncReceiver); marineHandler.removeCallbacks(plansConnectionRefresh); if (plansConnectivity != null && plansConnectionCallback != null) try { plansConnectivity.unregisterNetworkCallback(plansConnectionCallback); } catch (Exception ignored) {} super.onDestroy(); }

    /**
     * Nulling downloadStatus and offlineStatus before replacing the content makes hasHomePage and
     * updateOfflineStatus ignore the old page straight away.
     */
    private void setPage() { navigationPolicy.showPage(); downloadStatus = null; offlineStatus = null; ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(38)); scroll.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(scroll); }
    /**
     * Small caps-style header with extra letter spacing and a 24 dp gap above.
     */
    private TextView sectionLabel(String label) { TextView view = text(label, 12, true, MUTED); view.setLetterSpacing(0.14f); view.setPadding(0, dp(24), 0, dp(8)); return view; }
    /**
     * A card with the pale green background used for the main actions.
     */
    private LinearLayout heroCard() { LinearLayout card = card(); FieldUi.card(card, 0xffeef5e8); return card; }
    /**
     * Each card carries its own bottom margin, so consecutive cards are 10 dp apart.
     */
    private LinearLayout card() { LinearLayout card = column(); FieldUi.card(card, WHITE); card.setPadding(dp(16), dp(16), dp(16), dp(16)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, 0, 0, dp(10)); card.setLayoutParams(params); return card; }
    private LinearLayout row() { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    private LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }
    /**
     * Text size is in scale-independent pixels, and line spacing is 1.08 times the normal height.
     */
    private TextView text(String value, int size, boolean bold, int color) { TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color); text.setLineSpacing(0, 1.08f); if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return text; }
    /**
     * Masking is applied only for password fields; showLogin sets the input type on both fields
     * afterwards.
     */
    private EditText input(String hint, boolean password) { EditText input = new EditText(this); input.setHint(hint); input.setTextColor(INK); input.setHintTextColor(0xff828c91); input.setTextSize(16); input.setSingleLine(true); input.setPadding(dp(14), dp(12), dp(14), dp(12)); FieldUi.input(input); if (password) input.setTransformationMethod(PasswordTransformationMethod.getInstance()); return input; }
    private Button primary(String label) { Button button = new Button(this); button.setText(label); button.setTextColor(WHITE); button.setTextSize(15); button.setAllCaps(false); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); FieldUi.button(button, GREEN, WHITE); return button; }
    private Button secondary(String label) { Button button = new Button(this); button.setText(label); button.setTextColor(INK); button.setTextSize(14); button.setAllCaps(false); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); FieldUi.button(button, 0xffebf4e6, INK); return button; }
    /**
     * A secondary button with 12 sp text, used for tabs and small actions.
     */
    private Button small(String label) { Button button = secondary(label); button.setTextSize(12); return button; }
    /**
     * Vertical spacer of the given dp height and 1 px width.
     */
    private View space(int value) { View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(value))); return view; }
    /**
     * Converts dp to pixels with rounding; at density 2.625, dp(48) gives 126 and dp(10) gives
     * 26.25, which rounds to 26.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
