/*
 * Runs the native field app from sign-in to report submission: it signs in, downloads assigned
 * project data through a BootstrapLoader callback, and builds the home, chooser, package,
 * step-editor and saved-report screens in code. Every screen starts from setPage, which swaps in a
 * new scroll container and drops the home banner, any pending requested package and any open
 * tool-check prompt. The downloaded JSON is shared in the bootstrap field and replaced by loader
 * callbacks, fresh store reads and tool-check refreshes. Every action that records work goes
 * through ensureToolCheck, which runs its continuation only once ToolCheckPolicy accepts a check.
 * Saves go to the server and fall back to the offline queue, and photo capture keeps its pending
 * fields across the activity result and instance-state restore. Background results are dropped
 * unless a navigation ticket, or a screen version, still matches the signed-in actor.
 */
package com.pelmemex.fieldops;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private static final int LIGHT = Color.WHITE;
    private static final int BG = Color.rgb(247, 248, 246);
    private static final int INK = Color.rgb(49, 61, 67);
    private static final int MUTED = Color.rgb(86, 98, 105);
    private static final int TEAL = Color.rgb(90, 159, 5);

    private ApiClient api;
    private NativeStore store;
    private RememberedLoginStore rememberedLogin;
    /**
     * Latest downloaded project data. It is set by the loader callbacks, by fresh store reads and
     * by the tool-check refresh, and set to null on sign-out. showHomeWithBanner and
     * showStepEditorReady read it without a null check, so they must only run once data has
     * arrived.
     */
    private JSONObject bootstrap;
    private LinearLayout page;
    /**
     * Status banner on the home page. setPage sets it to null, so loader progress updates it only
     * while home is the current page and the view is still attached.
     */
    private TextView homeDownloadStatus;
    private BootstrapLoader bootstrapLoader;
    /**
     * Set when secure storage could not confirm that the saved login was forgotten. While it is
     * set, the login screen does not prefill saved credentials, and editing the username does not
     * try to forget again.
     */
    private boolean suppressRememberedLogin;
    private final NativeNavigationPolicy navigation = new NativeNavigationPolicy();
    /**
     * Bumped each time a login screen is built and again in onDestroy. A sign-in thread keeps the
     * version it started with and compares it with this field, so a result for a replaced screen
     * is dropped. It is volatile because the cancel predicate reads it on the background thread.
     */
    private volatile int loginScreenVersion;
    /**
     * Ticket taken when the intent asked for a package that was not yet in the downloaded data.
     * The progress callback opens that package later, but only while this ticket is still
     * accepted.
     */
    private NativeNavigationPolicy.Ticket pendingRequestedWork;
    /**
     * Evidence target for an open camera or picker request. These fields are set before launch and
     * read and cleared when the result comes back. The file is null for picker requests, and the
     * actor is the account that started the capture, so evidence is queued for that account.
     */
    private File pendingPhotoFile;
    private String pendingPhotoPackageId;
    private String pendingPhotoStepId;
    private String pendingPhotoRequirementId;
    private String pendingPhotoCaption;
    private String pendingPhotoActor;
    /**
     * All four launchers are registered in onCreate, because the activity-result API requires
     * registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> photoPickerLauncher;
    private ActivityResultLauncher<String> galleryPermissionLauncher;
    private ActivityResultLauncher<Intent> toolCheckLauncher;
    private AlertDialog toolCheckPrompt;
    /**
     * Set by openToolCheck and consumed exactly once by the toolCheckLauncher callback, which
     * clears all three fields before checking anything.
     */
    private JSONObject pendingToolItem;
    private Runnable pendingToolContinue;
    private NativeNavigationPolicy.Ticket pendingToolNavigation;
    /**
     * Camera bytes and actor held while the storage permission is requested on Android versions
     * before Q.
     */
    private byte[] pendingGalleryBytes;
    private String pendingGalleryActor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A successful capture with a bound file is processed. Any other outcome clears the
        // binding and deletes the partly written capture file.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && pendingPhotoFile != null) processCapturedPhoto();
            else clearPhotoBinding(true);
        });
        // Only a result that carries a URI is processed. Cancelling clears the binding without
        // deleting anything, because the picker path never creates a file.
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                            && result.getData().getData() != null) processSelectedPhoto(result.getData().getData());
                    else clearPhotoBinding(false);
                });
        galleryPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    // The stored bytes and actor are taken and cleared first, so a repeated
                    // callback finds null bytes and returns.
                    byte[] bytes = pendingGalleryBytes; String actor = pendingGalleryActor;
                    pendingGalleryBytes = null; pendingGalleryActor = null;
                    if (bytes == null) return;
                    if (!granted) {
                        showDialog("Photo retained", "Saved for upload on this device. Gallery copy was not made because the Android 8/9 storage permission was declined.");
                    } else if (actor.equals(api.authenticatedActor())) {
                        copyCameraToGallery(bytes, actor);
                    } else {
                        showDialog("Photo retained", "The photo remains saved for the original account. The account changed before the Gallery copy could be made.");
                    }
                });
        toolCheckLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The pending values are read into locals and cleared before any check, so a
                    // stale or repeated result cannot run the continuation twice.
                    JSONObject item = pendingToolItem; Runnable after = pendingToolContinue; NativeNavigationPolicy.Ticket ticket = pendingToolNavigation;
                    pendingToolItem = null; pendingToolContinue = null; pendingToolNavigation = null;
                    // owns is used here rather than accepts, because activity results arrive
                    // before onResume, while the activity is not yet resumed.
                    if (!currentNavigation(ticket, false)
                            || result.getResultCode() != Activity.RESULT_OK || result.getData() == null
                            || item == null || after == null) return;
                    try {
                        // A missing or malformed toolCheck extra throws here and ends in the outer
                        // catch, which shows "Check not confirmed".
                        JSONObject state = new JSONObject(result.getData().getStringExtra("toolCheck"));
                        // A check that ToolCheckPolicy rejects returns silently, and the sheet
                        // stays open unchanged.
                        if (!ToolCheckPolicy.allows(state, Instant.now())) return;
                        // A NOT_APPLICABLE result needs no refresh: it is stored on the item and
                        // the held action runs at once.
                        if ("NOT_APPLICABLE".equals(state.optString("state"))) { item.put("toolCheck", state); after.run(); return; }
                        // Any other accepted check triggers a download of the owned data in the
                        // background, so recording uses the current shift and revision. The
                        // download stops if the ticket stops owning navigation.
                        new Thread(() -> {
                            try {
                                JSONObject fresh = BootstrapDownload.downloadOwned(api, store,
                                        ticket.actor, null, () -> currentNavigation(ticket, false));
                                if (!currentNavigation(ticket, false)) return;
                                // The package is looked up again by id in the fresh data. If it is
                                // no longer there, the exception leads to the "Refresh required"
                                // dialog and the held action does not run.
                                JSONObject freshItem = ReportingPolicy.byId(fresh.optJSONArray("workPackages"),
                                        item.optString("id"));
                                if (freshItem == null) throw new IllegalStateException("The work package is no longer assigned.");
                                runOnUiThread(() -> { if (currentNavigation(ticket, true)) {
                                    // Fresh fields are copied, on the UI thread that reads it, into
                                    // the same item object instead of replacing it, because the
                                    // continuation and the open page still hold a reference to it.
                                    try {
                                        java.util.Iterator<String> keys = freshItem.keys();
                                        while (keys.hasNext()) { String key = keys.next(); item.put(key, freshItem.get(key)); }
                                    } catch (Exception unreachable) { return; }
                                    // bootstrap is replaced only after the copy succeeds, so a
                                    // failed copy leaves the earlier data in place.
                                    bootstrap = fresh;
                                    // Permission is checked again because the fresh data may have
                                    // set canExecute to false for this account.
                                    if (executionAllowed(item)) after.run();
                                    else showDialog("View only", "This package is available to read. Your current account cannot record work on it.");
                                } });
                            } catch (Exception e) {
                                // Any failure while downloading or matching ends here. The held
                                // action does not run, and the dialog asks for a refresh.
                                runOnUiThread(() -> { if (currentNavigation(ticket, true)) showDialog("Refresh required",
                                        "The check is recorded. Your sheet is retained. Refresh assigned work before recording so the current shift and revision are used."); });
                            }
                        }).start();
                    } catch (Exception e) { if (currentNavigation(ticket, false)) showDialog("Check not confirmed", "Your sheet is retained. The toolkit result was not confirmed for this shift and location."); }
                });
        FieldUi.systemBars(this);
        // api is created before restorePhotoBinding, which compares the saved actor with
        // api.authenticatedActor().
        api = new ApiClient(this);
        rememberedLogin = new RememberedLoginStore(this);
        store = new NativeStore(this);
        restorePhotoBinding(savedInstanceState);
        bootstrapLoader = new BootstrapLoader(this, api, store, new BootstrapLoader.Screen() {
            @Override public void loading() { showLoading("Downloading project data…"); }

            @Override public void ready(JSONObject data, String warning) {
                bootstrap = data;
                // A workPackageId extra opens that package directly when it is in the data. The
                // extra is then removed so later reloads do not reopen it.
                String requestedId = getIntent().getStringExtra("workPackageId");
                JSONObject requestedPackage = requestedId == null ? null : findWorkPackage(requestedId);
                if (requestedPackage != null) {
                    getIntent().removeExtra("workPackageId");
                    showPackage(requestedPackage);
                } else {
                    showHomeWithBanner(warning);
                    // If the requested package is missing from this data, home is shown and a
                    // ticket is taken, so a later progress callback can still open the package.
                    if (requestedId != null && !requestedId.isEmpty()) pendingRequestedWork = navigation.request(api.authenticatedActor());
                }
            }

            @Override public void error(String message) { showError(message); }

            // Progress first updates the banner. It then tries the pending requested package
            // against the newly delivered data, and only opens it while home is still showing and
            // the ticket is still accepted.
            @Override public void progress(JSONObject data, String status) {
                if (data != null) bootstrap = data;
                if (homeDownloadStatus != null && homeDownloadStatus.isAttachedToWindow()) {
                    homeDownloadStatus.setText(status == null ? "" : status);
                    homeDownloadStatus.setVisibility(status == null ? View.GONE : View.VISIBLE);
                }
                if (homeDownloadStatus == null || !homeDownloadStatus.isAttachedToWindow()
                        || !currentNavigation(pendingRequestedWork, true)) return;
                String packageId = getIntent().getStringExtra("workPackageId");
                JSONObject requested = packageId == null ? null : findWorkPackage(packageId);
                if (requested != null) { pendingRequestedWork = null; getIntent().removeExtra("workPackageId"); showPackage(requested); }
            }

            // Preparing messages use the resumable error style: ink text instead of red, with
            // Retry and Sign out.
            @Override public void preparing(String message) { showError(message, true); }
            @Override public void signIn() { bootstrap = null; showLogin(); }
        });
        // A stored session skips the login screen and goes straight to a forced data load.
        if (api.hasSession()) loadBootstrap(true); else showLogin();
    }

    /**
     * The bump makes any sign-in thread still running discard its result.
     */
    @Override protected void onDestroy() { loginScreenVersion++;
        if (bootstrapLoader != null) bootstrapLoader.close(); super.onDestroy(); }
    /**
     * Pausing and resuming the navigation policy lets accepts reject results that arrive while the
     * activity is in the background.
     */
    @Override protected void onResume() { super.onResume(); navigation.resume();
        if (bootstrapLoader != null) bootstrapLoader.resume(); }
    @Override protected void onPause() { navigation.pause();
        if (bootstrapLoader != null) bootstrapLoader.pause(); super.onPause(); }

    /**
     * Every screen begins here. A pending requested package is abandoned and its extra removed so
     * it does not reopen later. The banner reference and the tool-check prompt are dropped, and a
     * new vertical page is installed for the caller to fill.
     */
    private void setPage() {
        if (pendingRequestedWork != null) getIntent().removeExtra("workPackageId");
        pendingRequestedWork = null;
        navigation.showPage(); homeDownloadStatus = null;
        if (toolCheckPrompt != null) { toolCheckPrompt.dismiss(); toolCheckPrompt = null; }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(22), dp(20), dp(36));
        scroll.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }

    /**
     * A new intent may name a different package. The old request and page are abandoned, the
     * intent is replaced, and data reloads so ready() can open the new request.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); pendingRequestedWork = null; navigation.leavePage(); setIntent(intent);
        if (api != null && api.hasSession()) loadBootstrap(true);
    }

    private void showLogin() {
        // Builds the sign-in form. The version taken here ties the background sign-in to this
        // exact screen instance.
        final int screenVersion = ++loginScreenVersion;
        if (bootstrapLoader != null) bootstrapLoader.cancel();
        setPage();
        page.addView(BrandAsset.logo(this, dp(150)));
        page.addView(label("FIELDOPS · NATIVE ANDROID", 12, true, TEAL));
        TextView intro = label("Open assigned work. Complete the published template. Record it once.", 20, false, INK);
        intro.setPadding(0, dp(18), 0, dp(26)); page.addView(intro);
        EditText username = input("Team or role username", false, false);
        EditText password = input("Password", true, false);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        username.setSingleLine(true);
        // The credential fields have fixed ids and do not save view state, so typed credentials
        // are not restored from the saved instance state.
        username.setId(0x00CC0101); password.setId(0x00CC0102);
        username.setSaveEnabled(false); password.setSaveEnabled(false);
        username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        // Saved credentials prefill the form unless an earlier forget failed.
        RememberedLoginStore.Login remembered = suppressRememberedLogin ? null : rememberedLogin.read();
        if (remembered != null) { username.setText(remembered.username); password.setText(remembered.password); }
        page.addView(username);
        page.addView(space(10));
        page.addView(password);
        final Button showPassword = compact("Show password");
        showPassword.setOnClickListener(ignored -> {
            // Toggles between masked and plain password. The cursor is restored and clamped to the
            // new length, so it cannot be placed beyond the text.
            int cursor = password.getSelectionStart();
            boolean hidden = password.getTransformationMethod() instanceof PasswordTransformationMethod;
            password.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            showPassword.setText(hidden ? "Hide password" : "Show password");
            password.setSelection(Math.max(0, Math.min(cursor, password.length())));
        });
        page.addView(showPassword);
        final CheckBox remember = new CheckBox(this);
        remember.setText("Remember this login on this device");
        remember.setTextColor(INK); remember.setMinHeight(dp(48));
        remember.setButtonTintList(ColorStateList.valueOf(TEAL));
        // The box starts checked only when a saved login exists and it holds a password.
        remember.setChecked(remembered != null && remembered.hasPassword());
        page.addView(remember);
        page.addView(label("Optional and encrypted on this device. Sign out removes the saved password. Switch account forgets the saved login.", 13, false, MUTED));
        // Unchecking forgets the saved login immediately. If forgetting fails, the box is checked
        // again so it matches what storage still holds.
        remember.setOnCheckedChangeListener((ignored, checked) -> { if (!checked && !forgetRememberedLogin()) remember.setChecked(true); });
        final Button forget = secondary("Forget saved login / switch account");
        page.addView(forget);
        // After a successful forget, the fields are emptied and the autofill session is cancelled,
        // so autofill does not offer the forgotten values again.
        forget.setOnClickListener(ignored -> {
            if (!forgetRememberedLogin()) return;
            remember.setChecked(false); username.setText(""); password.setText("");
            AutofillManager manager = getSystemService(AutofillManager.class);
            if (manager != null) manager.cancel();
            username.requestFocus();
        });
        username.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Changing the username away from the saved one clears the prefilled password, so a
            // saved password is not sent for a different account. The saved login is also
            // forgotten, unless an earlier forget already failed.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (remembered != null && !remembered.username.equals(s.toString())) {
                    password.setText("");
                    if (!suppressRememberedLogin) forgetRememberedLogin();
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        final TextView error = label("", 14, false, Color.rgb(160, 45, 35));
        error.setPadding(0, dp(12), 0, dp(8)); page.addView(error);
        final Button signIn = primary("Sign in"); page.addView(signIn);
        // The username is trimmed and the password is not. Both must be non-empty, and all inputs
        // are disabled while the request runs on a background thread.
        signIn.setOnClickListener(ignored -> {
            String account = username.getText().toString().trim();
            String pass = password.getText().toString();
            if (account.isEmpty() || pass.isEmpty()) { error.setText("Enter the login and password."); return; }
            signIn.setEnabled(false); final boolean save = remember.isChecked();
            username.setEnabled(false); password.setEnabled(false); remember.setEnabled(false); forget.setEnabled(false);
            error.setText("Signing in…");
            new Thread(() -> { try {
                    // The predicate lets login stop waiting once this screen has been replaced or
                    // the activity is finishing. The actor is the user.id from the response.
                    String actor = api.login(account, pass,
                            () -> screenVersion == loginScreenVersion && !isFinishing() && !isDestroyed())
                            .getJSONObject("user").getString("id");
                    runOnUiThread(() -> {
                        // The result is dropped if the screen changed or if the API now reports a
                        // different actor than the one this response returned.
                        if (screenVersion != loginScreenVersion || isFinishing() || isDestroyed()
                                || !actor.equals(api.authenticatedActor())) return;
                        // Saving or removing the saved login runs only after sign-in has
                        // succeeded. A storage failure shows a dialog but does not undo the
                        // sign-in, and suppression is set only when the user had asked not to
                        // save.
                        try { rememberedLogin.successful(save, account, pass, actor); }
                        catch (Exception e) { suppressRememberedLogin = !save; showDialog("Login memory unavailable", save
                                ? "You are signed in. This login could not be saved securely on this device."
                                : "You are signed in. Secure storage could not confirm removal of the previous remembered login. Please retry Forget saved login."); }
                        // Autofill is told the form was submitted, then data loads with
                        // preparation forced.
                        AutofillManager manager = getSystemService(AutofillManager.class);
                        if (manager != null) manager.commit(); loadBootstrap(true);
                    });
                } catch (Exception e) {
                    // On failure the form is enabled again and the server message is shown, or a
                    // generic one if the message is null.
                    runOnUiThread(() -> {
                        if (screenVersion != loginScreenVersion || isFinishing() || isDestroyed()) return;
                        signIn.setEnabled(true); username.setEnabled(true); password.setEnabled(true);
                        remember.setEnabled(true); forget.setEnabled(true);
                        error.setText(e.getMessage() == null ? "Unable to sign in." : e.getMessage());
                    });
                }
            }).start();
        });
    }

    /**
     * Passing true forces preparation; it is used by sign-in, Refresh and Retry. The saved-report
     * paths pass false when stored data is missing or stale.
     */
    private void loadBootstrap(boolean forcePreparation) { bootstrapLoader.load(forcePreparation); }

    /**
     * forget=true removes all saved login data. Otherwise the loader signs out only the current
     * actor. If that throws, a full forget is tried, and suppression is set only when both
     * attempts fail.
     */
    private void signOut(boolean forget) {
        boolean forgetFailed;
        try { if (forget) rememberedLogin.forget(); else rememberedLogin.signOut(api.authenticatedActor()); forgetFailed = false; }
        catch (Exception e) { try { rememberedLogin.forget(); forgetFailed = false; } catch (Exception suppressed) { forgetFailed = true; } }
        suppressRememberedLogin = forgetFailed;
        // The session and data are cleared and the login screen is built before the dialog, so the
        // dialog appears over the login page.
        api.clearSession(); bootstrap = null; showLogin();
        if (forgetFailed) showDialog("Saved login could not be forgotten", "The current session was signed out. Secure device storage could not confirm removal of the saved login; please retry Forget saved login. The stored secret has not been displayed.");
    }

    /**
     * Returns true when the saved login was removed. On failure it sets suppression and shows a
     * message that holds no secret.
     */
    private boolean forgetRememberedLogin() {
        try { rememberedLogin.forget(); suppressRememberedLogin = false; return true; }
        catch (Exception e) { suppressRememberedLogin = true; showDialog("Saved login could not be forgotten", "Secure device storage could not confirm removal. Please retry Forget saved login. No secret is included in this message."); return false; }
    }

    /**
     * Replaces the page with a centred spinner and the message.
     */
    private void showLoading(String message) {
        setPage();
        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
        lp.gravity = Gravity.CENTER_HORIZONTAL; spinner.setLayoutParams(lp); page.addView(spinner);
        TextView status = label(message, 17, true, INK); status.setGravity(Gravity.CENTER_HORIZONTAL);
        status.setPadding(0, dp(16), 0, 0); page.addView(status);
    }

    private void showError(String message) { showError(message, false); }

    /**
     * Resumable messages use ink text and the rest use red. Both offer Retry, which forces
     * preparation, and Sign out, which keeps the saved username path.
     */
    private void showError(String message, boolean resumable) {
        setPage(); page.addView(label("ClearCurrent FieldOps", 30, true, INK));
        TextView error = label(message, 17, false, resumable ? INK : Color.rgb(150, 45, 35));
        error.setPadding(0, dp(20), 0, dp(20)); page.addView(error);
        Button retry = primary("Retry"); retry.setOnClickListener(ignored -> loadBootstrap(true)); page.addView(retry);
        Button out = secondary("Sign out"); out.setOnClickListener(ignored -> signOut(false)); page.addView(out);
    }

    private void showHome() {
        showHomeWithBanner(null);
    }

    /**
     * Builds home from bootstrap. Packages that NativeWorkListPolicy marks done, and the two QC /
     * As-Left function templates, are left out of the open list; the function templates are
     * reached through the Tower QC button instead. The code match ignores case, so "qc-as-left" is
     * also excluded.
     */
    private void showHomeWithBanner(String startupBanner) {
        setPage();
        JSONObject user = bootstrap.optJSONObject("user");
        JSONObject capabilities = bootstrap.optJSONObject("capabilities");
        JSONArray packages = bootstrap.optJSONArray("workPackages");
        if (packages == null) packages = new JSONArray();
        JSONArray openWorkPackages = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.optJSONObject(i);
            if (item == null) continue;
            JSONObject workTemplate = item.optJSONObject("template");
            String workCode = workTemplate == null ? "" : workTemplate.optString("code", "");
            boolean functionTemplate = "BLP-QC-AS-LEFT".equalsIgnoreCase(workCode)
                    || "QC-AS-LEFT".equalsIgnoreCase(workCode);
            if (NativeWorkListPolicy.done(item) || functionTemplate) continue;
            openWorkPackages.put(item);
        }
        packages = openWorkPackages;

        LinearLayout topBar = horizontal();
        LinearLayout brandBlock = vertical();
        brandBlock.addView(BrandAsset.logo(this, dp(96)));
        String signedInName = user == null ? "FieldOps" : user.optString("name", "FieldOps");
        brandBlock.addView(label(signedInName, 14, false, MUTED));
        topBar.addView(brandBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button out = compact("Sign out"); out.setOnClickListener(ignored -> signOut(false));
        topBar.addView(out);
        page.addView(topBar);
        Button switchAccount = secondary("Switch account / forget saved login");
        switchAccount.setOnClickListener(ignored -> signOut(true));
        page.addView(switchAccount);

        // Resume cards come from the local store as well as the downloaded data.
        NativeResumeCards.append(this, page, store, bootstrap);

        // The banner is hidden when there is no startup message and the loader fills it later. The
        // warning from ready() arrives here.
        homeDownloadStatus = label(startupBanner == null ? "" : startupBanner,
                14, true, Color.rgb(130, 90, 0));
        homeDownloadStatus.setBackgroundColor(Color.rgb(255, 247, 219));
        homeDownloadStatus.setPadding(dp(14), dp(12), dp(14), dp(12));
        homeDownloadStatus.setVisibility(startupBanner == null ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams homeDownloadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        homeDownloadParams.setMargins(0, dp(18), 0, 0);
        page.addView(homeDownloadStatus, homeDownloadParams);

        LinearLayout actions = horizontal(); actions.setPadding(0, dp(20), 0, dp(12));
        Button refresh = compact("Refresh"); refresh.setOnClickListener(ignored -> loadBootstrap(true));
        actions.addView(refresh);
        // The pending count is read once when home is built and does not update until home is
        // rebuilt.
        Button sync = compact("Sync " + store.pendingCount());
        LinearLayout.LayoutParams syncParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        syncParams.setMargins(dp(8), 0, 0, 0);
        actions.addView(sync, syncParams);
        sync.setOnClickListener(ignored -> syncQueue());
        page.addView(actions);

        // The DPR button appears for any of the three capabilities. It reads "Open Marine DPR"
        // only when the vessel capability alone is set; vessel together with team gives "Open
        // DPR".
        if (capabilities != null && (capabilities.optBoolean("teamDpr")
                || capabilities.optBoolean("vesselDpr") || capabilities.optBoolean("personalDpr"))) {
            Button dpr = primary(capabilities.optBoolean("vesselDpr")
                    && !capabilities.optBoolean("teamDpr")
                    && !capabilities.optBoolean("personalDpr") ? "Open Marine DPR" : "Open DPR");
            dpr.setOnClickListener(ignored -> {
                Intent intent = new Intent(this, DprActivity.class);
                intent.putExtra("teamDpr", capabilities.optBoolean("teamDpr"));
                intent.putExtra("vesselDpr", capabilities.optBoolean("vesselDpr"));
                intent.putExtra("personalDpr", capabilities.optBoolean("personalDpr"));
                launchModule(intent);
            });
            page.addView(dpr);
            page.addView(space(14));
        }
        Button workPackages = primary("Work packages");
        workPackages.setOnClickListener(ignored -> launchModule(new Intent(this, TemplateLibraryActivity.class)));
        page.addView(workPackages);
        page.addView(space(8));
        Button procedures = secondary("Procedures & references");
        procedures.setOnClickListener(ignored -> launchModule(new Intent(this, TemplateLibraryActivity.class)));
        page.addView(procedures);
        page.addView(space(10));
        Button qcAsLeft = secondary("Tower QC / As-Left");
        qcAsLeft.setOnClickListener(ignored -> showWalkdownPicker());
        page.addView(qcAsLeft);
        Button completedReports = secondary("Done / reports");
        completedReports.setOnClickListener(ignored -> showWorkHistory());
        page.addView(completedReports);
        page.addView(space(14));

        page.addView(label("Open assigned work", 24, true, INK));
        TextView instructions = label("Only open published work assigned to this login is shown. Submitted completed sheets stay in Done / reports.", 14, false, MUTED);
        instructions.setPadding(0, dp(4), 0, dp(12)); page.addView(instructions);

        if (packages.length() == 0) {
            LinearLayout empty = card();
            empty.addView(label("No open task selected yet", 19, true, INK));
            empty.addView(label("Your published project work packages are still available. Tap Work packages above. Procedures and project references remain available from the separate Procedures & references button.", 15, false, MUTED));
            page.addView(empty);
            return;
        }

        LinearLayout hierarchy = card();
        hierarchy.addView(label("Choose the work you are actually doing", 19, true, INK));
        hierarchy.addView(label("Select activity, string and tower first. ClearCurrent then opens only the matching controlled package instead of showing a long list.", 14, false, MUTED));
        Button chooseWork = primary("Choose work package");
        LinearLayout.LayoutParams chooseParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chooseParams.setMargins(0, dp(14), 0, 0);
        hierarchy.addView(chooseWork, chooseParams);
        // The open list is computed again at click time, so the chooser reflects data that
        // progress callbacks replaced after home was drawn.
        chooseWork.setOnClickListener(ignored -> showWorkChooser(currentOpenWorkPackages()));
        page.addView(hierarchy);
    }

    /**
     * Leaves the current page before starting the other activity, so results still pending for
     * this page no longer count as current.
     */
    private void launchModule(Intent intent) { navigation.leavePage(); startActivity(intent); }

    /**
     * Applies the same open-work filter as home to the current bootstrap. It returns an empty
     * array when there is no data.
     */
    private JSONArray currentOpenWorkPackages() {
        JSONArray source = bootstrap == null ? null : bootstrap.optJSONArray("workPackages");
        JSONArray open = new JSONArray();
        if (source == null) return open;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            JSONObject workTemplate = item == null ? null : item.optJSONObject("template");
            String code = workTemplate == null ? "" : workTemplate.optString("code");
            if (item != null && !NativeWorkListPolicy.done(item)
                    && !"BLP-QC-AS-LEFT".equalsIgnoreCase(code)
                    && !"QC-AS-LEFT".equalsIgnoreCase(code)) open.put(item);
        }
        return open;
    }


    /**
     * Shows submitted sheets from the stored data. With nothing stored it reloads. The download
     * actor is kept so later taps can check that the stored data still belongs to the same
     * account.
     */
    private void showWorkHistory() {
        JSONObject saved = store.readBootstrap();
        if (saved == null) { loadBootstrap(false); return; }
        bootstrap = saved;
        String workActor = store.downloadActor();
        // The list shown is what NativeWorkListPolicy.selected returns for the stored packages
        // with the flag set to true.
        JSONArray packages = NativeWorkListPolicy.selected(saved.optJSONArray("workPackages"), true);
        setPage();
        Button back = secondary("← Open work");
        back.setOnClickListener(ignored -> showHome());
        page.addView(back); page.addView(space(10));
        page.addView(label("Done / reports", 28, true, INK));
        page.addView(label("Submitted completed sheets stay here with their real review and sync state. Returned work appears in Open again.", 14, false, MUTED));
        if (packages.length() == 0) { page.addView(label("No submitted completed sheets downloaded for this login.", 16, true, INK)); return; }
        List<String> locations = new ArrayList<>();
        locations.add("All locations");
        List<View> cards = new ArrayList<>();
        List<String> cardLocations = new ArrayList<>();
        Spinner locationFilter = new Spinner(this);
        page.addView(fieldTitle("Tower / location"));
        page.addView(locationFilter);
        TextView summary = label(packages.length() + " saved sheet(s)", 14, true, INK);
        page.addView(summary);
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.optJSONObject(i); if (item == null) continue;
            JSONObject project = item.optJSONObject("project");
            JSONObject workTemplate = item.optJSONObject("template");
            // The location key is the project code, or the projectId when there is no project
            // object, followed by the tower or location. For example "P1 · T12", or "P1 · Project
            // work" when neither key is present.
            String location = (project == null ? item.optString("projectId") : project.optString("code", item.optString("projectId")))
                    + " · " + item.optString("tower", item.optString("location", "Project work"));
            // Distinct locations are kept in the order first seen, after "All locations".
            if (!locations.contains(location)) locations.add(location);
            LinearLayout card = card();
            card.addView(label(location, 14, true, TEAL));
            card.addView(label(workTemplate == null ? "Saved sheet" : workTemplate.optString("name", "Saved sheet"), 20, true, INK));
            card.addView(label(NativeWorkListPolicy.label(item), 14, true, INK));
            if (!item.optString("cable").isEmpty()) card.addView(label("Cable · " + item.optString("cable"), 14, false, MUTED));
            Button view = secondary("View saved sheet");
            view.setOnClickListener(ignored -> {
                // Each tap checks the store again. If another account's data was downloaded or the
                // package is gone, data reloads. If the sheet is no longer done, home opens with a
                // notice instead of the saved sheet.
                if (!workActor.equals(store.downloadActor())) { loadBootstrap(false); return; }
                JSONObject current = store.readBootstrap();
                JSONObject currentItem = ReportingPolicy.byId(current == null ? null : current.optJSONArray("workPackages"), item.optString("id"));
                if (currentItem == null) { loadBootstrap(false); return; }
                bootstrap = current;
                if (!NativeWorkListPolicy.done(currentItem)) {
                    showHomeWithBanner("This sheet is open again. Check the returned work before continuing."); return;
                }
                showPackage(currentItem);
            });
            card.addView(view); page.addView(card); cards.add(card); cardLocations.add(location);
        }
        locationFilter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, locations));
        locationFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 shows every card. Any other position shows only the cards with that exact
            // location, and the summary count is updated; for example, two of three cards at T12
            // gives "2 saved sheet(s)".
            @Override public void onItemSelected(AdapterView<?> parent, View ignored, int position, long id) {
                String chosen = position == 0 ? "" : String.valueOf(locationFilter.getSelectedItem());
                int visible = 0;
                for (int i = 0; i < cards.size(); i++) {
                    boolean matches = chosen.isEmpty() || chosen.equals(cardLocations.get(i));
                    cards.get(i).setVisibility(matches ? View.VISIBLE : View.GONE); if (matches) visible++;
                }
                summary.setText(visible + " saved sheet(s)");
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Lists towers for open QC / As-Left packages. A package matches by template code containing
     * QC-AS-LEFT or name containing QC / AS-LEFT, compared in upper case, and packages without a
     * tower label are skipped.
     */
    private void showWalkdownPicker() {
        setPage();
        Button back = secondary("← FieldOps"); back.setOnClickListener(ignored -> showHome()); page.addView(back); page.addView(space(10));
        page.addView(label("Tower QC / As-Left", 28, true, INK));
        page.addView(label("Choose the tower yourself. One tower, one walkdown.", 15, false, MUTED));
        JSONArray packages = bootstrap == null ? null : bootstrap.optJSONArray("workPackages");
        List<JSONObject> matching = new ArrayList<>(); List<String> towers = new ArrayList<>(); towers.add("Select tower");
        if (packages != null) for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.optJSONObject(i); JSONObject workTemplate = item == null ? null : item.optJSONObject("template");
            if (item == null || workTemplate == null || NativeWorkListPolicy.done(item)) continue;
            String code = workTemplate.optString("code", ""); String name = workTemplate.optString("name", "");
            if (!code.toUpperCase(Locale.ROOT).contains("QC-AS-LEFT") && !name.toUpperCase(Locale.ROOT).contains("QC / AS-LEFT")) continue;
            String tower = workLocationLabel(item); if (tower.isEmpty()) continue;
            matching.add(item); if (!towers.contains(tower)) towers.add(tower);
        }
        Spinner tower = new Spinner(this); tower.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, towers));
        page.addView(fieldTitle("Tower *")); page.addView(tower); Button open = primary("Open walkdown"); page.addView(space(14)); page.addView(open);
        open.setOnClickListener(ignored -> {
            if (tower.getSelectedItemPosition() <= 0) { showDialog("Select tower", "Choose the tower you are walking down."); return; }
            String chosen = String.valueOf(tower.getSelectedItem()); JSONObject best = null;
            // The first package for the chosen tower is kept, and any later one whose template
            // revision is "2" replaces it. So the last revision-2 package wins, and without one
            // the first match stays.
            for (JSONObject item : matching) { if (chosen.equals(workLocationLabel(item)) && (best == null || (item.optJSONObject("template") != null
                    && "2".equals(item.optJSONObject("template").optString("revision"))))) best = item; }
            if (best == null) { showDialog("No walkdown", "No published QC / As-Left package is available for " + chosen + "."); return; }
            showPackage(best);
        });
    }

    /**
     * Cascading chooser: picking an activity rebuilds the string list, picking a string rebuilds
     * the towers, and picking a tower rebuilds the cable links. Each rebuild resets the lists
     * below it.
     */
    private void showWorkChooser(JSONArray source) {
        setPage();
        Button back = secondary("← FieldOps");
        back.setOnClickListener(ignored -> showHome());
        page.addView(back); page.addView(space(10));
        page.addView(label("Choose work", 28, true, INK));
        TextView explanation = label("Choose activity → string → tower. Cable link is optional; leave it on Complete tower for a tower-wide walkdown.", 14, false, MUTED);
        explanation.setPadding(0, dp(6), 0, dp(12)); page.addView(explanation);
        page.addView(fieldTitle("Activity *"));
        Spinner activitySpinner = new Spinner(this); page.addView(activitySpinner);
        List<String> activities = uniqueActivityLabels(source); activities.add(0, "Select activity");
        activitySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, activities));
        page.addView(fieldTitle("String *")); Spinner stringSpinner = new Spinner(this); page.addView(stringSpinner);
        page.addView(fieldTitle("Tower / location *")); Spinner towerSpinner = new Spinner(this); page.addView(towerSpinner);
        page.addView(fieldTitle("Cable link")); Spinner cableSpinner = new Spinner(this); page.addView(cableSpinner);
        // Collects the distinct non-empty strings of packages with the chosen activity. The tower
        // list is then rebuilt for the empty string, which matches only packages that have no
        // string.
        Runnable refreshStrings = () -> {
            List<String> options = new ArrayList<>(); options.add("Select string");
            String activity = activitySpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(activitySpinner.getSelectedItem());
            for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i);
                if (item != null && activity.equals(packageActivityLabel(item))) {
                    String value = item.optString("string", "");
                    if (!value.isEmpty() && !options.contains(value)) options.add(value);
                }
            }
            stringSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
            refreshWorkTowers(source, activity, "", towerSpinner, cableSpinner);
        };
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { refreshStrings.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        stringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A placeholder selection counts as the empty string, so towers for string-less
            // packages are listed.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String activity = activitySpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(activitySpinner.getSelectedItem());
                String string = position <= 0 ? "" : String.valueOf(stringSpinner.getSelectedItem());
                refreshWorkTowers(source, activity, string, towerSpinner, cableSpinner);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        towerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Cable links are listed only for packages that match all three earlier choices.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String activity = activitySpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(activitySpinner.getSelectedItem());
                String string = stringSpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(stringSpinner.getSelectedItem());
                String tower = position <= 0 ? "" : String.valueOf(towerSpinner.getSelectedItem());
                refreshWorkCables(source, activity, string, tower, cableSpinner);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        Button open = primary("Open selected work");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(18), 0, 0); page.addView(open, params);
        // Placeholder positions read as empty strings before the lookup runs.
        open.setOnClickListener(ignored -> {
            String activity = activitySpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(activitySpinner.getSelectedItem());
            String string = stringSpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(stringSpinner.getSelectedItem());
            String tower = towerSpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(towerSpinner.getSelectedItem());
            String cable = cableSpinner.getSelectedItemPosition() <= 0 ? "" : String.valueOf(cableSpinner.getSelectedItem());
            // The cable may stay empty, meaning the complete tower. So may the string, which
            // matches the packages that have no string.
            if (activity.isEmpty() || tower.isEmpty()) {
                showDialog("Select work", "Choose activity, string and tower first.");
                return;
            }
            JSONObject selected = findWorkPackage(source, activity, string, tower, cable);
            if (selected == null) {
                showDialog("No matching work", "No controlled work package matches this selection.");
                return;
            }
            showPackage(selected);
        });
    }

    /**
     * Distinct non-empty activity labels, sorted alphabetically for the first spinner.
     */
    private List<String> uniqueActivityLabels(JSONArray source) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String label = packageActivityLabel(item);
            if (!label.isEmpty() && !labels.contains(label)) labels.add(label);
        }
        Collections.sort(labels);
        return labels;
    }

    /**
     * The activity name is used when present and non-empty. Otherwise the template name is used,
     * and "Controlled work" when neither exists. The chooser compares these labels for exact
     * equality, so the same fallback must apply everywhere.
     */
    private String packageActivityLabel(JSONObject item) {
        JSONObject activity = item.optJSONObject("activity");
        if (activity != null && !activity.optString("name", "").isEmpty()) return activity.optString("name");
        JSONObject workTemplate = item.optJSONObject("template");
        return workTemplate == null ? "Controlled work" : workTemplate.optString("name", "Controlled work");
    }

    /**
     * Builds the tower label from the asset code and name, or from the tower or location keys when
     * there is no asset. The package's project from bootstrap is passed in for formatting. The
     * chooser, the walkdown picker and findWorkPackage all compare this text.
     */
    private String workLocationLabel(JSONObject item) {
        JSONObject asset = item.optJSONObject("asset");
        JSONObject project = ReportingPolicy.byId(bootstrap == null ? null : bootstrap.optJSONArray("projects"),
                item.optString("projectId"));
        return NativeDprPresentationPolicy.asset(ReportingPolicy.text(asset, "code"), asset == null
                ? item.optString("tower", item.optString("location")) : asset.optString("name"), project);
    }

    /**
     * A new string invalidates the cable choice, so the cable list is reset to its single
     * complete-tower entry.
     */
    private void refreshWorkTowers(JSONArray source, String activity, String string, Spinner towerSpinner, Spinner cableSpinner) {
        List<String> towers = new ArrayList<>(); towers.add("Select tower / location");
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i);
            if (item != null && activity.equals(packageActivityLabel(item)) && string.equals(item.optString("string", ""))) {
                String value = workLocationLabel(item);
                if (!value.isEmpty() && !towers.contains(value)) towers.add(value);
            }
        }
        towerSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, towers));
        cableSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Complete tower / all cable links"}));
    }

    /**
     * Lists distinct non-empty cable values for the chosen activity, string and tower, after the
     * complete-tower entry.
     */
    private void refreshWorkCables(JSONArray source, String activity, String string, String tower, Spinner cableSpinner) {
        List<String> cables = new ArrayList<>(); cables.add("Complete tower / all cable links");
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i);
            if (item != null && activity.equals(packageActivityLabel(item)) && string.equals(item.optString("string", ""))
                    && tower.equals(workLocationLabel(item))) {
                String value = item.optString("cable", "");
                if (!value.isEmpty() && !cables.contains(value)) cables.add(value);
            }
        }
        cableSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cables));
    }

    /**
     * When a cable is chosen, only an exact cable match is returned. With no cable, a package
     * without a cable wins at once; failing that, the first package that has a cable is used. For
     * example, packages with cables "C1" and "" give the "" one, while "C1" and "C2" give "C1".
     */
    private JSONObject findWorkPackage(JSONArray source, String activity, String string, String tower, String cable) {
        JSONObject completeTower = null;
        for (int i = 0; i < source.length(); i++) { JSONObject item = source.optJSONObject(i);
            if (item == null || !activity.equals(packageActivityLabel(item)) || !string.equals(item.optString("string", ""))
                    || !tower.equals(workLocationLabel(item))) continue;
            String itemCable = item.optString("cable", "");
            if (!cable.isEmpty()) { if (cable.equals(itemCable)) return item; }
            else if (itemCable.isEmpty()) return item;
            else if (completeTower == null) completeTower = item;
        }
        return completeTower;
    }

    private void showPackage(JSONObject item) {
        showPackageReady(item);
    }

    /**
     * Linear search of the current bootstrap by id. It returns null when there is no data or no
     * match.
     */
    private JSONObject findWorkPackage(String packageId) {
        JSONArray packages = bootstrap == null ? null : bootstrap.optJSONArray("workPackages");
        if (packages != null) for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.optJSONObject(i); if (item != null && packageId.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Both checks compare the ticket with the current actor and require the activity to be alive.
     * requireResumed uses accepts, and otherwise owns is used, which also covers results that
     * arrive before onResume.
     */
    private boolean currentNavigation(NativeNavigationPolicy.Ticket ticket, boolean requireResumed) {
        boolean alive = !isFinishing() && !isDestroyed();
        return requireResumed ? navigation.accepts(ticket, api.authenticatedActor(), alive)
                : navigation.owns(ticket, api.authenticatedActor(), alive);
    }

    /**
     * Offline fallback for the tool check, used only while the store reports a matching tool-check
     * session. It takes the later of the check embedded in the item and the check stored for that
     * context, then applies the latest inventory check and any pending gas check. It returns null
     * otherwise.
     */
    private JSONObject cachedToolCheck(JSONObject item) {
        JSONObject embedded = item.optJSONObject("toolCheck");
        JSONObject context = embedded == null ? null : embedded.optJSONObject("context");
        return store.toolCheckSessionMatches()
                ? store.withPendingGasCheck(store.latestInventoryToolCheck(ToolCheckPolicy.latestCachedGate(
                embedded, store.readToolCheck(context)))) : null;
    }

    private void ensureToolCheck(JSONObject item, Runnable continuation) { ensureToolCheck(item, continuation, false); }

    /**
     * Work may be recorded only when neither the carried item nor its copy in bootstrap sets
     * canExecute to false; a missing key counts as allowed. For example, a carried item without
     * the key and a bootstrap copy with false gives false. A null item gives false.
     */
    private boolean executionAllowed(JSONObject carried) {
        JSONObject saved = carried == null ? null : findWorkPackage(carried.optString("id"));
        return carried != null
                && (!carried.has("canExecute") || carried.optBoolean("canExecute"))
                && (saved == null || !saved.has("canExecute") || saved.optBoolean("canExecute"));
    }

    /**
     * Gate in front of every recording action. prepareOnly opens the tool-check screen straight
     * away instead of asking first. Each call takes a new ticket, so a later call makes an earlier
     * one's result stale.
     */
    private void ensureToolCheck(JSONObject item, Runnable continuation, boolean prepareOnly) {
        if (!executionAllowed(item)) {
            showDialog("View only", "This package is available to read. Your current account cannot record work on it.");
            return;
        }
        NativeNavigationPolicy.Ticket ticket = navigation.request(api.authenticatedActor());
        if (!currentNavigation(ticket, true)) return;
        // Offline, the cached state is used without any request.
        if (NativeConnectivity.isOffline(this)) {
            applyToolCheck(item, cachedToolCheck(item), continuation, ticket, prepareOnly);
            return;
        }
        new Thread(() -> {
            try {
                if (!currentNavigation(ticket, true)) return;
                // Fetches the current tool check for this package, saves it to the store, and
                // shows it with any pending gas check applied on top.
                JSONObject fresh = api.getOwnedJson("/api/mobile/native/tool-check?workPackageId="
                        + Uri.encode(item.optString("id")), ticket.actor, 20_000);
                if (!currentNavigation(ticket, true)) return;
                store.saveToolCheck(fresh);
                JSONObject display = store.withPendingGasCheck(fresh);
                runOnUiThread(() -> applyToolCheck(item, display, continuation, ticket, prepareOnly));
            } catch (ApiClient.ApiException e) {
                // A server refusal that includes a toolCheck payload is treated as a blocking
                // state and offers the check. Any other API error only shows its message.
                JSONObject blocked = e.payload == null ? null : e.payload.optJSONObject("toolCheck");
                runOnUiThread(() -> {
                    if (!currentNavigation(ticket, true)) return;
                    if (blocked != null) applyToolCheck(item, blocked, continuation, ticket, prepareOnly);
                    else showDialog("Tool check unavailable", e.getMessage());
                });
            } catch (Exception e) {
                // Network and other failures fall back to the cached state, read on this
                // background thread.
                JSONObject cached = cachedToolCheck(item);
                runOnUiThread(() -> applyToolCheck(item, cached, continuation, ticket, prepareOnly));
            }
        }).start();
    }

    /**
     * Checks the permission again once the state is known, then stores the state on the item. An
     * accepted state runs the action. Otherwise the tool check opens directly in prepareOnly mode,
     * or a prompt offers it.
     */
    private void applyToolCheck(JSONObject item, JSONObject state, Runnable continuation,
            NativeNavigationPolicy.Ticket ticket, boolean prepareOnly) {
        if (currentNavigation(ticket, true) && !executionAllowed(item)) {
            showDialog("View only", "This package is available to read. Your current account cannot record work on it.");
            return;
        }
        if (!currentNavigation(ticket, true)) return;
        // Keeping the state on the item lets cachedToolCheck find it later as the embedded check.
        if (state != null) try { item.put("toolCheck", state); } catch (Exception ignored) {}
        if (ToolCheckPolicy.allows(state, Instant.now())) { continuation.run(); return; }
        if (prepareOnly) { openToolCheck(item, state, continuation, ticket); return; }
        // Only one prompt is kept; an older one is dismissed first.
        if (toolCheckPrompt != null) toolCheckPrompt.dismiss();
        toolCheckPrompt = new AlertDialog.Builder(this)
                .setTitle("Tool check required before recording work")
                .setMessage("Your sheet stays open. Confirm the tools for this shift and location before saving answers, adding evidence or submitting this work. The published procedure requirements remain in place.")
                .setNegativeButton("Keep editing", null)
                .setPositiveButton("Complete tool check", (dialog, which) -> {
                    if (currentNavigation(ticket, true)) openToolCheck(item, state, continuation, ticket); })
                .show();
    }

    /**
     * The item, action and ticket are stored for the result callback to consume, and the current
     * state is passed along so the tool-check screen can start from it.
     */
    private void openToolCheck(JSONObject item, JSONObject state, Runnable continuation,
            NativeNavigationPolicy.Ticket ticket) {
        if (!currentNavigation(ticket, true)) return;
        pendingToolItem = item;
        pendingToolContinue = continuation;
        pendingToolNavigation = ticket;
        Intent intent = new Intent(this, ToolCheckActivity.class).putExtra("workPackageId", item.optString("id"));
        if (state != null) intent.putExtra("toolCheck", state.toString());
        toolCheckLauncher.launch(intent);
    }

    /**
     * Renders the package: header, optional work clock and DPR link, step progress, one card per
     * visible step, and the sign button when the sheet is editable. The download actor is kept for
     * the read-only step views.
     */
    private void showPackageReady(JSONObject item) {
        setPage();
        boolean readOnly = NativeWorkListPolicy.readOnly(item);
        String workActor = store.downloadActor();
        Button back = secondary("← Assigned work"); back.setOnClickListener(ignored -> showHome()); page.addView(back);
        JSONObject template = item.optJSONObject("template");
        // Without a template, only the back button is shown.
        if (template == null) return;
        JSONObject activity = item.optJSONObject("activity");
        String sectionTitle = activity == null ? template.optString("name", "Field work")
                : activity.optString("name", template.optString("name", "Field work"));
        // The package is saved as the current work context each time it opens.
        store.saveWorkContext(item);
        page.addView(space(10)); page.addView(label(item.optString("location", "Work package")
                + (item.optString("cable", "").isEmpty() ? "" : " · Cable " + item.optString("cable")), 14, true, TEAL));
        page.addView(label(template.optString("name", "Template"), 28, true, INK));
        page.addView(label("Revision " + template.optString("revision", "") + " · " + NativeWorkListPolicy.label(item), 14, false, MUTED));
        // The clock is shown only on editable, non-function packages. Its callback goes through
        // the tool check in prepareOnly mode.
        if (!readOnly && !item.optBoolean("functionExecution", false)) page.addView(new WorkClockView(this, item, api, store,
                runnable -> ensureToolCheck(item, runnable, true)));
        Button transfer = secondary("Transfer / downtime / DPR timeline");
        transfer.setOnClickListener(ignored -> { Intent intent = new Intent(this, DprActivity.class);
            intent.putExtra("teamDpr", true); intent.putExtra("vesselDpr", false);
            intent.putExtra("projectId", item.optString("projectId")); intent.putExtra("workPackageId", item.optString("id"));
            launchModule(intent); });
        LinearLayout.LayoutParams transferParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        transferParams.setMargins(0, dp(10), 0, dp(4));
        if (!readOnly) page.addView(transfer, transferParams);
        String procedureLabel = template.optJSONObject("controlledProcedure") == null
                ? "Controlled procedure not linked" : template.optJSONObject("controlledProcedure").optString("label", "Controlled procedure not linked");
        TextView procedure = label("Procedure: " + procedureLabel, 13, true, TEAL);
        procedure.setPadding(0, dp(6), 0, 0); page.addView(procedure);
        JSONArray sections = template.optJSONArray("sections");
        // Responses are keyed by stepId; if two share an id, the later one is used.
        JSONArray responses = item.optJSONArray("responses");
        Map<String, JSONObject> responseByStep = new HashMap<>();
        if (responses != null) for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.optJSONObject(i);
            if (response != null) responseByStep.put(response.optString("stepId"), response);
        }
        // Every non-null step is counted, including steps that are hidden later, with completion
        // judged by NativeStepGatePolicy.
        int totalSteps = 0; int completed = 0;
        if (sections != null) for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i); JSONArray steps = section == null ? null : section.optJSONArray("steps");
            if (steps == null) continue;
            for (int s = 0; s < steps.length(); s++) { JSONObject step = steps.optJSONObject(s); if (step == null) continue; totalSteps++;
                    completed += NativeStepGatePolicy.complete(item, step) ? 1 : 0;
            }
        }
        LinearLayout progressCard = card();
        JSONObject gate = item.optJSONObject("gate");
        // A totalSteps value from the server gate replaces the local count. The bar maximum is at
        // least 1, so zero steps shows an empty bar.
        if (gate != null) totalSteps = gate.optInt("totalSteps", totalSteps);
        progressCard.addView(label(completed + " of " + totalSteps + " controlled steps complete", 15, true, INK));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(Math.max(1, totalSteps));
        bar.setProgress(completed); bar.setProgressTintList(ColorStateList.valueOf(TEAL));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)); barParams.setMargins(0, dp(10), 0, dp(4));
        progressCard.addView(bar, barParams);
        progressCard.addView(label(readOnly ? "Submitted answers and evidence remain available for review." : "Save each step and its evidence. Submit the package when ready for review.", 13, false, MUTED));
        page.addView(progressCard);
        if (sections != null) for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i); if (section == null) continue;
            TextView heading = label(section.optString("title", "Section"), 20, true, INK);
            heading.setPadding(0, dp(22), 0, dp(8)); page.addView(heading);
            JSONArray steps = section.optJSONArray("steps"); if (steps == null) continue;
            for (int s = 0; s < steps.length(); s++) {
                JSONObject step = steps.optJSONObject(s); if (step == null || !NativeStepGatePolicy.visible(item, step)) continue;
                JSONObject response = responseByStep.get(step.optString("id"));
                LinearLayout card = card();
                // The trailing three characters " · " are cut, so a step with both flags shows
                // "HOLD POINT · WITNESS".
                String requirementPrefix = (step.optBoolean("holdPoint") ? "HOLD POINT · " : "")
                        + (step.optBoolean("witnessPoint") ? "WITNESS · " : "");
                if (!requirementPrefix.isEmpty()) card.addView(label(requirementPrefix.substring(0, requirementPrefix.length() - 3),
                        11, true, Color.rgb(170, 83, 0)));
                card.addView(label(step.optString("title", "Step"), 18, true, INK));
                String instruction = step.optString("instruction", "");
                if (!instruction.isEmpty()) card.addView(label(instruction, 14, false, MUTED));
                JSONArray measurements = step.optJSONArray("measurements");
                if (measurements != null && measurements.length() > 0) {
                    for (int m = 0; m < measurements.length(); m++) {
                        JSONObject measurement = measurements.optJSONObject(m); if (measurement == null) continue;
                        card.addView(label(measurementSummary(measurement), 13, true, TEAL));
                    }
                }
                // Required photos are the sum of minCount over required evidence rules, with 1
                // when minCount is absent. For example, rules with minCount 2 and with no minCount
                // give 3.
                int requiredEvidence = 0; JSONArray evidence = step.optJSONArray("evidence");
                if (evidence != null) for (int e = 0; e < evidence.length(); e++) {
                    JSONObject requirement = evidence.optJSONObject(e);
                    if (requirement != null && requirement.optBoolean("required")) requiredEvidence += requirement.optInt("minCount", 1);
                }
                String status = NativeStepGatePolicy.responseLabel(response);
                // For example "Saved · 1/3 photos", where the first part comes from
                // NativeStepGatePolicy.responseLabel.
                if (requiredEvidence > 0) status += " · " + NativeStepGatePolicy.totalEvidence(response) + "/" + requiredEvidence + " photos";
                TextView state = label(status, 13, true, NativeStepGatePolicy.complete(item, step) ? Color.rgb(15, 128, 78) : MUTED); state.setPadding(0, dp(6), 0, 0);
                card.addView(state);
                Button open = readOnly ? secondary("View recorded answers") : primary("Open item");
                LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); openParams.setMargins(0, dp(12), 0, 0);
                card.addView(open, openParams);
                // Read-only sheets open the recorded answers for the tapped step. Editable sheets
                // open the editor with the response held when the page was drawn.
                open.setOnClickListener(ignored -> {
                    if (readOnly) showSavedWork(item.optString("id"), workActor, step.optString("id"));
                    else showStepEditor(item, step, response);
                }); page.addView(card);
            }
        }
        // Read-only sheets end here, without the sign button.
        if (readOnly) {
            page.addView(label("Saved report · read only. Approval remains with the appointed office reviewer.", 14, true, INK));
            return;
        }
        Button sign = primary("Sign & send report");
        LinearLayout.LayoutParams signParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); signParams.setMargins(0, dp(24), 0, 0);
        page.addView(sign, signParams);
        sign.setOnClickListener(ignored -> submitPackage(item, sign));
    }

    /**
     * Opens a submitted sheet from the store. Data reloads if another account's data is stored or
     * the package is gone. The sheet goes home with a notice if it was reopened, and to the whole
     * package when exactStepId is null or not found.
     */
    private void showSavedWork(String packageId, String expectedActor, String exactStepId) {
        if (!expectedActor.equals(store.downloadActor())) { loadBootstrap(false); return; }
        JSONObject fresh = store.readBootstrap(); JSONObject item = ReportingPolicy.byId(fresh == null ? null
                : fresh.optJSONArray("workPackages"), packageId);
        if (item == null) { loadBootstrap(false); return; } bootstrap = fresh;
        if (!NativeWorkListPolicy.readOnly(item)) { showHomeWithBanner("This sheet is open again. Check the returned work before continuing."); return; }
        if (exactStepId == null) { showPackage(item); return; }
        JSONObject workTemplate = item.optJSONObject("template"); JSONArray sections = workTemplate == null ? null : workTemplate.optJSONArray("sections");
        JSONObject matchedStep = null;
        // If ids repeat, the last matching step and the last matching response are used.
        if (sections != null) for (int s = 0; s < sections.length(); s++) { JSONArray steps = sections.optJSONObject(s) == null ? null : sections.optJSONObject(s).optJSONArray("steps");
            if (steps != null) for (int i = 0; i < steps.length(); i++) if (steps.optJSONObject(i) != null && exactStepId.equals(steps.optJSONObject(i).optString("id"))) matchedStep = steps.optJSONObject(i);
        }
        if (matchedStep == null) { showPackage(item); return; }
        JSONArray responses = item.optJSONArray("responses"); JSONObject response = null;
        if (responses != null) for (int i = 0; i < responses.length(); i++) if (responses.optJSONObject(i) != null && exactStepId.equals(responses.optJSONObject(i).optString("stepId"))) response = responses.optJSONObject(i);
        showRecordedStep(item, matchedStep, response, expectedActor);
    }

    /**
     * Read-only view of one response. The value is printed as JSON indented by two spaces, and a
     * JSON printing failure shows a fallback line instead.
     */
    private void showRecordedStep(JSONObject item, JSONObject step, JSONObject response, String expectedActor) {
        setPage();
        Button back = secondary("← Saved sheet"); back.setOnClickListener(ignored -> showSavedWork(item.optString("id"), expectedActor, null)); page.addView(back);
        page.addView(label(step.optString("title", "Recorded step"), 24, true, INK));
        page.addView(label(NativeWorkListPolicy.label(item), 14, true, INK));
        page.addView(label("Recorded answers · read only", 16, true, INK));
        try { JSONObject value = response == null ? null : response.optJSONObject("value");
            page.addView(label(value == null ? "No recorded values downloaded." : value.toString(2), 15, false, INK));
        } catch (Exception error) { page.addView(label("Recorded values could not be displayed. Refresh the saved report.", 15, false, INK)); }
        page.addView(label("Recorded photos: " + NativeStepGatePolicy.totalEvidence(response), 14, true, INK));
        page.addView(label("The sheet, source answers and photos remain retained. No work, sync or approval state is changed by viewing this report.", 14, false, MUTED));
    }

    private void showStepEditor(JSONObject item, JSONObject step, JSONObject existingResponse) {
        showStepEditorReady(item, step, existingResponse);
    }

    /**
     * Builds the form for one step. Each control is registered in a StepEditor under its field
     * key, so saveStepReady can read them back later.
     */
    private void showStepEditorReady(JSONObject item, JSONObject step, JSONObject existingResponse) {
        setPage();
        JSONObject activity = item.optJSONObject("activity");
        String sectionTitle = (activity == null ? item.optJSONObject("template") : activity).optString("name", "Field work");
        store.saveWorkContext(item);
        Button back = secondary("← Work"); back.setOnClickListener(ignored -> showPackage(item)); page.addView(back);
        page.addView(space(10)); page.addView(label(step.optString("title", "Work item"), 27, true, INK));
        Button ask = secondary("Explain this step · teach AI");
        ask.setOnClickListener(ignored -> {
            Intent intent = new Intent(this, ClearCurrentAiActivity.class);
            intent.putExtra("projectId", item.optString("projectId", ""));
            intent.putExtra("question", "Explain " + step.optString("title", "this step") + " for "
                    + item.optString("location", "this location") + ", work package " + item.optString("id", "")
                    + ". Follow authorised procedure facts and identify anything unknown. Never change acceptance criteria or approvals. I may teach an execution preference afterwards.");
            launchModule(intent);
        });
        page.addView(ask);
        String instruction = step.optString("instruction", "");
        if (!instruction.isEmpty()) {
            TextView help = label(instruction, 15, false, MUTED); help.setPadding(0, dp(6), 0, dp(14)); page.addView(help);
        }

        StepEditor editor = new StepEditor(item, step, existingResponse);
        JSONObject existingValue = existingResponse == null ? null : existingResponse.optJSONObject("value");
        JSONObject existingFields = existingValue == null ? null : existingValue.optJSONObject("fields");
        JSONObject existingMeasurements = existingValue == null ? null : existingValue.optJSONObject("measurements");
        JSONArray personnel = item.optJSONArray("personnel");
        JSONObject signedInUser = bootstrap.optJSONObject("user");
        // A performer choice appears only for TEAM accounts when the package lists personnel.
        // Position i+1 stands for person i because position 0 is the placeholder, and a stored
        // performed_by id preselects that person.
        if (signedInUser != null && "TEAM".equals(signedInUser.optString("accountType"))
                && personnel != null && personnel.length() > 0) {
            page.addView(fieldTitle("Performed by *"));
            Spinner performer = new Spinner(this);
            List<String> names = new ArrayList<>(); names.add("Select team member");
            for (int i = 0; i < personnel.length(); i++) names.add(personnel.optJSONObject(i).optString("displayName"));
            performer.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            JSONObject people = existingValue == null ? null : existingValue.optJSONObject("people");
            JSONObject selectedPerformer = people == null ? null : people.optJSONObject("performed_by");
            if (selectedPerformer != null) { String selectedId = selectedPerformer.optString("id");
                for (int i = 0; i < personnel.length(); i++) if (selectedId.equals(personnel.optJSONObject(i).optString("id"))) performer.setSelection(i + 1); }
            editor.performer = performer; editor.personnel = personnel;
            page.addView(performer);
        }

        JSONArray fieldDefinitions = step.optJSONArray("fieldDefinitions");
        if (fieldDefinitions != null) {
            for (int i = 0; i < fieldDefinitions.length(); i++) {
                JSONObject definition = fieldDefinitions.optJSONObject(i); if (definition == null) continue;
                // Keys default to field_<index>. The procedure reference and revision fields are
                // skipped, so they are not shown or saved from this form.
                String key = definition.optString("key", "field_" + i);
                if ("procedure_ref".equalsIgnoreCase(key) || "procedure_revision".equalsIgnoreCase(key)) continue;
                // The type comes from the definition, else from the step's responseType, else
                // TEXT, and is upper-cased before comparison.
                String type = definition.optString("type", step.optString("responseType", "TEXT")).toUpperCase(Locale.ROOT);
                String labelText = definition.optString("label", key) + (definition.optBoolean("required") ? " *" : "");
                page.addView(fieldTitle(labelText));
                View control;
                if ("YES_NO".equals(type) || "BOOLEAN".equals(type)) {
                    Spinner choice = new Spinner(this);
                    choice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Select", "Yes", "No"}));
                    if (existingFields != null && existingFields.has(key)) {
                        Object stored = existingFields.opt(key);
                        // Stored true, "yes" or "true" selects Yes (1), and false, "no" or "false"
                        // selects No (2), ignoring case. Any other value leaves the placeholder.
                        // This reads both the "Yes"/"No" strings and the booleans that
                        // saveStepReady writes.
                        int selected = Boolean.TRUE.equals(stored) || "YES".equalsIgnoreCase(String.valueOf(stored)) || "TRUE".equalsIgnoreCase(String.valueOf(stored)) ? 1
                                : (Boolean.FALSE.equals(stored) || "NO".equalsIgnoreCase(String.valueOf(stored)) || "FALSE".equalsIgnoreCase(String.valueOf(stored)) ? 2 : 0);
                        choice.setSelection(selected);
                    }
                    control = choice;
                } else if ("SELECT".equals(type) || "CHOICE".equals(type)) {
                    // Object options show their label, or their value when there is no label. The
                    // stored text must equal a label exactly to be preselected, because saving
                    // writes the selected label.
                    JSONArray options = definition.optJSONArray("options"); List<String> labels = new ArrayList<>(); labels.add("Select");
                    if (options != null) for (int o = 0; o < options.length(); o++) {
                        Object option = options.opt(o); labels.add(option instanceof JSONObject ? ((JSONObject) option).optString("label", ((JSONObject) option).optString("value", ""))
                                : String.valueOf(option));
                    }
                    Spinner choice = new Spinner(this); choice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
                    int selected = labels.indexOf(existingFields == null ? "" : existingFields.optString(key, "")); if (selected >= 0) choice.setSelection(selected);
                    control = choice;
                } else if ("SIGNATURE".equals(type)) {
                    // The wrapper card is added to the page, but the pad is what gets registered.
                    // continue skips the common addView below, which would otherwise add the pad a
                    // second time.
                    SignaturePad pad = new SignaturePad(this);
                    if (existingFields != null && existingFields.has(key)) pad.setExistingValue(existingFields.optString(key, ""));
                    LinearLayout signature = new LinearLayout(this); signature.setOrientation(LinearLayout.VERTICAL);
                    FieldUi.card(signature, LIGHT); signature.setPadding(dp(8), dp(8), dp(8), dp(8));
                    signature.addView(pad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)));
                    Button clear = secondary("Clear signature"); clear.setOnClickListener(ignored -> pad.clear());
                    signature.addView(clear); page.addView(signature); control = pad;
                    editor.fields.put(key, control); editor.fieldTypes.put(key, type); continue;
                } else {
                    // NUMBER and DECIMAL fields get a signed decimal keypad. TEXTAREA and
                    // LONG_TEXT fields get at least three lines.
                    EditText text = input("", false, "NUMBER".equals(type) || "DECIMAL".equals(type));
                    if ("TEXTAREA".equals(type) || "LONG_TEXT".equals(type)) text.setMinLines(3);
                    if (existingFields != null && existingFields.has(key)) text.setText(String.valueOf(existingFields.opt(key)));
                    control = text;
                }
                editor.fields.put(key, control); editor.fieldTypes.put(key, type); page.addView(control);
            }
        }

        // Measurement inputs are keyed by name; if two measurements share a name, only the last
        // input is kept and saved.
        JSONArray measurements = step.optJSONArray("measurements");
        if (measurements != null && measurements.length() > 0) {
            TextView heading = label("Measurements", 20, true, INK); heading.setPadding(0, dp(22), 0, dp(4)); page.addView(heading);
            for (int i = 0; i < measurements.length(); i++) {
                JSONObject measurement = measurements.optJSONObject(i); if (measurement == null) continue;
                String name = measurement.optString("name", "Measurement");
                page.addView(fieldTitle(measurementSummary(measurement) + " *"));
                EditText value = input("Enter value", false, true);
                if (existingMeasurements != null && existingMeasurements.has(name)) value.setText(String.valueOf(existingMeasurements.opt(name)));
                editor.measurements.put(name, value); page.addView(value);
            }
        }

        // passWhen is true unless the step config explicitly sets it otherwise. In simple yes/no
        // mode the result comes from the answer in criteriaField, so no Pass/Fail spinner is
        // shown.
        JSONObject config = step.optJSONObject("config");
        editor.simpleYesNo = config != null && config.optBoolean("simpleYesNo", false);
        editor.criteriaField = config == null ? "" : config.optString("criteriaField", "");
        editor.passWhen = config == null || !config.has("passWhen") || config.optBoolean("passWhen", true);
        if (!editor.simpleYesNo) {
            page.addView(fieldTitle("Result *"));
            Spinner result = new Spinner(this);
            result.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Select", "Pass", "Fail"}));
            // Only the exact strings PASS and FAIL preselect a result.
            if (existingValue != null) {
                String stored = existingValue.optString("criteria", "");
                result.setSelection("PASS".equals(stored) ? 1 : ("FAIL".equals(stored) ? 2 : 0));
            }
            editor.result = result; page.addView(result);
        }

        page.addView(fieldTitle("Comment"));
        EditText comment = input("Optional comment", false, false); comment.setMinLines(2);
        if (existingValue != null) comment.setText(existingValue.optString("comment", ""));
        editor.comment = comment; page.addView(comment);
        // In simple mode, the comment is among the views shown only after a failing answer.
        if (editor.simpleYesNo) editor.conditionalViews.add(comment);

        JSONArray evidence = step.optJSONArray("evidence");
        if (evidence != null && evidence.length() > 0) {
            TextView heading = label("Evidence photographs", 20, true, INK); heading.setPadding(0, dp(22), 0, dp(6)); page.addView(heading);
            for (int i = 0; i < evidence.length(); i++) {
                JSONObject requirement = evidence.optJSONObject(i); if (requirement == null) continue;
                String evidenceLabel = requirement.optString("label", "Evidence photo");
                LinearLayout evidenceBlock = vertical();
                evidenceBlock.addView(label(evidenceLabel + (requirement.optBoolean("required") ? " *" : ""), 15, true, INK));
                String guidance = requirement.optString("instructionText", "");
                if (!guidance.isEmpty()) evidenceBlock.addView(label(guidance, 13, false, MUTED));
                Object reference = requirement.opt("referencePhotoUrl");
                JSONObject publishedTemplate = item.optJSONObject("template");
                // A reference photo already cached for this actor, package, template version and
                // rule also enables the example button, even without a URL.
                boolean saved = new ReferencePhotoCache(this).hasStored(api.authenticatedActor(), item.optString("projectId"), item.optString("id"),
                        publishedTemplate == null ? "" : publishedTemplate.optString("versionId"), requirement.optString("id"));
                if (reference instanceof String && !((String) reference).isEmpty() || saved) {
                    Button example = secondary("View example photo"); example.setOnClickListener(ignored -> showReferencePhoto(item, requirement, evidenceLabel, example));
                    LinearLayout.LayoutParams exampleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); exampleParams.setMargins(0, dp(6), 0, 0);
                    evidenceBlock.addView(example, exampleParams);
                }
                Button takePhoto = secondary("Take photo");
                // The step is saved as a draft first, through the tool check, and the camera
                // starts only after that save finishes. Typed answers are therefore stored before
                // the app leaves the screen.
                takePhoto.setOnClickListener(ignored -> saveStep(editor, false, () -> launchCamera(item.optString("id"), step.optString("id"),
                        requirement.optString("id"), evidenceLabel)));
                LinearLayout.LayoutParams takeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); takeParams.setMargins(0, dp(6), 0, dp(10));
                evidenceBlock.addView(takePhoto, takeParams);
                Button selectPhoto = secondary("Add existing photo");
                selectPhoto.setOnClickListener(ignored -> saveStep(editor, false, () -> launchPhotoPicker(item.optString("id"), step.optString("id"),
                        requirement.optString("id"), evidenceLabel)));
                evidenceBlock.addView(selectPhoto); page.addView(evidenceBlock);
                // In simple mode, optional evidence hides with the comment, while required
                // evidence stays visible.
                if (editor.simpleYesNo && !requirement.optBoolean("required")) editor.conditionalViews.add(evidenceBlock);
            }
        }
        if (editor.simpleYesNo) configureSimpleYesNoVisibility(editor);

        LinearLayout actions = horizontal(); actions.setPadding(0, dp(18), 0, 0);
        Button draft = secondary("Save draft"); Button complete = primary("Save & complete step");
        actions.addView(draft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        okParams.setMargins(dp(8), 0, 0, 0); actions.addView(complete, okParams); page.addView(actions);
        // The store is re-read after saving, a draft too, so a reopened step shows what was saved.
        // The confirmed copy is shown if found; otherwise the data reloads.
        Runnable showSaved = () -> {
            // The stored data is read first. The saved package is then found in it by id, and if
            // it is not found the data reloads.
            JSONObject fresh = store.readBootstrap();
            if (fresh != null) bootstrap = fresh;
                JSONObject confirmed = findWorkPackage(item.optString("id"));
                if (confirmed != null) showPackage(confirmed);
                else loadBootstrap(false);
        };
        // Draft and complete share the same save path; only complete runs the gate checks before
        // sending.
        draft.setOnClickListener(ignored -> saveStep(editor, false, showSaved));
        complete.setOnClickListener(ignored -> saveStep(editor, true, showSaved));
        // Status and validation text for saveStepReady is written to this label.
        editor.message = label("", 14, true, Color.rgb(150, 45, 35)); editor.message.setPadding(0, dp(12), 0, 0);
        page.addView(editor.message);
    }

    /**
     * Loads the example photo in the background. The cache is read first, and on a miss the photo
     * is downloaded and read again. The button stays disabled until the result comes back for the
     * same, still signed-in actor.
     */
    private void showReferencePhoto(JSONObject item, JSONObject requirement, String evidenceLabel, Button button) {
        String expectedActor = api.authenticatedActor();
        JSONObject publishedTemplate = item.optJSONObject("template");
        String expectedVersion = publishedTemplate == null ? "" : publishedTemplate.optString("versionId");
        button.setEnabled(false);
        new Thread(() -> {
            Bitmap bitmap = null; String error = "";
            try {
                ReferencePhotoCache cache = new ReferencePhotoCache(this);
                byte[] bytes = null;
                try { bytes = cache.read(expectedActor, item.optString("projectId"), item.optString("id"), expectedVersion, requirement.optString("id")); }
                catch (Exception reused) { bytes = null; }
                if (bytes == null) { cache.download(expectedActor, item.optString("projectId"), item.optString("id"), expectedVersion, requirement.optString("id")); bytes = cache.read(expectedActor, item.optString("projectId"), item.optString("id"), expectedVersion, requirement.optString("id")); }
                if (bytes == null) throw new IOException("Example photo is not retained yet");
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // Images with no size, or with more than 80,000,000 pixels, are refused before
                // full decoding.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 80_000_000L)
                    throw new IllegalArgumentException("Example photo dimensions are unsupported");
                // The sample size doubles until both sides are at most 2048 pixels. For example,
                // 6000×4000 gives 2 (3000×2000, still too wide) and then 4 (1500×1000).
                BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = 1;
                while (bounds.outWidth / decode.inSampleSize > 2048 || bounds.outHeight / decode.inSampleSize > 2048) decode.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                if (bitmap == null) throw new IllegalArgumentException("Example photo cannot be displayed");
            } catch (Exception e) { error = NativeConnectivity.isOffline(this)
                    ? "Example not downloaded yet. Connect once and open this work before going offshore."
                    : "This published example is unavailable. Retry when connected; your work remains saved."; }
            Bitmap loadedBitmap = bitmap; String loadedError = error;
            runOnUiThread(() -> {
                // When the activity is gone or the account changed, the bitmap is recycled and no
                // dialog appears.
                if (isFinishing() || isDestroyed() || !expectedActor.equals(api.authenticatedActor())) {
                    if (loadedBitmap != null) loadedBitmap.recycle(); return; }
                button.setEnabled(true); AlertDialog.Builder build = new AlertDialog.Builder(this)
                        .setTitle(evidenceLabel).setPositiveButton("Close", null);
                if (loadedBitmap == null) { build.setMessage(loadedError).show(); return; }
                ImageView image = new ImageView(this); image.setImageBitmap(loadedBitmap); image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(dp(12), dp(12), dp(12), dp(12));
                // The bitmap is released when the dialog is dismissed. The button label then shows
                // that the example is stored offline.
                build.setView(image).setOnDismissListener(ignored -> { image.setImageDrawable(null); loadedBitmap.recycle(); }).show();
                button.setText("View example photo · saved offline");
            });
        }, "fieldops-example-photo").start();
    }

    /**
     * Shows or hides the conditional views according to the criteria answer. Nothing happens
     * unless the criteria field is a Spinner.
     */
    private void configureSimpleYesNoVisibility(StepEditor editor) {
        View raw = editor.fields.get(editor.criteriaField); if (!(raw instanceof Spinner)) return;
        // Conditional views appear only when the chosen answer does not meet the pass condition.
        Spinner criteria = (Spinner) raw; Runnable refresh = () -> {
            boolean selected = criteria.getSelectedItemPosition() > 0;
            // The views show only when an answer is chosen and (answer is Yes) differs from
            // passWhen. For example, with passWhen true, choosing No shows the comment and
            // optional photos, while the placeholder hides them.
            boolean triggered = selected && ((criteria.getSelectedItemPosition() == 1) != editor.passWhen);
            for (View view : editor.conditionalViews) view.setVisibility(triggered ? View.VISIBLE : View.GONE);
        };
        criteria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) { refresh.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { refresh.run(); }
        }); refresh.run();
    }

    /**
     * The draft or completion save waits for an accepted tool check.
     */
    private void saveStep(StepEditor editor, boolean complete, Runnable afterSave) {
        ensureToolCheck(editor.item, () -> saveStepReady(editor, complete, afterSave));
    }

    /**
     * Collects the form into a response, checks it against the step gate when completing, adds the
     * performer, and sends a PUT with the actor captured at the start. Retryable failures are
     * queued offline.
     */
    private void saveStepReady(StepEditor editor, boolean complete, Runnable afterSave) {
        try {
            String actor = api.authenticatedActor();
            JSONObject fields = new JSONObject();
            for (Map.Entry<String, View> entry : editor.fields.entrySet()) {
                String key = entry.getKey(); View view = entry.getValue(); String type = editor.fieldTypes.get(key);
                // Blank text and an undrawn, empty signature are left out rather than sent as
                // empty strings.
                if (view instanceof EditText) { String value = ((EditText) view).getText().toString().trim();
                    if (!value.isEmpty()) fields.put(key, value);
                } else if (view instanceof SignaturePad) { String value = ((SignaturePad) view).toValue();
                    if (!value.isEmpty()) fields.put(key, value);
                } else if (view instanceof Spinner) { int position = ((Spinner) view).getSelectedItemPosition();
                    // Yes/no spinners save "Yes"/"No" in simple mode and true/false otherwise.
                    // Other spinners save the selected label, and the placeholder saves nothing.
                    if (position > 0) fields.put(key, "YES_NO".equals(type) || "BOOLEAN".equals(type)
                            ? (editor.simpleYesNo ? (position == 1 ? "Yes" : "No") : position == 1) : String.valueOf(((Spinner) view).getSelectedItem()));
                }
            }
            JSONObject measurements = new JSONObject();
            for (Map.Entry<String, EditText> entry : editor.measurements.entrySet()) {
                String value = entry.getValue().getText().toString().trim();
                if (!value.isEmpty()) measurements.put(entry.getKey(), value);
            }
            JSONObject response = new JSONObject();
            response.put("fields", fields); response.put("measurements", measurements);
            String criteria = "";
            // In simple mode the criteria is PASS when (answer is "Yes") equals passWhen, and FAIL
            // otherwise. It stays empty until the criteria field is answered.
            if (editor.simpleYesNo) {
                if (!editor.criteriaField.isEmpty() && fields.has(editor.criteriaField)) {
                    boolean answerIsYes = "Yes".equalsIgnoreCase(fields.optString(editor.criteriaField, ""));
                    criteria = answerIsYes == editor.passWhen ? "PASS" : "FAIL";
                }
            } else if (editor.result != null) criteria = editor.result.getSelectedItemPosition() == 1 ? "PASS"
                    : (editor.result.getSelectedItemPosition() == 2 ? "FAIL" : "");
            response.put("criteria", criteria); response.put("comment", editor.comment.getText().toString().trim());
            // Completion is checked against the latest stored copy of the package. A failed check
            // shows every issue and sends nothing; drafts skip this check.
            if (complete) {
                JSONObject latestBootstrap = store.readBootstrap();
                JSONObject latestItem = editor.item;
                JSONArray latestPackages = latestBootstrap == null ? null : latestBootstrap.optJSONArray("workPackages");
                if (latestPackages != null) for (int i = 0; i < latestPackages.length(); i++) {
                    JSONObject candidate = latestPackages.optJSONObject(i);
                    if (candidate != null && editor.item.optString("id").equals(candidate.optString("id"))) { latestItem = candidate; break; }
                }
                JSONObject existing = NativeStepGatePolicy.response(latestItem, editor.step.optString("id"));
                // A copy of the existing response is made through its string form, so the stored
                // response is not changed by the preview.
                JSONObject preview = existing == null ? new JSONObject() : new JSONObject(existing.toString());
                preview.put("status", "COMPLETED").put("value", response);
                List<String> issues = NativeStepGatePolicy.issues(editor.step, preview);
                if (!issues.isEmpty()) { editor.message.setText(String.join("\n", issues)); return; }
            }
            if (editor.performer != null) {
                int selected = editor.performer.getSelectedItemPosition();
                if (selected > 0 && editor.personnel != null) {
                    // The spinner position minus one selects the person, because position 0 is the
                    // placeholder.
                    JSONObject personnel = editor.personnel.optJSONObject(selected - 1);
                    JSONObject people = new JSONObject();
                    JSONObject performer = new JSONObject();
                    performer.put("id", personnel.optString("id"));
                    performer.put("displayName", personnel.optString("displayName"));
                    people.put("performed_by", performer); response.put("people", people);
                }
            }
            JSONObject body = new JSONObject(); body.put("stepId", editor.step.optString("id")); body.put("value", response);
            body.put("status", complete ? "COMPLETED" : "OPEN");
            // A new idempotency key is made for each save. The queued retry reuses this same body,
            // so it carries the key of the attempt that failed.
            body.put("deviceSession", "native-android-0.9.30-pilot"); body.put("idempotencyKey", java.util.UUID.randomUUID().toString());
            String path = "/api/task-reports/" + editor.item.optString("id") + "/responses";
            editor.message.setText("Saving…");
            new Thread(() -> {
                try { JSONObject saved = api.sendOwnedJson("PUT", path, body, actor);
                    // The server version is copied onto the package object that the open screens
                    // share.
                    if (saved.has("serverVersion")) try { editor.item.put("serverVersion", saved.optInt("serverVersion")); } catch (Exception ignored) {}
                    runOnUiThread(() -> { editor.message.setText("Saved."); afterSave.run(); });
                } catch (ApiClient.ApiException e) {
                    // Statuses that NativeSyncPolicy treats as retryable, and any non-API failure,
                    // go to the offline queue. Other API errors show the server message.
                    if (NativeSyncPolicy.retryableStatus(e.status)) queueStep(path, body, editor, afterSave, actor);
                    else runOnUiThread(() -> editor.message.setText(e.getMessage()));
                } catch (Exception e) { queueStep(path, body, editor, afterSave, actor); }
            }).start();
        } catch (Exception e) { editor.message.setText("Unable to prepare this step: " + e.getMessage()); }
    }

    /**
     * Queues the PUT for the captured actor. On success the same follow-up runs as for an online
     * save; on failure only the message is shown.
     */
    private void queueStep(String path, JSONObject body, StepEditor editor, Runnable afterSave, String actor) {
        try { store.enqueueOwnedJson("PUT", path, body, actor);
            runOnUiThread(() -> { editor.message.setText("Saved offline. It will synchronise later."); afterSave.run(); });
        } catch (Exception e) { runOnUiThread(() -> editor.message.setText("Unable to save offline: " + e.getMessage())); }
    }

    /**
     * Submission waits for an accepted tool check, then NativeExecutionSignoff handles it and
     * reloads the data afterwards.
     */
    private void submitPackage(JSONObject item, Button button) {
        ensureToolCheck(item, () -> submitPackageReady(item, button));
    }

    private void submitPackageReady(JSONObject item, Button button) {
        NativeExecutionSignoff.open(this, item, api, store, button, () -> loadBootstrap(true));
    }

    /**
     * The package is looked up again by id in the current data before the tool check, and capture
     * stops if it is no longer there.
     */
    private void launchCamera(String packageId, String stepId, String requirementId, String caption) {
        JSONObject item = findWorkPackage(packageId);
        if (item == null) { showDialog("Work unavailable", "Refresh assigned work before capturing evidence."); return; }
        ensureToolCheck(item, () -> launchCameraReady(packageId, stepId, requirementId, caption));
    }

    /**
     * Makes a uniquely named JPEG in the app's evidence folder and shares it with the camera
     * through the FileProvider, with read and write grants. The pending fields are set only after
     * the URI is created, so a failure leaves no binding.
     */
    private void launchCameraReady(String packageId, String stepId, String requirementId, String caption) {
        try {
            File directory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Unable to create photo folder");
            pendingPhotoFile = new File(directory, "cc-" + java.util.UUID.randomUUID() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", pendingPhotoFile);
            pendingPhotoPackageId = packageId; pendingPhotoStepId = stepId;
            pendingPhotoRequirementId = requirementId; pendingPhotoCaption = caption;
            pendingPhotoActor = api.authenticatedActor();
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); capture.putExtra(MediaStore.EXTRA_OUTPUT, uri); capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraLauncher.launch(capture);
        } catch (Exception e) { showDialog("Camera unavailable", e.getMessage() == null ? "Unable to open the camera." : e.getMessage()); }
    }

    /**
     * The picker path does not create a file, so pendingPhotoFile is cleared before the other
     * fields are bound.
     */
    private void launchPhotoPicker(String packageId, String stepId, String requirementId, String caption) {
        JSONObject item = findWorkPackage(packageId);
        if (item == null) { showDialog("Work unavailable", "Refresh assigned work before selecting evidence."); return; }
        ensureToolCheck(item, () -> {
            pendingPhotoFile = null; pendingPhotoPackageId = packageId; pendingPhotoStepId = stepId;
            pendingPhotoRequirementId = requirementId; pendingPhotoCaption = caption;
            pendingPhotoActor = api.authenticatedActor();
            try { photoPickerLauncher.launch(NativePhotoIO.selectionIntent()); }
            catch (Exception e) { clearPhotoBinding(false); showDialog("Photo picker unavailable", "The Android photo selector could not be opened."); }
        });
    }

    /**
     * Only content URIs are accepted. The binding is copied to locals and cleared before the
     * background work, so another capture can start at once. The bytes are queued as PHOTO_LIBRARY
     * evidence for the actor that started the selection.
     */
    private void processSelectedPhoto(Uri source) {
        if (source == null || !"content".equals(source.getScheme())) {
            clearPhotoBinding(false); showDialog("Photo unavailable", "Choose a photo using the Android selector."); return;
        }
        String packageId = pendingPhotoPackageId; String stepId = pendingPhotoStepId;
        String requirementId = pendingPhotoRequirementId; String caption = pendingPhotoCaption;
        String actor = pendingPhotoActor;
        clearPhotoBinding(false);
        new Thread(() -> {
            try {
                byte[] bytes = NativePhotoIO.read(getContentResolver().openInputStream(source));
                org.json.JSONObject metadata = NativePhotoIO.metadata(bytes, "PHOTO_LIBRARY", stepId,
                        requirementId, caption, Instant.now());
                store.enqueueOwnedEvidence(packageId, metadata, metadata.getString("mimeType"), bytes, actor);
                runOnUiThread(() -> {
                    // The confirmation appears only while that same account is signed in. Errors
                    // are shown whatever account is signed in.
                    if (actor.equals(api.authenticatedActor())) {
                        showDialog("Photo retained", "Selected photo saved for this step. Upload starts automatically when connected. Original capture time is unknown; the existing Gallery photo is not copied again.");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showDialog("Photo error", e.getMessage()
                        == null ? "The selected photo could not be retained." : e.getMessage()));
            }
        }).start();
    }

    /**
     * Reads the captured file and queues it as CAMERA evidence for the capturing actor. The
     * temporary file is deleted only after the queueing succeeds.
     */
    private void processCapturedPhoto() {
        File capturedFile = pendingPhotoFile; if (capturedFile == null) return;
        String packageId = pendingPhotoPackageId; String stepId = pendingPhotoStepId;
        String requirementId = pendingPhotoRequirementId; String caption = pendingPhotoCaption;
        String actor = pendingPhotoActor;
        clearPhotoBinding(false);
        new Thread(() -> {
            try {
                byte[] bytes = NativePhotoIO.read(new FileInputStream(capturedFile));
                org.json.JSONObject metadata = NativePhotoIO.metadata(bytes, "CAMERA", stepId, requirementId,
                        caption, Instant.now());
                store.enqueueOwnedEvidence(packageId, metadata, metadata.getString("mimeType"), bytes, actor);
                capturedFile.delete();
                runOnUiThread(() -> {
                    if (!actor.equals(api.authenticatedActor())) return;
                    // From Android Q, or with the storage permission already granted, the Gallery
                    // copy is made at once. Otherwise the bytes wait for the permission result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        copyCameraToGallery(bytes, actor);
                    } else {
                        pendingGalleryBytes = bytes; pendingGalleryActor = actor;
                        galleryPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> showDialog("Photo error", e.getMessage()
                        == null ? "Unable to store this photo." : e.getMessage()));
            }
        }).start();
    }

    /**
     * Starts with the failure message and replaces it only when the copy succeeds. The dialog
     * appears only while the capturing account is still signed in.
     */
    private void copyCameraToGallery(byte[] bytes, String actor) {
        new Thread(() -> {
            String message = "Saved for upload on this device. The Gallery copy could not finish; your report photo has been retained.";
            try {
                NativePhotoIO.copyCameraToGallery(this, bytes);
                message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Saved for upload and saved in Gallery / Pictures / ClearCurrent. Upload starts automatically when connected."
                        : "Saved for upload and saved in Gallery / Pictures. Upload starts automatically when connected.";
            } catch (Exception ignored) {
                // The report photo stays retained; the fallback message is shown.
            }
            String finalMessage = message;
            runOnUiThread(() -> {
                if (actor.equals(api.authenticatedActor())) showDialog("Photo retained", finalMessage);
            });
        }).start();
    }

    /**
     * Clears every pending photo field. The capture file is deleted only when asked, which happens
     * for a cancelled or failed camera result.
     */
    private void clearPhotoBinding(boolean deleteCapturedFile) {
        if (deleteCapturedFile && pendingPhotoFile != null) pendingPhotoFile.delete();
        pendingPhotoFile = null; pendingPhotoPackageId = null; pendingPhotoStepId = null;
        pendingPhotoRequirementId = null; pendingPhotoCaption = null; pendingPhotoActor = null;
    }

    /**
     * The binding is saved only while a capture or selection is pending, so it survives the
     * activity being recreated during the camera or picker.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState);
        if (pendingPhotoActor != null) {
            outState.putString("photoActor", pendingPhotoActor); outState.putString("photoPackage", pendingPhotoPackageId);
            outState.putString("photoStep", pendingPhotoStepId); outState.putString("photoRule", pendingPhotoRequirementId);
            outState.putString("photoCaption", pendingPhotoCaption);
            if (pendingPhotoFile != null) outState.putString("photoFile", pendingPhotoFile.getAbsolutePath());
        }
    }

    /**
     * The binding is restored only for the same signed-in actor. A saved file path is accepted
     * only when its canonical parent is the evidence folder, so a path that resolves elsewhere
     * clears the binding.
     */
    private void restorePhotoBinding(Bundle saved) {
        if (saved == null) return;
        String actor = saved.getString("photoActor");
        if (actor == null || !actor.equals(api.authenticatedActor())) return;
        pendingPhotoActor = actor; pendingPhotoPackageId = saved.getString("photoPackage");
        pendingPhotoStepId = saved.getString("photoStep"); pendingPhotoRequirementId = saved.getString("photoRule");
        pendingPhotoCaption = saved.getString("photoCaption");
        String path = saved.getString("photoFile");
        if (path != null) try {
            File candidate = new File(path);
            File root = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence");
            if (candidate.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) pendingPhotoFile = candidate;
            else clearPhotoBinding(false);
        } catch (Exception ignored) { clearPhotoBinding(false); }
    }

    /**
     * Runs a manual sync off the UI thread. Home then shows the result over the stored data, and
     * only an empty queue triggers a forced reload in the background.
     */
    private void syncQueue() {
        showLoading("Synchronising offline work…");
        new Thread(() -> {
            NativeAutoSync.Result result = NativeAutoSync.syncNow(this);
            runOnUiThread(() -> {
                // Home shows the sync message over the stored data, which a pass that sent records
                // has refreshed; only when the queue is empty does the data reload, in the
                // background under that home page.
                JSONObject fresh = store.readBootstrap();
                if (fresh != null) bootstrap = fresh;
                showHomeWithBanner(result.message);
                if (result.remaining == 0) loadBootstrap(true);
            });
        }, "fieldops-manual-sync").start();
    }

    /**
     * Builds a one-line summary. A target, with its tolerance, takes precedence over min/max. For
     * example, Torque with target 50, tolerance 2 and unit Nm gives "Torque · target 50 ±2 Nm",
     * and minimum 10 alone with unit V gives "… · min 10 V".
     */
    private String measurementSummary(JSONObject measurement) {
        String name = measurement.optString("name", "Measurement");
        String unit = measurement.optString("unit", "");
        StringBuilder value = new StringBuilder(name);
        if (!measurement.isNull("target")) {
            value.append(" · target ").append(measurement.opt("target"));
            if (!measurement.isNull("tolerance")) value.append(" ±").append(measurement.opt("tolerance"));
        } else if (!measurement.isNull("minimum") || !measurement.isNull("maximum")) {
            value.append(" · ");
            if (!measurement.isNull("minimum")) value.append("min ").append(measurement.opt("minimum"));
            if (!measurement.isNull("minimum") && !measurement.isNull("maximum")) value.append(" / ");
            if (!measurement.isNull("maximum")) value.append("max ").append(measurement.opt("maximum"));
        }
        if (!unit.isEmpty()) value.append(" ").append(unit);
        return value.toString();
    }

    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Reads the whole file in 8 KB chunks until end of stream.
     */
    private byte[] readBytes(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Returns the SHA-256 of the bytes as 64 lower-case hex characters.
     */
    private String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    /**
     * Shared text style: size in sp, line spacing of 1.15, and optional bold.
     */
    private TextView label(String text, int size, boolean bold, int color) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color);
        view.setLineSpacing(0, 1.15f); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView fieldTitle(String text) {
        TextView view = label(text, 14, true, INK); view.setPadding(0, dp(14), 0, dp(5)); return view;
    }

    /**
     * The password type overrides numeric. Plain text inputs allow several lines and capitalise
     * sentences.
     */
    private EditText input(String hint, boolean password, boolean numeric) {
        EditText input = new EditText(this); input.setHint(hint); input.setTextSize(16); input.setTextColor(INK);
        input.setHintTextColor(Color.rgb(130, 148, 149)); input.setPadding(dp(12), dp(10), dp(12), dp(10));
        FieldUi.input(input);
        if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        return input;
    }
    private Button primary(String text) {
        Button button = new Button(this); button.setText(text); button.setTextColor(LIGHT); button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); FieldUi.button(button, TEAL, LIGHT);
        button.setAllCaps(false); button.setPadding(dp(14), dp(10), dp(14), dp(10)); return button;
    }
    private Button secondary(String text) {
        Button button = new Button(this); button.setText(text); button.setTextColor(INK); button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        FieldUi.button(button, Color.rgb(235, 244, 230), INK); button.setAllCaps(false); return button;
    }
    /**
     * A secondary button with tighter padding.
     */
    private Button compact(String text) { Button button = secondary(text); button.setPadding(dp(10), dp(9), dp(10), dp(9)); return button; }
    private LinearLayout card() {
        LinearLayout card = vertical(); card.setPadding(dp(16), dp(15), dp(16), dp(15));
        FieldUi.card(card, LIGHT); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8)); card.setLayoutParams(params); return card;
    }
    private LinearLayout horizontal() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private LinearLayout vertical() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private View space(int heightDp) { View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp))); return view; }
    /**
     * Converts dp to pixels for the current screen density and rounds the result. For example, 20
     * dp at density 2.75 gives 55 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // Called by StepOpenClickListener, ExamplePhotoClickListener, TakePhotoClickListener and
    // AddExistingPhotoClickListener; each does what the matching click lambda in showPackageReady /
    // showStepEditor does.
    static void openStep(MainActivity activity, boolean readOnly, JSONObject item, String workActor, JSONObject step, JSONObject response, View view) { if (readOnly) activity.showSavedWork(item.optString("id"), workActor, step.optString("id")); else activity.showStepEditor(item, step, response); }
    static void showExamplePhoto(MainActivity activity, JSONObject item, JSONObject requirement, String label, Button example, View view) { activity.showReferencePhoto(item, requirement, label, example); }
    /**
     * The save is a draft (complete false), so it goes through the tool-check gate before the
     * camera or picker opens.
     */
    static void saveStepThenTakePhoto(MainActivity activity, StepEditor editor, JSONObject item, JSONObject step, JSONObject requirement, String label, View view) { activity.saveStep(editor, false, () -> activity.launchCamera(item.optString("id"), step.optString("id"), requirement.optString("id"), label)); }
    static void saveStepThenAddExistingPhoto(MainActivity activity, StepEditor editor, JSONObject item, JSONObject step, JSONObject requirement, String label, View view) { activity.saveStep(editor, false, () -> activity.launchPhotoPicker(item.optString("id"), step.optString("id"), requirement.optString("id"), label)); }

    /**
     * Holds the controls built by showStepEditorReady for saveStepReady. fieldTypes has the same
     * keys as fields. result stays null in simple mode, and performer and personnel stay null
     * unless a performer choice was shown.
     */
    static final class StepEditor {
        final JSONObject item; final JSONObject step; final JSONObject existingResponse;
        final Map<String, View> fields = new HashMap<>(); final Map<String, String> fieldTypes = new HashMap<>();
        final Map<String, EditText> measurements = new HashMap<>();
        Spinner result; EditText comment; TextView message; boolean simpleYesNo;
        String criteriaField = ""; boolean passWhen = true; final List<View> conditionalViews = new ArrayList<>();
        Spinner performer; JSONArray personnel;
        StepEditor(JSONObject item, JSONObject step, JSONObject existingResponse) {
            this.item = item; this.step = step; this.existingResponse = existingResponse;
        }
    }

    /**
     * Touch-drawn signature field. Until the user draws, it keeps the stored value and shows a
     * "Signature captured" note instead of the image.
     */
    private static final class SignaturePad extends View {
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path = new android.graphics.Path();
        private boolean touched = false;
        private String existingValue = "";

        SignaturePad(android.content.Context context) {
            super(context);
            paint.setColor(Color.rgb(49, 61, 67));
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            setBackgroundColor(Color.rgb(250, 252, 249));
            setContentDescription("Signature field");
        }
        void setExistingValue(String value) { existingValue = value == null ? "" : value; invalidate(); }
        void clear() { path.reset(); touched = false; existingValue = ""; invalidate(); }
        /**
         * An untouched pad returns the stored value unchanged. A pad with no size returns an empty
         * string, which saveStepReady leaves out.
         */
        String toValue() {
            if (!touched) return existingValue;
            if (getWidth() <= 0 || getHeight() <= 0) return "";
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                    getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            // The strokes are drawn onto white and encoded as a PNG data URL without line breaks.
            // PNG is lossless, so the quality argument has no effect.
            canvas.drawColor(Color.WHITE); canvas.drawPath(path, paint);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 85, output);
            return "data:image/png;base64,"
                    + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas);
            if (touched) canvas.drawPath(path, paint);
            else if (!existingValue.isEmpty()) {
                android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                text.setColor(Color.rgb(90, 159, 5));
                text.setTextSize(32f);
                canvas.drawText("Signature captured", 18f, 48f, text);
            }
        }
        @Override public boolean onTouchEvent(android.view.MotionEvent event) {
            float x = event.getX(); float y = event.getY();
            // Down starts a new sub-path, so separate strokes are not joined, and it replaces any
            // stored signature. Returning true on down is what delivers the move and up events
            // that follow.
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_DOWN: path.moveTo(x, y); touched = true; existingValue = ""; invalidate(); return true;
                case android.view.MotionEvent.ACTION_MOVE: path.lineTo(x, y); invalidate(); return true;
                case android.view.MotionEvent.ACTION_UP: path.lineTo(x, y); invalidate(); return true;
                default: return false;
            }
        }
    }
}
