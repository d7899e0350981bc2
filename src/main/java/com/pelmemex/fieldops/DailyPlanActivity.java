/*
 * Shows a date button and two buttons that open the daily plan or team plan PDF for the project
 * passed in the intent. The first date comes from NativeTeamPlansPolicy.day, given the stored
 * bootstrap and the current instant. Choosing another date rebuilds the page through render().
 * Opening a PDF downloads it with MovementPlanActivity.downloadPdf on a worker thread, then hands
 * it to a viewer through a FileProvider content URI with read permission granted.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;

/** The dated daily plan and team list PDFs, kept offline like the movement plan PDF. */
public class DailyPlanActivity extends Activity {
  private static final int WHITE = Color.WHITE;
  private static final int GREEN = Color.rgb(90, 159, 5);
  private static final int DARK_GREEN = Color.rgb(23, 77, 28);
  private static final int LIGHT_GREEN = Color.rgb(238, 247, 229);
  private ApiClient api; private LinearLayout page; private TextView status; private String projectId; private String date;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved); FieldUi.systemBars(this); api = new ApiClient(this);
    projectId = getIntent().getStringExtra("projectId"); if (projectId == null) projectId = "";
    // chooseDate parses this with LocalDate.parse, so it must be an ISO yyyy-MM-dd string.
    date = NativeTeamPlansPolicy.day(new NativeStore(this).readBootstrap(), projectId, Instant.now());
    render();
  }

  /**
   * Each call builds a new view tree and reassigns page and status. A download still running
   * reports into whichever status view is current when it finishes.
   */
  private void render() {
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(WHITE);
    page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20), dp(22), dp(20), dp(36));
    scroll.addView(page); setContentView(scroll);
    TextView kicker = text("DAILY PLAN", 12, true, GREEN); kicker.setLetterSpacing(.12f); page.addView(kicker);
    page.addView(text("Daily plan & team list PDFs", 24, true, DARK_GREEN));
    page.addView(text("Opened PDFs stay available offline on this device.", 14, false, DARK_GREEN));
    Button dateButton = button(date, false); dateButton.setOnClickListener(v -> chooseDate()); page.addView(dateButton);
    Button daily = button("Open daily plan PDF", true); daily.setOnClickListener(v -> open("daily", "Daily-Plan")); page.addView(daily);
    Button team = button("Open team plan PDF", true); team.setOnClickListener(v -> open("team", "Team-Plan")); page.addView(team);
    status = text("", 14, false, DARK_GREEN); page.addView(status);
  }

  /**
   * type fills the query's type value ("daily" or "team"). name is the file base name and also,
   * with hyphens as spaces, the chooser title: "Team-Plan" gives "Open Team Plan".
   */
  private void open(String type, String name) {
    // Built exactly as NativePlanPdfCache keeps them, so an opened plan stays in the offline cache.
    String path = "/api/mobile/native/planning/pdf?projectId=" + Uri.encode(projectId) + "&date=" + Uri.encode(date) + "&type=" + type;
    // The actor is read on the UI thread before the download starts, so the request belongs to the
    // user signed in at the tap.
    String actor = api.authenticatedActor(); status.setText("Opening PDF…");
    // The file is shared under the authority package name plus ".files". The chooser is skipped if
    // the activity is finishing, and an error with no message falls back to a generic text.
    new Thread(() -> { try { File file = MovementPlanActivity.downloadPdf(this, api, path, actor, name); Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); runOnUiThread(() -> { if (isFinishing()) return; status.setText(""); startActivity(Intent.createChooser(intent, "Open " + name.replace('-', ' '))); }); } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage() == null ? "Unable to open PDF." : e.getMessage())); } }).start();
  }

  private void chooseDate() {
    LocalDate selected = LocalDate.parse(date);
    // DatePickerDialog months count from zero, so the picker gets getMonthValue() - 1 and the
    // callback adds one back. Picking the third month returns 2, which is formatted as "03".
    new DatePickerDialog(this, (picker, year, month, day) -> { date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day); render(); }, selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth()).show();
  }

  private TextView text(String value, int sp, boolean bold, int color) { TextView view=new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return view; }
  /**
   * Unlike text(), this helper sets its own full-width layout with a 12dp top margin, so callers
   * add it without params.
   */
  private Button button(String label, boolean primary){Button b=new Button(this);b.setText(label);FieldUi.button(b,primary?GREEN:LIGHT_GREEN,primary?WHITE:DARK_GREEN);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);lp.setMargins(0,dp(12),0,0);b.setLayoutParams(lp);return b;}
  private int dp(int v){return FieldUi.dp(this, v);}
}
