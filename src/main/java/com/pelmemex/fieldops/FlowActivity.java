/*
 * Builds a single-activity home for the field app entirely in code, switching among a login form,
 * a loading spinner, an error screen with retry, and the home dashboard. A BootstrapLoader fetches
 * the project bootstrap JSON and reports back through its Screen callbacks, which store the result
 * in the bootstrap field and pick the screen to show. The home dashboard reads user, capabilities,
 * work packages and projects from that JSON and offers cards that open the other field activities,
 * handing a project id to some of them. A background thread asks for a newer app release and, if
 * one qualifies, relabels the update button while the activity is still alive. Every screen calls
 * setPage first, which replaces the content view, so page always points at the current screen.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowActivity extends Activity {
  /**
   * bootstrap holds the last project data delivered by the loader, and is null until a load
   * succeeds or after sign-out. page is the vertical container of whichever screen was built most
   * recently.
   */
  private ApiClient api; private NativeStore store; private JSONObject bootstrap;
  private BootstrapLoader bootstrapLoader; private LinearLayout page;
  private static final int BG=Color.rgb(247,248,246), WHITE=Color.WHITE, INK=Color.rgb(49,61,67), MUTED=Color.rgb(86,98,105), GREEN=Color.rgb(90,159,5);

  /**
   * The Screen callbacks decide what appears. progress keeps the previous bootstrap when it gets
   * null and redraws home only if some bootstrap exists. signIn drops the bootstrap before showing
   * the login form. With a saved session, loading starts at once; otherwise the login form is
   * shown.
   */
  @Override protected void onCreate(Bundle state) { super.onCreate(state); FieldUi.systemBars(this); api=new ApiClient(this); store=new NativeStore(this); bootstrapLoader=new BootstrapLoader(this, api, store, new BootstrapLoader.Screen() { public void loading(){showLoading("Downloading project data…");} public void ready(JSONObject value,String notice){bootstrap=value; showHome(notice);} public void progress(JSONObject value,String notice){if(value!=null)bootstrap=value; if(bootstrap!=null)showHome(notice);} public void error(String error){showError(error);} public void preparing(String error){showError(error,true);} public void signIn(){bootstrap=null; showLogin();} }); if(api.hasSession()) load(); else showLogin(); }
  /**
   * A resume reloads only once a bootstrap is present, so the load begun in onCreate, or a login
   * still in progress, is not repeated on the first resume.
   */
  @Override protected void onResume() { super.onResume(); if (bootstrapLoader != null) bootstrapLoader.resume(); if (api != null && api.hasSession() && bootstrap != null) load(); }
  /**
   * The loader is paused before the superclass call and resumed after it, so its work is bracketed
   * by the visible lifetime.
   */
  @Override protected void onPause() { if (bootstrapLoader != null) bootstrapLoader.pause(); super.onPause(); }
  private void load() { bootstrapLoader.load(); }
  private void useOffline(String message) { JSONObject cached=store.readBootstrap(); if(cached!=null){bootstrap=cached; runOnUiThread(()->showHome("Offline — showing the last downloaded field flow."));}else runOnUiThread(()->showError(message)); }
  /**
   * The login form first cancels any loader work so a late callback cannot replace it. The reveal
   * button swaps the transformation method and puts the caret back, clamped to the text length. On
   * submit, the username is trimmed but the password is not, and either being empty stops with a
   * message. The button stays disabled during the network call, which runs off the UI thread.
   * Success triggers load(); failure re-enables the button and shows the exception message or a
   * fallback.
   */
  private void showLogin() { if(bootstrapLoader!=null) bootstrapLoader.cancel(); setPage(); page.addView(BrandAsset.logo(this,dp(150))); page.addView(text("FIELD FLOW",12,true,GREEN)); TextView intro=text("Know what is next. Do it once. Leave it clear.",22,false,INK); intro.setPadding(0,dp(22),0,dp(28)); page.addView(intro); EditText user=input("Team or role username",false), pass=input("Password",true); page.addView(user); page.addView(space(10)); page.addView(pass); Button reveal=small("Show password"); LinearLayout.LayoutParams revealParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); revealParams.gravity=Gravity.END; reveal.setLayoutParams(revealParams); reveal.setOnClickListener(view -> { int caret=pass.getSelectionStart(); boolean hidden=pass.getTransformationMethod() instanceof PasswordTransformationMethod; pass.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); reveal.setText(hidden ? "Hide password" : "Show password"); pass.setSelection(Math.max(0, Math.min(caret, pass.length()))); }); page.addView(reveal); TextView status=text("",14,false,Color.rgb(150,45,35)); status.setPadding(0,dp(10),0,dp(10)); page.addView(status); Button login=primary("Enter Field Flow"); page.addView(login); login.setOnClickListener(view -> { String u=user.getText().toString().trim(), p=pass.getText().toString(); if(u.isEmpty()||p.isEmpty()){status.setText("Enter the login and password.");return;} login.setEnabled(false); status.setText("Signing in…"); new Thread(()->{ try{api.login(u,p); runOnUiThread(this::load);}catch(Exception e){runOnUiThread(()->{login.setEnabled(true); status.setText(e.getMessage()==null?"Unable to sign in.":e.getMessage());});}}).start(); }); }

  /**
   * Requires bootstrap to be non-null. A missing workPackages array counts as empty. Only the
   * first package fills the hero card. For example, location "Tower 12" with cable "C3" gives
   * "Tower 12 · C3". The trailing count covers the rest: three packages give "2 more assigned work
   * packages behind this one." and two give the singular form. Sign-out clears the session and
   * bootstrap before returning to login.
   */
  private void showHome(String notice) { setPage(); JSONObject user=bootstrap.optJSONObject("user"), caps=bootstrap.optJSONObject("capabilities"); JSONArray packages=bootstrap.optJSONArray("workPackages"); if (packages==null) packages=new JSONArray(); LinearLayout top=row(); LinearLayout identity=column(); identity.addView(BrandAsset.logo(this,dp(96))); identity.addView(text(user!=null?user.optString("name","Field Flow"):"Field Flow",14,false,MUTED)); top.addView(identity,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button signOut=small("Sign out"); signOut.setOnClickListener(view -> { api.clearSession(); bootstrap=null; showLogin(); }); top.addView(signOut); page.addView(top); if(notice!=null){TextView banner=text(notice,13,true,Color.rgb(120,80,0)); banner.setBackgroundColor(Color.rgb(255,246,215)); banner.setPadding(dp(14),dp(12),dp(14),dp(12)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,dp(18),0,0); page.addView(banner,lp);} page.addView(sectionLabel("NOW")); LinearLayout hero=heroCard(); if(packages.length()>0){JSONObject p=packages.optJSONObject(0), template=p==null?null:p.optJSONObject("template"); hero.addView(text(p!=null?p.optString("location","Assigned work")+cableSuffix(p):"Assigned work",14,true,GREEN)); hero.addView(text(template!=null?template.optString("name","Continue assigned work"):"Continue assigned work",23,true,INK)); hero.addView(text(p==null?"":p.optString("statusLabel","Not started")+revisionSuffix(template),14,false,MUTED)); Button open=primary("Continue work"); open.setOnClickListener(view -> startActivity(new Intent(this,MainActivity.class))); hero.addView(open,fullButton()); if(packages.length()>1) hero.addView(text((packages.length()-1)+" more assigned work package"+(packages.length()==2?"":"s")+" behind this one.",13,false,MUTED)); }else{ hero.addView(text("No assigned work right now",22,true,INK)); hero.addView(text("Published project templates remain available in Library. Execution starts only when work is assigned.",14,false,MUTED)); }
    page.addView(hero);

    page.addView(sectionLabel("MOVEMENTS"));
    LinearLayout movementCard = card();
    movementCard.addView(text("Shift Movement Plan", 21, true, INK));
    movementCard.addView(text("Built automatically from Planning. Teams, vessel / CTV, locations and sequence stay in one source, with the latest controlled PDF available here.", 14, false, MUTED));
    Button openMovement = primary("Open Movement Plan");
    // May be the empty string when neither a package nor a project has an id, and it is still
    // passed in the extra.
    String movementProjectId = resolveProjectId(packages);
    openMovement.setOnClickListener(view -> { Intent intent = new Intent(this, MovementPlanActivity.class); intent.putExtra("projectId", movementProjectId); startActivity(intent); });
    movementCard.addView(openMovement, fullButton());
    page.addView(movementCard);

    page.addView(sectionLabel("RECORD"));
    LinearLayout firfCard = card();
    firfCard.addView(text("Field Issue Report Form", 21, true, INK));
    firfCard.addView(text("Raise a non-HSE field issue from the vessel or tower, improve the report wording, and attach multiple photos to the exact section they support.", 14, false, MUTED));
    Button firf = primary("Create FIRF");
    firf.setOnClickListener(view -> startActivity(new Intent(this, FirfActivity.class)));
    firfCard.addView(firf, fullButton());
    LinearLayout socCard = card();
    socCard.addView(text("SAFETY OBSERVATION", 12, true, GREEN));
    socCard.addView(text("Safety Observation Card", 21, true, INK));
    socCard.addView(text("Raise a positive or negative safety observation with your name or anonymously and send it directly to HSE.", 14, false, MUTED));
    Button soc = primary("Create SOC");
    // Resolved again from the same array, so it matches the movement plan id.
    String socProjectId = resolveProjectId(packages);
    soc.setOnClickListener(view -> { Intent intent = new Intent(this, SocActivity.class); intent.putExtra("projectId", socProjectId); startActivity(intent); });
    socCard.addView(soc, fullButton());
    page.addView(firfCard);
    page.addView(socCard);

    // The DPR card appears only when at least one of the three capability flags is true. The
    // vessel wording is used only when vessel is the sole flag set. All three flags are forwarded
    // so the DPR screen gets the same capability set.
    if(caps!=null&&(caps.optBoolean("teamDpr")||caps.optBoolean("vesselDpr")||caps.optBoolean("personalDpr"))){LinearLayout dpr=card(); boolean only=caps.optBoolean("vesselDpr")&&!caps.optBoolean("teamDpr")&&!caps.optBoolean("personalDpr"); dpr.addView(text(only?"Vessel / CTV DPR":"Daily Progress Report",21,true,INK)); dpr.addView(text(only?"Record marine movement, transfer, recovery and PAX directly in Android.":"Record shift work, completed scope, delays, left to do and next needs directly in Android.",14,false,MUTED)); Button openDpr=primary(only?"Open vessel DPR":"Open DPR"); openDpr.setOnClickListener(view->{Intent i=new Intent(this,DprActivity.class); i.putExtra("teamDpr",caps.optBoolean("teamDpr")); i.putExtra("vesselDpr",caps.optBoolean("vesselDpr")); i.putExtra("personalDpr",caps.optBoolean("personalDpr")); startActivity(i);}); dpr.addView(openDpr,fullButton()); page.addView(dpr);} 
    // The tool check button stays disabled when no project id can be resolved, unlike the movement
    // and SOC buttons.
    page.addView(sectionLabel("TOOLS & MATERIALS")); LinearLayout tools=card(); tools.addView(text("Team shift tool check",21,true,INK)); tools.addView(text("Check the published kit for your team, current shift and tower / OSS before work. Walkdowns use the project's N/A rule.",14,false,MUTED)); Button toolCheck=primary("Check tools for this shift"); String toolProjectId=resolveProjectId(packages); toolCheck.setOnClickListener(view->startActivity(new Intent(this,ToolCheckActivity.class).putExtra("projectId",toolProjectId))); toolCheck.setEnabled(!toolProjectId.isEmpty()); tools.addView(toolCheck,fullButton()); page.addView(tools); LinearLayout assets=card(); assets.addView(text("Storekeeper · Equipment & Materials",21,true,INK)); assets.addView(text("Issue, receive, transfer and return tools, test equipment, kits and materials; keep serial and calibration traceability linked to execution.",14,false,MUTED)); Button assetAction=primary("Open Storekeeper · Equipment & Materials"); assetAction.setOnClickListener(view->startActivity(new Intent(this,AssetsActivity.class))); assets.addView(assetAction,fullButton()); page.addView(assets);
    page.addView(sectionLabel("LEARN & IMPROVE")); LinearLayout insightsCard=card(); insightsCard.addView(text("Flow Intelligence",21,true,INK)); insightsCard.addView(text("See current readiness signals and self-learning improvement proposals. Field data feeds learning automatically; controlled changes still require human approval.",14,false,MUTED)); Button insights=primary("Open Learning & Improvements"); insights.setOnClickListener(view->startActivity(new Intent(this,InsightsActivity.class))); insightsCard.addView(insights,fullButton()); page.addView(insightsCard);
    page.addView(sectionLabel("REFERENCE")); LinearLayout library=card(); library.addView(text("Procedures & Templates",21,true,INK)); library.addView(text("Open the latest published project templates, procedure revision, controlled values, hold points and photo requirements.",14,false,MUTED)); Button templates=secondary("Open Library"); templates.setOnClickListener(view->startActivity(new Intent(this,TemplateLibraryActivity.class))); library.addView(templates,fullButton()); page.addView(library);
    // Offer an update only for this package and a version code above this build's.
    page.addView(sectionLabel("DEVICE")); LinearLayout device=card(); int pending=store.pendingCount(); device.addView(text(pending==0?"Synced":pending+" item"+(pending==1?"":"s")+" waiting to sync",20,true,pending==0?Color.rgb(15,125,76):Color.rgb(165,92,0))); device.addView(text("Downloaded work stays available offline. Pending field responses and evidence remain locally stored until sync succeeds.",14,false,MUTED)); LinearLayout actions=row(); Button refresh=small("Refresh"); refresh.setOnClickListener(view->load()); actions.addView(refresh,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button sync=small("Open sync"); sync.setOnClickListener(view->startActivity(new Intent(this,MainActivity.class))); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); sp.setMargins(dp(8),0,0,0); actions.addView(sync,sp); device.addView(actions); Button update=secondary("Check app updates · 0.9.30-pilot"); update.setOnClickListener(view->NativeUpdate.checkAndOffer(this)); device.addView(update,fullButton()); device.addView(text("New signed releases appear here. Android asks you before installation.",13,false,MUTED)); page.addView(device); new Thread(()->{ try{JSONObject u=NativeUpdate.inspect(api); if(getPackageName().equals(u.optString("appId"))&&u.optInt("versionCode")>1792155117) runOnUiThread(()->{if(!isFinishing()){update.setText("Update available · "+u.optString("versionName")); update.setOnClickListener(view->NativeUpdate.offer(this,u));}});}catch(Exception ignored){}}).start(); }

  /**
   * Prefers the projectId of the first work package. If that is absent or empty, it falls back to
   * the id of the first entry in bootstrap.projects, and returns "" when neither exists. For
   * example, a first package without projectId and projects [{"id":"P7"}] gives "P7".
   */
  private String resolveProjectId(JSONArray packages) {
    if (packages != null && packages.length() > 0) {
      JSONObject work = packages.optJSONObject(0);
      String projectId = work == null ? "" : work.optString("projectId", "");
      if (!projectId.isEmpty()) return projectId;
    }
    JSONArray projects = bootstrap == null ? null : bootstrap.optJSONArray("projects");
    JSONObject project = projects == null ? null : projects.optJSONObject(0);
    return project == null ? "" : project.optString("id", "");
  }
  /**
   * A fresh full-width params object with a 12dp top margin is made on each call, so no two views
   * share one.
   */
  private LinearLayout.LayoutParams fullButton(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(12),0,0); return p;}
  /**
   * Returns "" for a missing or empty cable, and otherwise a separator plus the value, e.g. " ·
   * C3".
   */
  private String cableSuffix(JSONObject p){ String c=p.optString("cable",""); return c.isEmpty()?"":" · "+c; }
  /**
   * A null template or empty revision gives ""; revision "4" gives " · Rev 4".
   */
  private String revisionSuffix(JSONObject t){ if(t==null)return ""; String r=t.optString("revision",""); return r.isEmpty()?"":" · Rev "+r; }
  /**
   * Replaces the current screen with a centred 48dp spinner and its caption.
   */
  private void showLoading(String label) { setPage(); ProgressBar spinner=new ProgressBar(this); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(48),dp(48)); lp.gravity=Gravity.CENTER_HORIZONTAL; spinner.setLayoutParams(lp); page.addView(spinner); TextView text=text(label,17,true,INK); text.setGravity(Gravity.CENTER_HORIZONTAL); text.setPadding(0,dp(16),0,0); page.addView(text); }
  private void showError(String message) { showError(message,false); }
  /**
   * The preparing flag only changes the message colour from red to ink. Retry restarts the same
   * loader, which reports back through the Screen callbacks.
   */
  private void showError(String message, boolean preparing) { setPage(); page.addView(text("Harborline",30,true,INK)); TextView body=text(message==null?"Unable to load Field Flow.":message,16,false,preparing?INK:Color.rgb(150,45,35)); body.setPadding(0,dp(20),0,dp(20)); page.addView(body); Button retry=primary("Retry"); retry.setOnClickListener(view->load()); page.addView(retry); }
  /**
   * Closing the loader before the superclass call keeps it from delivering callbacks to a
   * destroyed activity.
   */
  @Override protected void onDestroy() { if(bootstrapLoader!=null) bootstrapLoader.close(); super.onDestroy(); }
  /**
   * fillViewport lets short screens stretch to the full height. Setting a new content view
   * discards the previous screen's views and listeners.
   */
  private void setPage(){ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20),dp(22),dp(20),dp(38)); scroll.addView(page,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)); setContentView(scroll);}
  /**
   * Adds wide letter spacing and 24dp of space above to set each section apart.
   */
  private TextView sectionLabel(String t){TextView v=text(t,12,true,MUTED); v.setLetterSpacing(.14f); v.setPadding(0,dp(24),0,dp(8)); return v;}
  /**
   * Same as a plain card but with a pale green background laid over the white one.
   */
  private LinearLayout heroCard(){LinearLayout c=card(); FieldUi.card(c,Color.rgb(238,245,232)); return c;}
  /**
   * Each card gets 16dp inner padding and a 10dp bottom margin, so stacked cards are spaced
   * without separate spacer views.
   */
  private LinearLayout card(){LinearLayout c=column(); FieldUi.card(c,WHITE); c.setPadding(dp(16),dp(16),dp(16),dp(16)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,0,0,dp(10)); c.setLayoutParams(lp); return c;}
  private LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;}
  private LinearLayout column(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;}
  /**
   * Sizes are scaled-pixel text sizes, and line spacing is widened by 8 percent.
   */
  private TextView text(String value,int size,boolean bold,int color){TextView v=new TextView(this); v.setText(value); v.setTextSize(size); v.setTextColor(color); v.setLineSpacing(0,1.08f); if(bold)v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v;}
  /**
   * For passwords the input type masks the text; the reveal button later overrides it with a
   * transformation method.
   */
  private EditText input(String h,boolean p){EditText e=new EditText(this); e.setHint(h); e.setTextColor(INK); e.setHintTextColor(Color.rgb(130,145,146)); e.setTextSize(16); e.setSingleLine(true); FieldUi.input(e); e.setInputType(p?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT); return e;}
  private Button primary(String v){Button b=new Button(this); b.setText(v); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); FieldUi.button(b,GREEN,Color.WHITE); return b;}
  private Button secondary(String v){Button b=new Button(this); b.setText(v); b.setTextSize(15); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); FieldUi.button(b,Color.rgb(238,245,232),INK); return b;}
  /**
   * Reuses the secondary styling and only shrinks the text to 13.
   */
  private Button small(String v){Button b=secondary(v); b.setTextSize(13); return b;}
  /**
   * A 1px-wide blank view whose height in dp gives vertical spacing.
   */
  private View space(int dp){View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(dp))); return v;}
  /**
   * Converts dp to pixels with rounding. At a density of 2.625, dp(16) gives 42 and dp(150) gives
   * 393.75, which rounds to 394.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
