/*
 * Lists the downloaded work packages and procedure references for the signed-in account, shows a
 * template's steps read-only, and starts new field work for a chosen team, string, tower or OSS
 * and cable links. load refreshes the library and the work-start options on a background thread
 * and saves both to local caches. When a fetch fails it falls back to cached copies, and the
 * libraryRequest counter discards results from loads that a newer one has replaced. Every page
 * rebuild goes through setPage, which bumps pageGeneration and workStartRequest so that start
 * results, tool-check results and deferred actions from an earlier page or account are ignored. If
 * a start is refused because a tool check is missing, ToolCheckActivity opens, and an accepted
 * result clicks the same Start button again with the checked shift attached.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results from background threads reach the screen only through runOnUiThread. Start results also
 * pass the ownedStart or currentStart checks, and whenVisible makes them run only while the
 * activity is resumed.
 */
public class TemplateLibraryActivity extends Activity {
    private static final int BG = Color.rgb(247, 248, 246);
    private static final int WHITE = Color.WHITE;
    private static final int INK = Color.rgb(49, 61, 67);
    private static final int MUTED = Color.rgb(86, 98, 105);
    private static final int GREEN = Color.rgb(90, 159, 5);
    /**
     * Request code for ToolCheckActivity launched from a refused start; onActivityResult ignores
     * every other request code.
     */
    private static final int TOOL_CHECK_REQUEST = 417;
    private ApiClient api;
    private NativeStore store;
    /**
     * Library JSON holding the "templates" and "procedures" arrays. The load thread writes it and
     * the UI thread reads it.
     */
    private volatile JSONObject data;
    /**
     * Work-start options holding the "teams", "strings", "locations" and "cables" arrays. Null
     * means neither the server nor the cache supplied options, and new-work pages then show only a
     * refresh button.
     */
    private volatile JSONObject assetData;
    private LinearLayout page;
    /**
     * Bumped by invalidateWorkStart on every setPage and in onDestroy. A start captured with an
     * older value belongs to a page that is no longer shown.
     */
    private volatile int pageGeneration;
    /**
     * Bumped once per load and in onDestroy. A background load compares its own number before each
     * write or render and stops once another load has started.
     */
    private volatile int libraryRequest;
    /**
     * Bumped on each Start click and by invalidateWorkStart, so only the newest start may post
     * requests or show its outcome.
     */
    private volatile int workStartRequest;
    /**
     * Mirrors onResume and onPause, and decides whether whenVisible runs an action now or parks
     * it.
     */
    private boolean resumed;
    /**
     * Holds a single action deferred until the next onResume; a later deferral replaces an earlier
     * one.
     */
    private Runnable pendingVisibleStart;
    /**
     * Snapshot of a start that is waiting on ToolCheckActivity; onActivityResult consumes it once.
     */
    private PendingWorkStart pendingWorkStart;
    /**
     * Account whose downloads this screen shows, read from the store at each load and captured by
     * start forms.
     */
    private String referenceActor = "";
    /**
     * A start sends checkedShiftId only while its selection fingerprint equals checkedSelection,
     * so an accepted tool check applies only to the exact choices it was made for.
     */
    private String checkedShiftId = "";
    private String checkedSelection = "";
    /**
     * True while the list or the loading spinner is shown. A background refresh redraws the list
     * only when this is true, so it never replaces a detail, start or error page.
     */
    private boolean libraryListVisible;

