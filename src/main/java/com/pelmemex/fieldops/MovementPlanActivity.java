/*
 * Shows one project's planned team movements for a single day, fetched as JSON, plus a preview and
 * open/share actions for the matching PDF. onCreate picks the project and date, then load fetches
 * on a background thread, and showPlan or showError rebuild the whole screen on the UI thread.
 * Every background result is checked against the loadRequest counter and the signed-in actor
 * captured when it started, so only the newest load for the same actor reaches the screen.
 * showPlan stores pdfPath, which the preview and open/share paths then fetch through downloadPdf
 * and its cache.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native movement plan generated from the same project brief as the PDF. */
public class MovementPlanActivity extends Activity {
  private static final int WHITE = Color.WHITE;
  private static final int GREEN = Color.rgb(90, 159, 5);
  private static final int DARK_GREEN = Color.rgb(23, 77, 28);
  private static final int LIGHT_GREEN = Color.rgb(238, 247, 229);
  private ApiClient api; private LinearLayout page; private String projectId; private String date;
  /**
   * pdfPath stays empty until a shown plan supplies pdfUrl, and while it is empty the preview and
   * open/share actions return at once.
   */
  private String pdfPath = ""; private File currentPdf;
  /**
   * Each load increments this counter, and background callbacks compare the value they captured
   * against it to drop responses from older loads.
   */
  private volatile int loadRequest;
  private boolean planShown;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved); FieldUi.systemBars(this); api = new ApiClient(this);
    // Defaults to today's device date as yyyy-MM-dd, formatted with Locale.US so the digits stay
    // ASCII for the query string.
    date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    projectId = getIntent().getStringExtra("projectId");
    JSONObject bootstrap = new NativeStore(this).readBootstrap();
    // When the bootstrap data knows this project, the project-specific day from
    // NativeTeamPlansPolicy replaces the device date.
    if (projectId != null && NativeTeamPlansPolicy.project(bootstrap, projectId) != null) date = NativeTeamPlansPolicy.day(bootstrap, projectId, Instant.now());
    load();
  }

  /**
   * No reload happens on resume, so returning from another screen keeps the plan that was last
   * loaded.
   */
  @Override protected void onResume() { super.onResume(); }

  private void load() {
    // The revision and actor are captured before the thread starts, and setPage plus header
    // replace whatever was shown with a loading state.
    int revision = ++loadRequest; String actor = api.authenticatedActor(); setPage(); header();
    page.addView(text("Loading planned movements…", 15, false, DARK_GREEN));
    // A null projectId is sent as an empty value, and both parameters are URL-encoded.
    String endpoint = "/api/mobile/native/movements?projectId=" + Uri.encode(projectId == null ? "" : projectId) + "&date=" + Uri.encode(date);
    new Thread(() -> { try { JSONObject payload = api.getReferenceJson(endpoint, actor);
      runOnUiThread(() -> { if (currentLoad(revision, actor)) showPlan(payload); });
    } catch (Exception e) { runOnUiThread(() -> { if (currentLoad(revision, actor)) showError(e.getMessage() == null ? "Unable to load movement plan." : e.getMessage()); }); }
    }).start();
  }

  /**
   * Example: tapping Refresh twice sets loadRequest to 2, so a late reply carrying revision 1
   * fails here and is dropped. An empty actor never counts as current, and a sign-out or account
   * switch mid-request also fails the check.
   */
  private boolean currentLoad(int revision, String actor) {
    return revision == loadRequest && !isFinishing() && !isDestroyed() && !actor.isEmpty() && actor.equals(api.authenticatedActor());
  }

  /**
   * Rebuilt on every page state, so the date button always shows the current date. Refresh re-runs
   * load with the same project and date.
   */
  private void header() {
    TextView kicker = text("MOVEMENT PLAN", 12, true, GREEN); kicker.setLetterSpacing(.12f); page.addView(kicker);
    page.addView(text("Teams, locations and vessel sequence", 24, true, DARK_GREEN));
    page.addView(text("Built automatically from the current planning. Update the plan once; FieldOps and the PDF follow the same source.", 14, false, DARK_GREEN));
    LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL);
    Button dateButton = button(date); dateButton.setOnClickListener(v -> chooseDate());
    actions.addView(dateButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button refreshButton = button("Refresh"); refreshButton.setOnClickListener(v -> load());
    LinearLayout.LayoutParams refresh = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    refresh.setMargins(dp(8), 0, 0, 0);
    actions.addView(refreshButton, refresh);
    page.addView(actions);
    Button vessels = button("Vessels & plan revision inbox");
    // Passes projectId through even when it is null.
    vessels.setOnClickListener(v -> startActivity(new Intent(this, MarineActivity.class).putExtra("projectId", projectId)));
    page.addView(vessels);
  }

  private void showPlan(JSONObject plan) {
    setPage(); header(); JSONObject project = plan.optJSONObject("project");
    String fingerprint = plan.optString("contentFingerprint", "");
    // Shows at most the first 12 characters, so a 40-character fingerprint is cut to 12 and a
    // 5-character one is shown whole.
    String version = fingerprint.isEmpty() ? "Brief identifier not provided" : "Brief " + fingerprint.substring(0, Math.min(12, fingerprint.length()));
    // Item timestamps are rendered in the project's timezone, falling back to UTC.
    String timezone = MarinePolicy.value(project, "timezone", "UTC");
    // Each shown plan replaces pdfPath, and in-flight PDF callbacks compare against it to avoid
    // acting on an older plan's file.
    pdfPath = plan.optString("pdfUrl", "");
    page.addView(cardLine((project == null ? "Project" : project.optString("code", "Project")) + " · " + date + " · " + version, true));
    page.addView(cardLine("Planned movements only. Actual vessel / CTV movements are recorded separately in DPR.", false));
    JSONArray movements = plan.optJSONArray("movements");
    if (movements == null || movements.length() == 0) page.addView(cardLine("No planned team movements for this date.", true));
    else for (int i = 0; i < movements.length(); i++) { JSONObject move = movements.optJSONObject(i); if (move == null) continue;
      // Numbering uses the array index, so a skipped non-object entry leaves a gap, for example 1
      // and 3.
      LinearLayout card = card(); card.addView(text((i + 1) + ". " + move.optString("team", "Team"), 18, true, DARK_GREEN));
      card.addView(text(move.optString("shift", "Shift not selected") + " · " + move.optString("vessel", "Vessel / CTV not selected"), 14, false, DARK_GREEN));
      // join renders a missing or empty array as a dash.
      card.addView(text("Locations: " + join(move.optJSONArray("locations"), " → "), 14, true, GREEN));
      card.addView(text("Work: " + join(move.optJSONArray("work"), " | "), 13, false, DARK_GREEN));
      JSONArray items = move.optJSONArray("items"); if (items != null) for (int j = 0; j < items.length(); j++) { JSONObject item = items.optJSONObject(j); if (item == null) continue;
        // A missing version shows as Rev 0.
        TextView itemHeading = text(MarinePolicy.value(item, "title", "Planned work") + " · Rev " + item.optInt("version", 0), 15, true, DARK_GREEN);
        itemHeading.setPadding(0, dp(12), 0, dp(4)); card.addView(itemHeading);
        card.addView(text("Departure: " + MarinePolicy.timestamp(MarinePolicy.value(item, "departureAt", ""), timezone), 13, false, DARK_GREEN));
        card.addView(text("ETA: " + MarinePolicy.timestamp(MarinePolicy.value(item, "etaAt", ""), timezone), 13, false, DARK_GREEN));
        card.addView(text("Recovery: " + MarinePolicy.timestamp(MarinePolicy.value(item, "recoveryAt", ""), timezone), 13, false, DARK_GREEN));
      }
      page.addView(card); }
    LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
    Button open = primary("Open PDF"); open.setOnClickListener(v -> downloadAndOpen(false));
    Button share = button("Share PDF"); share.setOnClickListener(v -> downloadAndOpen(true));
    actions.addView(open, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); shareLp.setMargins(dp(8), 0, 0, 0);
    actions.addView(share, shareLp); page.addView(actions);
    ImageView preview = new ImageView(this); preview.setAdjustViewBounds(true); preview.setBackgroundColor(WHITE);
    preview.setContentDescription("Movement Plan PDF preview"); page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // The preview is requested only after the ImageView is attached, and it fills in later, or
    // never if rendering fails.
    downloadPreview(preview); planShown = true;
  }

  /**
   * Renders only the first PDF page, at the page's own size, into a white-filled ARGB bitmap. Any
   * failure is swallowed and leaves the preview blank.
   */
  private void downloadPreview(ImageView target) {
    if (pdfPath.isEmpty()) return;
    // The path, actor and revision are captured so the bitmap is applied only if the same plan is
    // still shown for the same actor.
    String requestedPath = pdfPath; String actor = api.authenticatedActor(); int revision = loadRequest;
    new Thread(() -> { try { File file = downloadPdf(this, api, requestedPath, actor, "Movement-Plan"); ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(descriptor); PdfRenderer.Page pdfPage = renderer.openPage(0); Bitmap bitmap = Bitmap.createBitmap(Math.max(1, pdfPage.getWidth()), Math.max(1, pdfPage.getHeight()), Bitmap.Config.ARGB_8888); bitmap.eraseColor(WHITE); pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); pdfPage.close(); renderer.close(); descriptor.close(); runOnUiThread(() -> { if (currentLoad(revision, actor) && requestedPath.equals(pdfPath)) target.setImageBitmap(bitmap); }); } catch (Exception ignored) { } }).start();
  }

  private void downloadAndOpen(boolean share) {
    if (pdfPath.isEmpty()) return;
    String requestedPath = pdfPath; String actor = api.authenticatedActor(); int revision = loadRequest;
    // The FileProvider authority is the package name plus ".files", and the read-grant flag lets
    // the chosen app read the cached file. A failure replaces the page with an error card.
    new Thread(() -> { try { File file = downloadPdf(this, api, requestedPath, actor, "Movement-Plan"); Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file); Intent intent = share ? new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri) : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); runOnUiThread(() -> { if (currentLoad(revision, actor) && requestedPath.equals(pdfPath)) startActivity(Intent.createChooser(intent, share ? "Share Movement Plan" : "Open Movement Plan")); }); } catch (Exception e) { runOnUiThread(() -> { if (currentLoad(revision, actor)) showError(e.getMessage() == null ? "Unable to open PDF." : e.getMessage()); }); } }).start();
  }

  /**
   * Blocking, so callers run it off the UI thread. The PDF cache is keyed by path and actor, and
   * only a miss fetches from the server and saves to the cache. The bytes are then written to a
   * stable file name, overwriting any earlier copy.
   */
  static File downloadPdf(Context context, ApiClient api, String path, String actor, String name) throws Exception {
    File directory = new File(context.getCacheDir(), "movement-plans"); if (!directory.exists()) directory.mkdirs();
    NativePlanPdfCache cache = new NativePlanPdfCache(context);
    byte[] pdf = cache.read(path, actor);
    if (pdf == null) {
      pdf = api.getOwnedPlanPdf(path, actor);
      cache.save(path, pdf, actor);
    }
    // Names the file with NativePlanPdfPolicy.key so different paths or actors get separate files.
    File file = new File(directory, name + "-" + NativePlanPdfPolicy.key(path, actor) + ".pdf");
    try (FileOutputStream output = new FileOutputStream(file)) { output.write(pdf); }
    return file;
  }

  private void chooseDate() {
    // Seeds the picker with the current date, and if parsing fails it opens on today.
    Calendar selected = Calendar.getInstance(); try { selected.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)); } catch (Exception ignored) { }
    // The picker's month is zero-based, so index 0 becomes "01". Picking a date reloads
    // immediately.
    new DatePickerDialog(this, (picker, year, month, day) -> { date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day); load(); }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH)).show();
  }

  /**
   * Example: ["A","B"] with " → " gives "A → B". Non-string entries go through optString.
   */
  private String join(JSONArray values, String separator) { if (values == null || values.length() == 0) return "—"; StringBuilder out = new StringBuilder(); for (int i = 0; i < values.length(); i++) { if (i > 0) out.append(separator); out.append(values.optString(i, "")); } return out.toString(); }

  /**
   * Replaces the whole page, removing any plan and PDF buttons, but pdfPath keeps its last value.
   */
  private void showError(String message) { setPage(); header(); page.addView(cardLine(message, true)); }

  /**
   * Each call builds a new ScrollView and reassigns page, so views added afterwards go to the new
   * screen.
   */
  private void setPage() { ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(WHITE); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36)); scroll.addView(page); setContentView(scroll); }

  private LinearLayout card() { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(14), dp(14), dp(14), dp(14)); FieldUi.card(card, LIGHT_GREEN); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,dp(8),0,dp(8)); card.setLayoutParams(lp); return card; }
  private TextView cardLine(String value, boolean strong) { TextView view=text(value,14,strong,DARK_GREEN); view.setPadding(dp(12),dp(10),dp(12),dp(10)); view.setBackgroundColor(LIGHT_GREEN); return view; }
  private TextView text(String value, int sp, boolean bold, int color) { TextView view=new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setLineSpacing(0,1.08f); if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return view; }
  /**
   * dp converts using screen density, for example dp(8) is 16 px at density 2.0.
   */
  private Button primary(String label){Button b=button(label);FieldUi.button(b,GREEN,WHITE);return b;} private Button button(String label){Button b=new Button(this);b.setText(label);FieldUi.button(b,LIGHT_GREEN,DARK_GREEN);return b;} private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