    @Override protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // The pending start is cleared before any check, so a cancelled or refused tool check
        // needs a new Start tap to try again.
        if (request != TOOL_CHECK_REQUEST) return; PendingWorkStart pending = pendingWorkStart; pendingWorkStart = null;
        // Drops the result when the account, page generation, start request or live selection
        // fingerprint has changed since the tool check was launched.
        if (result != RESULT_OK || intent == null || pending == null || !currentStart(pending.actor, pending.generation, pending.request, pending.selection, pending.currentSelection)) return;
        // Any exception while reading or parsing the returned tool check is swallowed, and the
        // start stays as it was.
        try { JSONObject accepted = new JSONObject(intent.getStringExtra("toolCheck")); String shiftId = intent.getStringExtra("shiftId");
            // NativeWorkStartResumePolicy compares the required check with the accepted one, the
            // returned shift id and the current time. A refusal records no shift.
            if (!NativeWorkStartResumePolicy.accepts(pending.required, accepted, shiftId, Instant.now())) return;
            // resume clicks the Start button again. Android calls onActivityResult before
            // onResume, so whenVisible normally parks the click until onResume runs it.
            checkedShiftId = shiftId == null ? "" : shiftId; checkedSelection = pending.selection; whenVisible(pending.resume);
        } catch (Exception ignored) { }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FieldUi.systemBars(this);
        api = new ApiClient(this);
        store = new NativeStore(this);
        // load draws any cached library at once and then begins the network refresh.
        load();
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true;
        // The parked action is read and cleared before it runs, so it runs at most once per
        // deferral.
        Runnable pending = pendingVisibleStart; pendingVisibleStart = null; if (pending != null) pending.run();
    }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    /**
     * Running only while resumed keeps a start result from opening MainActivity or
     * ToolCheckActivity while the screen is in the background.
     */
    private void whenVisible(Runnable action) { if (resumed) action.run(); else pendingVisibleStart = action; }

    private void load() {
        // invalidateWorkStart runs first, so any start still in flight from the previous page is
        // abandoned before the account is read again.
        invalidateWorkStart(); referenceActor = store.downloadActor();
        // The worker thread captures this number and checks it against libraryRequest before every
        // save, assignment and render.
        int request = ++libraryRequest;
        JSONObject cached = store.readTemplateLibrary();
        boolean offline = NativeConnectivity.isOffline(this);
        // With a cache, the list is drawn at once with the cached options. Offline the method
        // stops there; online it keeps refreshing in the background.
        if (cached != null) {
            data = cached;
            assetData = new NativeModuleReferenceCache(this).read("/api/mobile/native/work/options", referenceActor);
            renderList(offline ? "Your assigned work and procedures are available offline."
                    : "Downloaded work packages and procedures. Checking the current library and work-start options…");
            if (offline) return;
        } else if (offline) {
            showError("Connect once to download published work packages and procedures for this account."); return;
        }
        // The account is copied so the thread keeps the one the load began with, even if
        // referenceActor is reassigned later.
        String actor = referenceActor;
        // The spinner appears only when no cached list is already on screen.
        if (cached == null) showLoading();
        new Thread(() -> { try {
            JSONObject library = api.getOwnedJson("/api/mobile/native/templates", actor, 12000);
            if (request != libraryRequest) return;
            store.saveTemplateLibrary(library, actor);
            // Checked again after saving, because a newer load may have started during the write.
            if (request != libraryRequest) return;
            // data is replaced before the options fetch, so the list drawn afterwards uses the
            // fresh library even when that fetch fails.
            data = library;
            try {
                JSONObject options = api.getOwnedJson("/api/mobile/native/work/options", actor, 12000);
                // An account switch during the fetch throws. The generic catch below sends it to
                // useCachedLibrary, which then finds no cache for the old account and shows an
                // error.
                if (!actor.equals(store.downloadActor())) throw new IllegalStateException("The signed-in account changed. Reopen work packages.");
                if (request != libraryRequest) return;
                assetData = options;
                new NativeModuleReferenceCache(this).save("/api/mobile/native/work/options", options, actor);
                showCurrentList(request, actor, null);
            } catch (ApiClient.ApiException error) {
                if (request != libraryRequest) return;
                // Falls back to the cached options for this account. The list still appears, and
                // only the notice differs depending on whether OfflineReferencePolicy accepts the
                // status code.
                assetData = new NativeModuleReferenceCache(this).read("/api/mobile/native/work/options", actor);
                if (!actor.equals(store.downloadActor())) { showCurrentError(request, "The signed-in account changed. Reopen work packages."); return; }
                showCurrentList(request, actor, OfflineReferencePolicy.mayUseCache(error.status)
                        ? "References downloaded. Current work-start options are unavailable; refresh when connected."
                        : "References downloaded. Work-start access was not confirmed; sign in or refresh before starting.");
            } catch (Exception ignored) { useCachedLibrary(request, actor); }
        } catch (ApiClient.ApiException error) {
            // If the library fetch fails with a status that allows cached use, the cached copy is
            // shown; any other status shows an error instead of cached data.
            if (OfflineReferencePolicy.mayUseCache(error.status)) useCachedLibrary(request, actor);
            else showCurrentError(request, "Work-package access was not confirmed. Sign in or refresh before opening references.");
        } catch (Exception ignored) { useCachedLibrary(request, actor); }
        }).start();
    }
    /**
     * Runs on the UI thread. A stale request or a finishing activity draws nothing, a changed
     * account shows an error, and the list is redrawn only if it is still the visible page.
     */
    private void showCurrentList(int request, String actor, String offlineNotice) {
        runOnUiThread(() -> { if (request != libraryRequest || isFinishing() || isDestroyed()) return;
            if (!actor.equals(store.downloadActor())) showError("The signed-in account changed. Reopen work packages.");
            else if (libraryListVisible) renderList(offlineNotice); });
    }
    /**
     * Posts an error page only for the current load and a live activity.
     */
    private void showCurrentError(int request, String notice) {
        runOnUiThread(() -> { if (request == libraryRequest && !isFinishing() && !isDestroyed()) showError(notice); });
    }
    /**
     * Called from the worker thread. It reads the cache only while the store's account still
     * equals the one the load started with; otherwise it shows the no-download error.
     */
    private void useCachedLibrary(int request, String actor) {
        if (request != libraryRequest) return;
        JSONObject cached = actor.equals(store.downloadActor()) ? store.readTemplateLibrary() : null;
        if (cached == null) {
            showCurrentError(request, "No matching work packages are downloaded for this account. Connect once to download them.");
            return;
        }
        // Cached options may be null here, and the list then offers a refresh button in place of
        // new-work starts.
        data = cached; assetData = new NativeModuleReferenceCache(this).read("/api/mobile/native/work/options", actor);
        showCurrentList(request, actor, "Downloaded work packages and procedures. New work requires current server-confirmed options and the required tool check.");
    }

    /**
     * offline is the notice text drawn under the header, or null for no notice.
     */
    private void renderList(String offline) {
        libraryListVisible = true;
        // setPage clears the screen and invalidates any start in flight, so returning to the list
        // always abandons a pending start.
        setPage(); Button back = secondary("← Field Flow"); back.setOnClickListener(v -> finish()); page.addView(back); page.addView(space(12));
        page.addView(text("WORK PACKAGES & PROCEDURES", 12, true, GREEN)); page.addView(text("Choose the work. Keep the procedure with it.", 29, true, INK));
        page.addView(text("All published project work packages are available here. Controlled procedures and project references stay visible below, including draft reference material that is view-only.", 14, false, MUTED));
        // Without options, new work cannot be started, so a refresh button that reruns load is
        // offered.
        if (assetData == null) { Button retry = secondary("Refresh references and work-start options"); retry.setOnClickListener(v -> load()); page.addView(retry, fullButton()); }
        if (offline != null) { TextView notice = text(offline, 13, true, Color.rgb(120,80,0)); notice.setBackgroundColor(Color.rgb(255,246,215)); notice.setPadding(dp(14),dp(12),dp(14),dp(12)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0,dp(16),0,0); page.addView(notice, params); }
        // The heading count is the raw array length.
        JSONArray templates=data==null?null:data.optJSONArray("templates"); int count=templates==null?0:templates.length();
        TextView summary=text(count+" published work package"+(count==1?"":"s"),12,true,MUTED); summary.setPadding(0,dp(22),0,dp(8)); page.addView(summary);
        if(count==0){LinearLayout empty=card(); empty.addView(text("No published work packages",20,true,INK)); empty.addView(text("Publish a project work package in Office and it will appear here automatically.",14,false,MUTED)); page.addView(empty);}
        EditText search=new EditText(this); search.setHint("Find a work package"); search.setSingleLine(true); search.setTextSize(16); search.setTextColor(INK); FieldUi.input(search); page.addView(search);
        // cards and entries are parallel lists: entry j is the lowercase search text for card j.
        List<View> cards=new ArrayList<>(); List<String> entries=new ArrayList<>(); String lastDiscipline="";
        // Entries that are not objects, or that lack a project object or a non-empty project id,
        // get no card.
        for(int i=0;i<count;i++){JSONObject t=templates.optJSONObject(i); JSONObject p=t==null?null:t.optJSONObject("project"); if(t==null||p==null||p.optString("id","").isEmpty())continue;
            // A section heading is added whenever the discipline differs from the previous card's,
            // so grouping follows the server's order. For example, disciplines A, B, A produce
            // three headings.
            String discipline=t.optString("discipline","Project"); if(!discipline.equals(lastDiscipline)){TextView section=text(discipline,12,true,MUTED);section.setLetterSpacing(.12f);section.setPadding(0,dp(18),0,dp(7));page.addView(section);lastDiscipline=discipline;}
            LinearLayout card=card(); card.addView(text(t.optString("name","Work package"),21,true,INK)); card.addView(text(p.optString("code","Project")+" · Rev "+t.optString("revision","-"),13,false,MUTED));
            // The document reference is shown only when it differs from the procedure reference.
            // The step count comes from countSteps, and tool-check templates label it as inventory
            // items.
            String procedure=t.optString("procedureRef",""); String document=t.optString("documentReference",""); if(!procedure.isEmpty()) card.addView(text("Procedure · "+procedure,12,false,MUTED)); if(!document.isEmpty()&&!document.equals(procedure)) card.addView(text("Reference · "+document,12,false,MUTED)); int steps=countSteps(t.optJSONArray("sections")); boolean inventory=isToolCheckTemplate(t); card.addView(text(inventory?steps+" inventory items · check for your team, location and current shift":steps+" controlled step"+(steps==1?"":"s")+" · next step unlocks only after the previous step is complete",13,false,MUTED));
            // The primary action is chosen per card: tool-check templates open the full tool
            // inventory, and all others go to assigned-work selection. The search text joins name,
            // code and discipline.
            LinearLayout actions=row(); Button primary=primary(inventory?"Check tools":"Start work"); primary.setOnClickListener(v->{if(inventory)openToolInventory(p.optString("id")); else chooseAssignedWork(t);}); actions.addView(primary,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button view=secondary("View"); view.setOnClickListener(v->renderTemplate(t)); LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,.45f); vp.setMargins(dp(8),0,0,0); actions.addView(view,vp); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); ap.setMargins(0,dp(12),0,0); card.addView(actions,ap); page.addView(card); cards.add(card); entries.add((t.optString("name","")+" "+t.optString("code","")+" "+discipline).toLowerCase(Locale.ROOT));}
        // Matching is a plain substring test on the trimmed, lowercased query, and an empty query
        // matches every card. For example, query "cab" keeps a card whose text is "cable pull c1
        // hv", and the summary becomes "1 of N".
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence c,int s,int n,int a){}public void onTextChanged(CharSequence c,int s,int n,int a){String q=c.toString().trim().toLowerCase(Locale.ROOT);int visible=0;for(int j=0;j<cards.size();j++){boolean match=entries.get(j).contains(q);cards.get(j).setVisibility(match?View.VISIBLE:View.GONE);if(match)visible++;}summary.setText(visible+" of "+cards.size()+" published work packages");}public void afterTextChanged(Editable e){}});
        // Procedure references follow the work packages and are always listed, whatever the search
        // box holds.
        JSONArray procedures=data==null?null:data.optJSONArray("procedures"); int referenceCount=procedures==null?0:procedures.length(); TextView heading=text("PROCEDURES & PROJECT REFERENCES",12,true,MUTED);heading.setLetterSpacing(.12f);heading.setPadding(0,dp(24),0,dp(8));page.addView(heading);page.addView(text(referenceCount+" controlled reference"+(referenceCount==1?"":"s")+" available",12,true,MUTED));
        // Each procedure's status line is green when the status is PUBLISHED and amber otherwise.
        // Its View button opens the same read-only renderer as work packages.
        if(referenceCount==0){LinearLayout empty=card();empty.addView(text("No procedure references available",18,true,INK));empty.addView(text("The work packages remain usable. Procedure references will appear here as soon as they are linked to the project template revisions.",13,false,MUTED));page.addView(empty);}
        else for(int i=0;i<referenceCount;i++){JSONObject procedure=procedures.optJSONObject(i);if(procedure==null)continue;JSONObject project=procedure.optJSONObject("project");LinearLayout card=card();card.addView(text(procedure.optString("name","Procedure"),18,true,INK));String status=procedure.optString("status","REFERENCE");card.addView(text((project==null?"Project":project.optString("code","Project"))+" · "+status+" · Rev "+procedure.optString("revision","-"),12,true,"PUBLISHED".equalsIgnoreCase(status)?GREEN:Color.rgb(160,82,0)));String document=procedure.optString("documentReference","");if(!document.isEmpty())card.addView(text("Document · "+document,13,false,MUTED));String source=procedure.optString("procedureRef","");if(!source.isEmpty())card.addView(text("Source · "+source,13,false,MUTED));Button view=secondary("View procedure / steps");view.setOnClickListener(v->renderTemplate(procedure));card.addView(view,fullButton());page.addView(card);}
    }

    /**
     * Lists assigned work matching this template. The matches come from the bootstrap already
     * saved in the store, so this page needs no connection.
     */
    private void chooseAssignedWork(JSONObject template) {
        libraryListVisible=false;setPage();Button back=secondary("← Work packages");back.setOnClickListener(v->renderList(null));page.addView(back);page.addView(text(template.optString("name","Work"),27,true,INK));
        JSONArray assigned=NativeLibraryWorkPolicy.matching(template,store.readBootstrap());
        // Open work refuses when the store's account differs from the one this library was loaded
        // for; otherwise MainActivity opens that work package by its id.
        if(assigned.length()>0){page.addView(text("Choose your assigned location. Your saved answers and original procedure revision stay with the report.",15,false,MUTED));for(int i=0;i<assigned.length();i++){JSONObject workPackage=assigned.optJSONObject(i);if(workPackage==null)continue;LinearLayout card=card();card.addView(text(NativeDprPresentationPolicy.asset(workPackage.optString("location",""),"",template.optJSONObject("project")),21,true,INK));JSONObject quoted=workPackage.optJSONObject("template");card.addView(text(workPackage.optString("string","")+" · "+workPackage.optString("cable","")+" · Rev "+(quoted==null?"":quoted.optString("revision")),14,false,MUTED));card.addView(text(NativeWorkListPolicy.label(workPackage),14,false,MUTED));Button open=primary("Open work");open.setOnClickListener(v->{if(!referenceActor.equals(store.downloadActor())){showError("Sign in with the original account to open this work.");return;}startActivity(new Intent(this,MainActivity.class).putExtra("workPackageId",workPackage.optString("id")));});card.addView(open,fullButton());page.addView(card);}}
        else page.addView(text("No assigned report for this work yet. New work must be assigned or created while connected.",16,false,MUTED));
        // Offered whether or not any assigned work exists; renderStart then checks connectivity
        // and options itself.
        Button createNew=secondary("Choose another location / prepare new work");createNew.setOnClickListener(v->renderStart(template));page.addView(createNew,fullButton());
    }
    /**
     * Builds the new-work form: team, then string, then tower or OSS, then cable links, each list
     * filtered by project and by the earlier choice. Start validates the choices, fingerprints
     * them with startSelection, and posts one start per ticked cable, or one start without a cable
     * when none is ticked. The result is applied only while ownedStart holds and the fingerprint
     * is unchanged. A tool-check error code parks a PendingWorkStart and opens ToolCheckActivity,
     * whose accepted result clicks Start again with the checked shift id.
     */
    private void renderStart(JSONObject template) {
        // rts marks STRING_TT templates: string-level work that hides the tower and cable fields
        // and skips location validation.
        libraryListVisible=false;setPage();Button back=secondary("← Work packages");back.setOnClickListener(v->renderList(null));page.addView(back);page.addView(space(12));boolean rts="STRING_TT".equalsIgnoreCase(template.optString("workPackageType",""));page.addView(text(rts?"WHICH STRING?":"WHERE ARE YOU?",12,true,GREEN));page.addView(text(template.optString("name","Work package"),27,true,INK));
        // Offline, new work is refused and the user is sent back to the assigned-work list.
        if(NativeConnectivity.isOffline(this)){page.addView(text("New work needs a connection. Open your assigned work to continue offline.",16,true,INK));Button assigned=primary("Open assigned work");assigned.setOnClickListener(v->chooseAssignedWork(template));page.addView(assigned,fullButton());return;}
        // Without options the form cannot be filled, so only a refresh that reruns load is
        // offered.
        if(assetData==null){page.addView(text("Connect and refresh work-start options before preparing new work. Downloaded procedures stay available to view.",14,true,MUTED));Button retry=secondary("Refresh work-start options");retry.setOnClickListener(v->load());page.addView(retry,fullButton());return;}
        page.addView(text(rts?"Choose your team and the West string. This is string-level RTS work, so no tower or cable link is selected.":"Choose your team first. Then select the string, tower or OSS and the cable link or links you are working on.",14,false,MUTED));
        // Teams and strings are filtered once by project id and stay fixed for this page;
        // locations and cables are filtered later as choices change.
        JSONObject project=template.optJSONObject("project");final String projectKey=project==null?"":project.optString("id","");final List<JSONObject> teams=teamsForProject(projectKey);final List<JSONObject> strings=stringsForProject(projectKey);
        // A missing project id, strings or teams stops the form here. Locations and cables may
        // still be empty, and those gaps are reported in their own fields.
        if(projectKey.isEmpty()||strings.isEmpty()||teams.isEmpty()){LinearLayout empty=card();empty.addView(text("Work start data is incomplete",19,true,INK));empty.addView(text("An active project team plus West string and cable location data are required before this package can be started.",14,false,MUTED));page.addView(empty);return;}
        // Each spinner puts a placeholder at position 0, so team i sits at position i+1 and every
        // lookup subtracts one.
        page.addView(fieldTitle("Team *"));Spinner teamSpinner=new Spinner(this);List<String> teamLabels=new ArrayList<>();teamLabels.add("Select team");for(JSONObject team:teams){String label=team.optString("name","Team");String discipline=team.optString("discipline","");if(!discipline.isEmpty())label+=" · "+discipline;teamLabels.add(label);} teamSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,teamLabels));teamSpinner.setBackgroundColor(WHITE);page.addView(teamSpinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(58)));
        page.addView(fieldTitle("String *"));Spinner stringSpinner=new Spinner(this);List<String> stringLabels=new ArrayList<>();stringLabels.add("Select string");for(JSONObject s:strings){String label=s.optString("code","");String name=s.optString("name",label);if(!label.equals(name)&&!name.isEmpty())label+=" · "+name;stringLabels.add(label);} stringSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,stringLabels));stringSpinner.setBackgroundColor(WHITE);page.addView(stringSpinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(58)));
        TextView towerTitle=fieldTitle("Tower / OSS *");if(rts)towerTitle.setVisibility(View.GONE);page.addView(towerTitle);Spinner locationSpinner=new Spinner(this);if(rts)locationSpinner.setVisibility(View.GONE);locationSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Select string first"}));locationSpinner.setBackgroundColor(WHITE);page.addView(locationSpinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(58)));
        // One-element arrays let the listeners swap the list while visibleLocations[0] stays
        // aligned with the location positions minus one. A string with no locations shows a
        // placeholder plus a "No locations" entry; picking that entry gives index 0 against an
        // empty list, and Start rejects it.
        final List<JSONObject>[] visibleLocations=new List[]{new ArrayList<>()};stringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){if(position<=0||position-1>=strings.size()){visibleLocations[0]=new ArrayList<>();locationSpinner.setAdapter(new ArrayAdapter<>(TemplateLibraryActivity.this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Select string first"}));return;}JSONObject string=strings.get(position-1);List<JSONObject> locations=locationsForString(projectKey,string.optString("id",""));visibleLocations[0]=locations;List<String> labels=new ArrayList<>();labels.add("Select tower / OSS");for(JSONObject location:locations){String label=location.optString("code","");String name=location.optString("name",label);if(!label.equals(name)&&!name.isEmpty())label+=" · "+name;labels.add(label);}if(locations.isEmpty())labels.add("No locations for this string");locationSpinner.setAdapter(new ArrayAdapter<>(TemplateLibraryActivity.this,android.R.layout.simple_spinner_dropdown_item,labels));}public void onNothingSelected(AdapterView<?> parent){}});
        // preTerm is true when code plus name, uppercased, contains PRE-TERM or PRE TERM, and it
        // makes at least one ticked cable link mandatory at Start.
        TextView cableTitle=fieldTitle("Cable Links");if(rts)cableTitle.setVisibility(View.GONE);page.addView(cableTitle);final LinearLayout cableBox=card();if(rts)cableBox.setVisibility(View.GONE);final boolean preTerm=(template.optString("code","")+" "+template.optString("name","")).toUpperCase().contains("PRE-TERM")||(template.optString("code","")+" "+template.optString("name","")).toUpperCase().contains("PRE TERM");cableBox.addView(text(preTerm?"Pre-term testing is per cable link. Select one or both connected cable links.":"Select a cable link for cable-specific work. Leave clear only for valid whole-location work.",13,false,MUTED));page.addView(cableBox);
        // Every location change rebuilds the checkboxes, so box i always matches visibleCables[0]
        // item i, and both startSelection and Start read the ticked cable ids by that index. Start
        // then re-checks visibility, page generation and account, bumps workStartRequest so older
        // starts are dropped, and disables itself until an outcome is shown.
        final List<JSONObject>[] visibleCables=new List[]{new ArrayList<>()};final List<CheckBox> boxes=new ArrayList<>();locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){cableBox.removeAllViews();cableBox.addView(text(preTerm?"Pre-term testing is per cable link. Select one or both connected cable links.":"Select a cable link for cable-specific work. Leave clear only for valid whole-location work.",13,false,MUTED));boxes.clear();visibleCables[0]=new ArrayList<>();int si=stringSpinner.getSelectedItemPosition()-1;int li=position-1;if(si<0||si>=strings.size()||li<0||li>=visibleLocations[0].size())return;List<JSONObject> cables=cablesForLocation(projectKey,strings.get(si).optString("id",""),visibleLocations[0].get(li).optString("code",""));visibleCables[0]=cables;for(JSONObject cable:cables){CheckBox box=new CheckBox(TemplateLibraryActivity.this);String label=cable.optString("code","");String name=cable.optString("name",label);if(!label.equals(name)&&!name.isEmpty())label+=" · "+name;box.setText(label);box.setTextColor(INK);boxes.add(box);cableBox.addView(box);}if(cables.isEmpty())cableBox.addView(text("No cable links configured for this location.",13,false,MUTED));}public void onNothingSelected(AdapterView<?> parent){}});
        // startSelection fingerprints the current choices; a finished start is only applied while it still matches.
        TextView hint=text("",13,true,Color.rgb(150,45,35));hint.setPadding(0,dp(10),0,dp(8));page.addView(hint);final String creatorActor=referenceActor;final int generation=pageGeneration;final Supplier<String> startSelection=()->{StringBuilder value=new StringBuilder(projectKey).append('|').append(template.optString("versionId","")).append('|').append(teamSpinner.getSelectedItemPosition()).append('|').append(stringSpinner.getSelectedItemPosition()).append('|').append(locationSpinner.getSelectedItemPosition());for(int i=0;i<boxes.size();i++)if(boxes.get(i).isChecked()&&i<visibleCables[0].size())value.append('|').append(visibleCables[0].get(i).optString("id",""));return value.toString();};Button start=primary("Start "+template.optString("name","work"));start.setOnClickListener(v->{if(!resumed||isFinishing()||isDestroyed()||generation!=pageGeneration||!creatorActor.equals(api.authenticatedActor())||!creatorActor.equals(store.downloadActor()))return;int ti=teamSpinner.getSelectedItemPosition()-1;int si=stringSpinner.getSelectedItemPosition()-1;int li=locationSpinner.getSelectedItemPosition()-1;if(ti<0||ti>=teams.size()){hint.setText("Choose your team.");return;}if(si<0||si>=strings.size()){hint.setText("Choose the string first.");return;}if(!rts&&(li<0||li>=visibleLocations[0].size())){hint.setText("Choose the tower or OSS location.");return;}JSONObject team=teams.get(ti);JSONObject string=strings.get(si);JSONObject location=rts?null:visibleLocations[0].get(li);List<String> selectedCableIds=new ArrayList<>();for(int i=0;i<boxes.size();i++)if(boxes.get(i).isChecked()&&i<visibleCables[0].size())selectedCableIds.add(visibleCables[0].get(i).optString("id",""));if(preTerm&&selectedCableIds.isEmpty()){hint.setText("Pre-term testing requires the exact cable link. Select one or both connected cable links.");return;}String expectedSelection=startSelection.get(); int requestId=++workStartRequest; pendingWorkStart=null; final String startShiftId=expectedSelection.equals(checkedSelection)?checkedShiftId:""; start.setEnabled(false);hint.setText("Starting work…");new Thread(()->{try{List<String> ids=selectedCableIds.isEmpty()?Collections.singletonList(""):selectedCableIds;String openedId="";boolean allResumed=true;int created=0;for(String selectedCable:ids){if(generation!=pageGeneration)return;if(requestId!=workStartRequest||!creatorActor.equals(api.authenticatedActor()))return;JSONObject body=new JSONObject();body.put("projectId",projectKey);body.put("templateVersionId",template.optString("versionId",""));body.put("stringAssetId",string.optString("id",""));if(location!=null)body.put("locationAssetId",location.optString("id",""));body.put("teamId",team.optString("id",""));if(!startShiftId.isEmpty())body.put("shiftId",startShiftId);if(!selectedCable.isEmpty())body.put("cableLinkAssetId",selectedCable);JSONObject response=api.sendOwnedJson("POST","/api/mobile/native/work/start",body,creatorActor);if(openedId.isEmpty())openedId=response.optString("id","");allResumed=allResumed&&response.optBoolean("resumed");created++;}int finalCreated=created;boolean finalResumed=allResumed;String openId=openedId;runOnUiThread(()->deferOwnedStart(creatorActor,generation,requestId,()->{if(!ownedStart(creatorActor,generation,requestId))return;if(!expectedSelection.equals(startSelection.get())){start.setEnabled(true);hint.setText("Work prepared. Your selection changed; start the selected work again.");return;}hint.setText(finalCreated>1?finalCreated+" cable work packages ready.":finalResumed?"Existing work opened.":"Work started.");Intent intent=new Intent(this,MainActivity.class);if(!openId.isEmpty())intent.putExtra("workPackageId",openId);startActivity(intent);finish();}));}catch(ApiClient.ApiException e){JSONObject requirement=e.payload==null?null:e.payload.optJSONObject("toolCheck");runOnUiThread(()->deferOwnedStart(creatorActor,generation,requestId,()->{if(generation!=pageGeneration||requestId!=workStartRequest||!creatorActor.equals(api.authenticatedActor())||isFinishing()||isDestroyed())return;start.setEnabled(true);if(!expectedSelection.equals(startSelection.get())){hint.setText("Your selection changed. Start the selected work again.");return;}if(requirement!=null&&("TOOL_CHECK_REQUIRED".equals(e.payload.optString("code"))||"GAS_DETECTOR_CHECK_REQUIRED".equals(e.payload.optString("code"))||"TOOL_CHECK_FULL_REQUIRED".equals(e.payload.optString("code")))){hint.setText("Complete the mandatory start checks before starting work.");pendingWorkStart=new PendingWorkStart(creatorActor,generation,requestId,expectedSelection,requirement,startSelection,start::performClick);startActivityForResult(new Intent(this,ToolCheckActivity.class).putExtra("projectId",projectKey).putExtra("teamId",team.optString("id")).putExtra("locationId",location==null?"":location.optString("id")).putExtra("startTemplateVersionId",template.optString("versionId","")).putExtra("toolCheck",requirement.toString()),TOOL_CHECK_REQUEST);}else hint.setText(e.getMessage()==null?"Unable to start work.":e.getMessage());}));}catch(Exception e){runOnUiThread(()->deferOwnedStart(creatorActor,generation,requestId,()->{if(!ownedStart(creatorActor,generation,requestId))return;start.setEnabled(true);if(!expectedSelection.equals(startSelection.get())){hint.setText("Your selection changed. Start the selected work again.");return;}hint.setText(e.getMessage()==null?"Unable to start work.":e.getMessage());}));}}).start();});LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);sp.setMargins(0,dp(8),0,0);page.addView(start,sp);
    }

    /**
     * Only teams whose projectId equals the template's project id are offered.
     */
    private List<JSONObject> teamsForProject(String projectId) { List<JSONObject> result=new ArrayList<>(); JSONArray teams=assetData==null?null:assetData.optJSONArray("teams"); if(teams==null)return result; for(int i=0;i<teams.length();i++){JSONObject team=teams.optJSONObject(i); if(team!=null&&projectId.equals(team.optString("projectId",""))) result.add(team);} return result; }
    /**
     * A cable matches when it belongs to the project and string and either end, primaryLocation or
     * linkedLocation, equals the location code. A link between two towers therefore appears under
     * both towers.
     */
    private List<JSONObject> cablesForLocation(String projectId,String stringId,String locationCode){List<JSONObject> result=new ArrayList<>();JSONArray cables=assetData==null?null:assetData.optJSONArray("cables");if(cables==null)return result;for(int i=0;i<cables.length();i++){JSONObject cable=cables.optJSONObject(i);if(cable==null||!projectId.equals(cable.optString("projectId","")))continue;if(!stringId.equals(cable.optString("stringId","")))continue;if(locationCode.equals(cable.optString("primaryLocation",""))||locationCode.equals(cable.optString("linkedLocation","")))result.add(cable);}return result;}
    /**
     * Strings are filtered by project id only.
     */
    private List<JSONObject> stringsForProject(String projectId){List<JSONObject> result=new ArrayList<>();JSONArray strings=assetData==null?null:assetData.optJSONArray("strings");if(strings==null)return result;for(int i=0;i<strings.length();i++){JSONObject string=strings.optJSONObject(i);if(string!=null&&projectId.equals(string.optString("projectId","")))result.add(string);}return result;}
    /**
     * Only locations typed TOWER or OSS on the chosen string are offered; other location types are
     * left out.
     */
    private List<JSONObject> locationsForString(String projectId,String stringId){List<JSONObject> result=new ArrayList<>();JSONArray locations=assetData==null?null:assetData.optJSONArray("locations");if(locations==null)return result;for(int i=0;i<locations.length();i++){JSONObject location=locations.optJSONObject(i);if(location==null||!projectId.equals(location.optString("projectId",""))||!stringId.equals(location.optString("stringId","")))continue;String type=location.optString("type","");if("TOWER".equals(type)||"OSS".equals(type))result.add(location);}return result;}

    /**
     * Draws any template or procedure read-only: header, references, an AI button, then the steps
     * of every section.
     */
    private void renderTemplate(JSONObject template) {
        // A missing status is shown as PUBLISHED; any other status is coloured amber.
        libraryListVisible=false;setPage();Button back=secondary("← Work packages");back.setOnClickListener(v->renderList(null));page.addView(back);page.addView(space(12)); page.addView(text(template.optString("name","Work package"),29,true,INK)); String status=template.optString("status","PUBLISHED"); page.addView(text(status+" · Revision "+template.optString("revision","-"),14,true,"PUBLISHED".equalsIgnoreCase(status)?GREEN:Color.rgb(160,82,0)));
        String document=template.optString("documentReference",""); if(!document.isEmpty()) page.addView(text("Document reference · "+document,13,false,MUTED)); String reference=template.optString("procedureRef",""); if(!reference.isEmpty())page.addView(text("Procedure / source · "+reference,13,false,MUTED));
        page.addView(text(isToolCheckTemplate(template)?"This inventory is completed in the team shift tool check before tower work. Excluded source items are omitted from the active kit.":"Execution steps are sequential where this is a published work package. Draft procedure references are view-only and cannot be started as field work.",14,true,GREEN));
        // The AI button passes only the project id and a prepared question to
        // ClearCurrentAiActivity; nothing on this screen changes the template.
        JSONObject project=template.optJSONObject("project"); Button ai=secondary("Explain with AI · teach an improvement"); ai.setOnClickListener(v->{Intent i=new Intent(this,ClearCurrentAiActivity.class);i.putExtra("projectId",project==null?"":project.optString("id",""));i.putExtra("question","Explain the controlled work package "+template.optString("name","")+", revision "+template.optString("revision","")+". Use authorised published procedure facts only; identify missing data. I can teach an execution preference, but do not alter this published template or its acceptance rules.");startActivity(i);});page.addView(ai,fullButton());
        // Sections and steps that are not JSON objects are skipped. Excluded tool items are
        // hidden, matching what countSteps counts.
        JSONArray sections=template.optJSONArray("sections"); if(sections==null)return; for(int i=0;i<sections.length();i++){JSONObject section=sections.optJSONObject(i); if(section==null)continue; TextView title=text(section.optString("title","Section"),21,true,INK); title.setPadding(0,dp(18),0,dp(8)); page.addView(title); String detail=section.optString("description",""); if(!detail.isEmpty())page.addView(text(detail,14,false,MUTED));
            JSONArray steps=section.optJSONArray("steps"); if(steps==null)continue; for(int j=0;j<steps.length();j++){JSONObject step=steps.optJSONObject(j); if(step==null||excludedToolItem(step))continue; LinearLayout card=card(); String flags=flags(step); if(!flags.isEmpty())card.addView(text(flags,11,true,Color.rgb(160,82,0)));
                // The quantity line appears only for tool-check templates, and a JSON null
                // quantity reads "Quantity not specified". Each evidence item becomes a photo
                // line, marked REQUIRED when flagged.
                card.addView(text(step.optString("title","Step"),18,true,INK)); if(isToolCheckTemplate(template)){JSONObject config=step.optJSONObject("config");JSONObject toolCheck=config==null?null:config.optJSONObject("toolCheck");if(toolCheck!=null)card.addView(text(toolCheck.isNull("quantity")?"Quantity not specified":"Expected · "+toolCheck.optString("quantity"),13,true,GREEN));} String instruction=step.optString("instruction",""); if(!instruction.isEmpty())card.addView(text(instruction,14,false,MUTED)); JSONArray evidence=step.optJSONArray("evidence"); if(evidence!=null)for(int k=0;k<evidence.length();k++){JSONObject item=evidence.optJSONObject(k); if(item!=null){String label="Photo · "+item.optString("label","Evidence"); if(item.optBoolean("required"))label+=" · REQUIRED"; card.addView(text(label,13,true,GREEN));}} page.addView(card);} }
    }
    /**
     * Joins the set flags with " · " in a fixed order. For example, holdPoint plus
     * qaApprovalRequired gives "HOLD POINT · QA REVIEW".
     */
    private String flags(JSONObject step){String out=""; if(step.optBoolean("holdPoint"))out=out+"HOLD POINT"; if(step.optBoolean("witnessPoint"))out=out+(out.isEmpty()?"WITNESS POINT":" · WITNESS POINT"); if(step.optBoolean("qaApprovalRequired"))out=out+(out.isEmpty()?"QA REVIEW":" · QA REVIEW"); return out;}
    /**
     * Full-width layout with a top margin of 12 dp.
     */
    private LinearLayout.LayoutParams fullButton(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,dp(12),0,0);return p;}
    /**
     * Counts the same steps renderTemplate shows: object steps that are not excluded tool items.
     * For example, sections of 3 and 2 steps with one excluded give 4.
     */
    private int countSteps(JSONArray sections){if(sections==null)return 0;int n=0;for(int i=0;i<sections.length();i++){JSONObject section=sections.optJSONObject(i);JSONArray steps=section==null?null:section.optJSONArray("steps");if(steps!=null)for(int j=0;j<steps.length();j++){JSONObject step=steps.optJSONObject(j);if(step!=null&&!excludedToolItem(step))n++;}}return n;}
    /**
     * Either the type or the code marks a tool-check template.
     */
    private boolean isToolCheckTemplate(JSONObject t){return "TEAM_SHIFT_TOOL_CHECK".equals(t.optString("workPackageType"))||"BLP-TEAM-SHIFT-TOOL-CHECK".equals(t.optString("code"));}
    /**
     * A step without a config or toolCheck object is never treated as excluded.
     */
    private boolean excludedToolItem(JSONObject step){JSONObject config=step.optJSONObject("config");JSONObject tool=config==null?null:config.optJSONObject("toolCheck");return tool!=null&&tool.optBoolean("excluded");}
    /**
     * Opens the full inventory check for a project, outside any work start, so no result is
     * awaited.
     */
    private void openToolInventory(String projectId){startActivity(new Intent(this,ToolCheckActivity.class).putExtra("projectId",projectId).putExtra("inspectionMode","FULL"));}
    private TextView fieldTitle(String value){TextView t=text(value,13,true,MUTED);t.setPadding(0,dp(18),0,dp(6));return t;}
    /**
     * Sets libraryListVisible so that the first background result is allowed to replace the
     * spinner.
     */
    private void showLoading(){libraryListVisible=true;setPage();ProgressBar spinner=new ProgressBar(this);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(48),dp(48));p.gravity=Gravity.CENTER_HORIZONTAL;spinner.setLayoutParams(p);page.addView(spinner);TextView loading=text("Loading work packages…",17,true,INK);loading.setGravity(Gravity.CENTER_HORIZONTAL);loading.setPadding(0,dp(16),0,0);page.addView(loading);}
    /**
     * Clears libraryListVisible so later background refreshes leave the error in place; Retry
     * reruns load.
     */
    private void showError(String value){libraryListVisible=false;setPage();Button back=secondary("← Field Flow");back.setOnClickListener(v->finish());page.addView(back);TextView error=text(value,16,false,Color.rgb(150,45,35));error.setPadding(0,dp(20),0,dp(20));page.addView(error);Button retry=primary("Retry");retry.setOnClickListener(v->load());page.addView(retry);}
    /**
     * True only while the activity is alive, the page and start request are current, and the
     * captured account is non-empty and is still both the authenticated and the download account.
     */
    private boolean ownedStart(String actor,int generation,int request){return !isFinishing()&&!isDestroyed()&&generation==pageGeneration&&request==workStartRequest&&!actor.isEmpty()&&actor.equals(api.authenticatedActor())&&actor.equals(store.downloadActor());}
    /**
     * Checks ownership now and then defers through whenVisible. The deferred action re-checks,
     * because the page may change before onResume.
     */
    private void deferOwnedStart(String actor,int generation,int request,Runnable action){if(ownedStart(actor,generation,request))whenVisible(action);}
    /**
     * Used for tool-check results. It passes the captured and current account, generation, request
     * and fingerprint to NativeWorkStartResumePolicy; a fingerprint such as
     * projectId|versionId|2|1|3|c9 (team 2, string 1, tower 3, cable c9) must match the live
     * spinners.
     */
    private boolean currentStart(String actor,int generation,int request,String expected,Supplier<String> current){return !isFinishing()&&!isDestroyed()&&actor.equals(api.authenticatedActor())&&NativeWorkStartResumePolicy.current(actor,store.downloadActor(),generation,pageGeneration,request,workStartRequest,expected,current.get());}
    /**
     * Also drops any parked resume and recorded shift, so a tool check done for an earlier page
     * cannot carry over into a new form.
     */
    private void invalidateWorkStart(){pageGeneration++;workStartRequest++;pendingWorkStart=null;pendingVisibleStart=null;checkedShiftId="";checkedSelection="";}
    /**
     * Every page switch passes through here, which ties pageGeneration to the form that is on
     * screen.
     */
    private void setPage(){invalidateWorkStart();ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackgroundColor(BG);page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(20),dp(22),dp(20),dp(38));scroll.addView(page,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));setContentView(scroll);} 
    private LinearLayout card(){LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);FieldUi.card(c,WHITE);c.setPadding(dp(16),dp(16),dp(16),dp(16));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.setMargins(0,0,0,dp(10));c.setLayoutParams(p);return c;}
    private LinearLayout row(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);return r;}
    /**
     * strong selects bold.
     */
    private TextView text(String value,int size,boolean strong,int color){TextView out=new TextView(this);out.setText(value);out.setTextSize(size);out.setTextColor(color);out.setLineSpacing(0,1.08f);if(strong)out.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return out;}
    private Button primary(String label){Button b=new Button(this);b.setText(label);b.setTextColor(WHITE);b.setTextSize(15);b.setAllCaps(false);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);FieldUi.button(b,GREEN,WHITE);return b;}
    private Button secondary(String label){Button b=new Button(this);b.setText(label);b.setTextColor(INK);b.setTextSize(14);b.setAllCaps(false);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);FieldUi.button(b,Color.rgb(235,244,230),INK);return b;}
    private View space(int height){View v=new View(this);v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(height)));return v;}
    /**
     * Converts dp to pixels using the display density; for example, 16 at density 2.0 gives 32.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);} 
    /**
     * Bumping both counters makes any running load or start thread discard its result once the
     * activity is gone.
     */
    @Override protected void onDestroy(){invalidateWorkStart();libraryRequest++;super.onDestroy();}
    /**
     * Holds a refused start's ownership keys, its selection fingerprint, the server's tool-check
     * requirement, a supplier for the live fingerprint, and the action that retries the start.
     */
    private static final class PendingWorkStart{final String actor;final int generation;final int request;final String selection;final JSONObject required;final Supplier<String> currentSelection;final Runnable resume;PendingWorkStart(String actor,int generation,int request,String selection,JSONObject required,Supplier<String> currentSelection,Runnable resume){this.actor=actor;this.generation=generation;this.request=request;this.selection=selection;this.required=required;this.currentSelection=currentSelection;this.resume=resume;}}
}
