/*
 * Runs a shift tool check as a single Android screen: it loads a readiness gate for the chosen
 * project, team, location and shift, then shows one of three things: a summary that the check is
 * already valid, a short yes/no job-start check, or a full itemised inventory wizard. The gate
 * comes from the server. Offline, it comes from the stored gate or, in FULL mode, a cached
 * catalog. Answers are saved as a local draft keyed by the scope and mode. On submit they are
 * posted, and are queued locally when the server fails or cannot be reached. Every background
 * thread captures requestNumber and referenceActor so that stale results or results for another
 * account are dropped. The activity finishes with the confirmed gate only once the server reply
 * allows work.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native shift tool-check and weekly inventory wizard; cached pending state is never authority. */
public final class ToolCheckActivity extends Activity {
    /**
     * INK is used for headings and body text, GREEN for primary buttons, badges and the template
     * title, and MUTED for secondary explanatory text.
     */
    private static final int INK = Color.rgb(49, 61, 67), GREEN = Color.rgb(90, 159, 5), MUTED = Color.rgb(86, 98, 105);
    /**
     * referenceActor is the account captured in onCreate. Loads, saves and replies compare it with
     * store.downloadActor(), so work started under one account is not applied after the stored
     * account changes. adaptiveDraft ties adaptive-guide observations to one draft; it is restored
     * from a saved draft or generated fresh.
     */
    private ApiClient api; private NativeStore store; private AdaptiveWorkflowStore adaptive; private String referenceActor = ""; private String adaptiveDraft = "";
    /**
     * Insertion order matters here: the first entry is the first missing requirement found in item
     * order, and submit jumps to that one. The map is cleared and rebuilt on every
     * updateCompletionGuide call.
     */
    private final Map<String, View> missingTargets = new LinkedHashMap<>();
    /**
     * Holds "actor|project" keys whose adaptive profile was already fetched in this activity
     * instance, so later re-renders do not fetch it again.
     */
    private final Set<String> refreshedProfiles = new LinkedHashSet<>();
    private JSONObject adaptiveProfile;
    private Button adaptiveMode, adaptiveRetry; private TextView adaptiveStatus; private LinearLayout completionGuide;
    /**
     * gate is the current readiness reply; render normalises it through
     * ToolCheckPolicy.currentKitGate. A scope picker change sets it to null before reloading, so
     * an offline QUICK reload then has no gate and shows the connect error.
     */
    private LinearLayout page; private ScrollView formScroll; private JSONObject gate;
    /**
     * These start as intent extras, but render overwrites the first four from the gate's context,
     * so after each load the server's resolved scope wins.
     */
    private String projectId = "", teamId = "", locationId = "", shiftId = "", workPackageId = "", startTemplateVersionId = "";
    /**
     * load and onDestroy both increment requestNumber; background work captures the value and
     * drops its result if the number has moved on. jobStartCheck is fixed at launch (true unless
     * launched in FULL mode), so a full inventory started from a quick check can return to the
     * quick check after it succeeds.
     */
    private int requestNumber; private String inspectionMode = "QUICK"; private boolean jobStartCheck;
    /**
     * forceFull skips the "already valid" screens so a new check can be recorded. fullForm mirrors
     * inspectionMode at render time. buildingForm stops listener callbacks fired while restoring
     * widgets from clearing the sign-off. invalidatingSignOff blocks re-entry while the sign-off
     * is being cleared.
     */
    private boolean forceFull, fullForm, offline, buildingForm = true, invalidatingSignOff;
    /**
     * Three states: null means the quick question is unanswered, true means "Yes", and false is
     * set just before switching to the full checklist after "No".
     */
    private Boolean toolsPresent;
    /**
     * inputs has one entry per rendered template item, in template order; answers(), saveDraft and
     * the completion guide all iterate it.
     */
    private final List<ItemInput> inputs = new ArrayList<>(); private Spinner checkedBy; private CheckBox declaration; private ToolcheckSignaturePad signature;
    private ToolcheckAdditionalItems additional; private ToolcheckChecklistFlow inventoryFlow;
    /**
     * Holds the queued submission body for the current scope. While it is set, saveDraft refuses
     * to write, so the pending copy is not overwritten by a new draft.
     */
    private TextView message; private JSONObject pendingBody;
    /**
     * Any inspectionMode extra other than FULL becomes QUICK. An unparseable or missing toolCheck
     * extra leaves gate null, so load must then reach the server, or in FULL mode read the cached
     * catalog.
     */
    @Override protected void onCreate(Bundle s){super.onCreate(s); FieldUi.systemBars(this); api=new ApiClient(this);store=new NativeStore(this);adaptive=new AdaptiveWorkflowStore(this);referenceActor=store.downloadActor();projectId=extra("projectId");teamId=extra("teamId");locationId=extra("locationId");shiftId=extra("shiftId");workPackageId=extra("workPackageId");startTemplateVersionId=extra("startTemplateVersionId");if("FULL".equals(extra("inspectionMode")))inspectionMode="FULL";jobStartCheck=!"FULL".equals(inspectionMode);try{gate=new JSONObject(extra("toolCheck"));}catch(Exception ignored){}load();}
    /**
     * onPause saves the current answers before the screen is left. Incrementing requestNumber in
     * onDestroy makes every in-flight load or retry discard its result.
     */
    @Override protected void onPause(){saveDraft();super.onPause();} @Override protected void onDestroy(){requestNumber++;super.onDestroy();}
    /**
     * Only on the quick form does a gate readinessKind of EQUIPMENT switch the wording from tools
     * to test equipment.
     */
    private boolean equipmentCheck(){return !fullForm&&gate!=null&&"EQUIPMENT".equals(gate.optString("readinessKind"));}
    /**
     * True only on the quick form when the kit is required (kitRequired, falling back to required,
     * default true) and a full inventory is required (fullRequired, which defaults to true only
     * when the gate has no weeklyInventory). Example: {required:true} without weeklyInventory
     * gives true; the same with a weeklyInventory object and no fullRequired gives false. When
     * true, the quick Yes, Confirm, checker and declaration controls are disabled.
     */
    private boolean weeklyRequired(){return!fullForm&&gate!=null&&gate.optBoolean("kitRequired",gate.optBoolean("required",true))&&gate.optBoolean("fullRequired",!gate.has("weeklyInventory"));}
    /**
     * Missing extras become "", so the later isEmpty checks never meet null.
     */
    private String extra(String k){String v=getIntent().getStringExtra(k);return v==null?"":v;}
    /**
     * Returns an extra query parameter, or nothing for an empty value. Example: q("teamId","t 1")
     * gives "&teamId=t%201".
     */
    private String q(String k,String v){return v.isEmpty()?"":"&"+k+"="+Uri.encode(v);} 
    /**
     * The request number is taken before anything else, so results from any earlier thread are
     * ignored from this point on.
     */
    private void load(){final int request=++requestNumber;setPage();page.addView(text("Loading team shift tool check…",20,true,INK));
        // With a work package, the server resolves scope from workPackageId alone. Otherwise
        // projectId is always sent, while team and location are sent only when set. Shift and
        // start template are added when set, and mode always.
        String url="/api/mobile/native/tool-check?"+(workPackageId.isEmpty()?"projectId="+Uri.encode(projectId)+q("teamId",teamId)+q("locationId",locationId):"workPackageId="+Uri.encode(workPackageId))+q("shiftId",shiftId)+q("startTemplateVersionId",startTemplateVersionId)+"&mode="+inspectionMode;
        // Offline in FULL mode, the gate is replaced by the catalog cached from an earlier online
        // load; offline in QUICK mode, the existing gate is kept. The IllegalStateException thrown
        // here falls to the generic catch below, which shows the "Connect once" error. Online, the
        // FULL reply is cached as the offline catalog before the UI thread checks staleness, the
        // account and isFinishing, and then stores the reply.
        new Thread(()->{try{if(NativeConnectivity.isOffline(this)){if("FULL".equals(inspectionMode)){JSONObject catalog=new ToolkitInventoryCatalog(this).read(referenceActor,projectId,teamId,shiftId);if(request!=requestNumber)return;gate=catalog;}if(gate==null||!store.toolCheckSessionMatches())throw new IllegalStateException("The published inventory has not been prepared for this account yet.");runOnUiThread(()->{if(request==requestNumber&&!isFinishing()&&referenceActor.equals(store.downloadActor())){offline=true;render("Offline · your physical check is retained until the server confirms receipt.");}});return;}JSONObject remote=api.getOwnedJson(url,referenceActor,12000);if("FULL".equals(inspectionMode))new ToolkitInventoryCatalog(this).save(referenceActor,projectId,teamId,shiftId,remote);runOnUiThread(()->{if(request!=requestNumber||isFinishing()||!referenceActor.equals(store.downloadActor()))return;offline=false;store.saveToolCheck(remote);
                // If currentKitGate yields null, nothing is rendered and the loading text stays.
                // ApiException shows the server message. Any other failure is treated as offline
                // and renders the form only when a gate exists for the matching stored session.
                gate=ToolCheckPolicy.currentKitGate(remote);if(gate!=null)render(null);});}catch(ApiClient.ApiException e){runOnUiThread(()->{if(request==requestNumber)renderError(e.getMessage());});}catch(Exception e){runOnUiThread(()->{if(request!=requestNumber)return;offline=true;if(gate!=null&&store.toolCheckSessionMatches())render("Offline · a pending check never unlocks tower work.");else renderError("Connect once to download the published tool check.");});}}).start();}
    /**
     * The whole page is rebuilt from the gate, and every per-form widget reference is reset so
     * that saveDraft and the completion guide cannot touch views from an earlier render.
     * buildingForm stays true until form construction finishes. The context then overwrites the
     * scope ids.
     */
    private void render(String notice){gate=ToolCheckPolicy.currentKitGate(gate);setPage();inventoryFlow=null;buildingForm=true;inputs.clear();checkedBy=null;declaration=null;signature=null;additional=null;pendingBody=null;completionGuide=null;adaptiveMode=null;adaptiveRetry=null;adaptiveStatus=null;adaptiveProfile=null;fullForm="FULL".equals(inspectionMode);page.addView(text("FULL".equals(inspectionMode)?"Weekly toolkit inventory":equipmentCheck()?"Test equipment ready?":"Ready to start this job?",27,true,INK));if(notice!=null)page.addView(text(notice,14,true,Color.rgb(140,85,0)));JSONObject context=gate.optJSONObject("context");if(context!=null){projectId=value(context,"projectId");teamId=value(context,"teamId");locationId=value(context,"locationId");shiftId=value(context,"shiftId");}page.addView(text(gate.optString("message","Choose the team, location and current shift."),15,false,MUTED));
        // For shared work with no team, a separate FULL activity is launched for the project only.
        // Otherwise this activity switches to FULL and reloads. The draft is saved first in both
        // cases.
        if(weeklyRequired()){page.addView(text("Weekly inventory required. Complete the separate full team inventory first; then confirm the equipment or tools for this job.",15,true,INK));Button full=button("Open separate weekly inventory",false);full.setOnClickListener(v->{saveDraft();if(!workPackageId.isEmpty()&&teamId.isEmpty())startActivity(new Intent(this,ToolCheckActivity.class).putExtra("projectId",projectId).putExtra("inspectionMode","FULL"));else{inspectionMode="FULL";forceFull=false;load();}});page.addView(full,full());}
        if(!workPackageId.isEmpty()&&teamId.isEmpty()&&gate.optBoolean("kitRequired",gate.optBoolean("required",true)))page.addView(text("This shared work has no team assigned. Prepare it with the actual team and current shift before recording the start check.",15,true,INK));
        // Team and location pickers appear only without a work package, and each selection reloads
        // through addScopePicker. With a work package, a read-only label is shown instead; it
        // reads "Your assigned visit" for PERSONAL safety scope.
        if(workPackageId.isEmpty()){addScopePicker("Team",gate.optJSONArray("teams"),teamId,"name",id->{teamId=id;load();});addScopePicker("FULL".equals(inspectionMode)?"Location (optional)":"Tower / OSS",gate.optJSONArray("locations"),locationId,"code",id->{locationId=id;load();});} else if(context!=null)page.addView(text(("PERSONAL".equals(context.optString("safetyScope"))?"Your assigned visit":value(context,"teamName"))+" · "+value(context,"locationName"),16,true,INK));
        addScopePicker("Shift",gate.optJSONArray("shifts"),shiftId,"label",id->{shiftId=id;load();});
        // In FULL mode a still-valid weekly inventory shows its expiry instead of the form.
        // "Record another" sets forceFull and re-renders, which falls through to the form.
        if("FULL".equals(inspectionMode)&&!forceFull&&ToolCheckPolicy.weeklyInventoryAllows(gate,Instant.now())){page.addView(text("Full inventory recorded · valid until "+value(gate.optJSONObject("weeklyInventory"),"expiresAt"),18,true,INK));page.addView(text("One full check every seven days. The short job-start and procedure checks still apply.",15,false,MUTED));Button another=button("Record another full inventory",false);another.setOnClickListener(v->{forceFull=true;render(null);});page.addView(another,full());Button done=button("Done",true);done.setOnClickListener(v->complete());page.addView(done,full());return;}
        // When the gate already allows work, the form is skipped and Continue calls complete,
        // which checks validity again at tap time.
        if(!forceFull&&ToolCheckPolicy.allows(gate,Instant.now())){page.addView(FieldUi.badge(this,"PASSED".equals(gate.optString("state"))?"Confirmed for this shift":"Not applicable · server policy",GREEN,Color.rgb(235,244,230)));if(context!=null&&!value(context,"endsAt").isEmpty())page.addView(text("Valid until "+value(context,"endsAt")+" · "+value(context,"timezone"),14,false,MUTED));Button done=button("Continue",true);done.setOnClickListener(v->complete());page.addView(done,full());return;}
        // The form needs a template, a context, a team and a shift, and a location except in FULL
        // mode. Without these the page ends with the pickers. The draft is looked up by the
        // context plus mode, see draftScope.
        JSONObject template=gate.optJSONObject("template");if(template==null||context==null||teamId.isEmpty()||(locationId.isEmpty()&&!"FULL".equals(inspectionMode))||shiftId.isEmpty())return;JSONObject draft=store.readToolCheckDraft(draftScope(context));
        // A draft is dropped when the template version, toolkit profile id or version, or catalog
        // hash differs, or when readiness differs. Non-pending drafts are also dropped outside
        // their shift window. Pending drafts are kept so the queued state is still shown.
        if(draft!=null&&(!template.optString("versionId").equals(draft.optString("templateVersionId"))||!gate.optString("toolkitProfileId").equals(draft.optString("toolkitProfileId"))||gate.optInt("toolkitProfileVersion")!=draft.optInt("toolkitProfileVersion")||!gate.optString("toolkitCatalogHash").equals(draft.optString("toolkitCatalogHash"))))draft=null;if(draft!=null&&!ToolCheckPolicy.sameReadiness(context,draft))draft=null;if(draft!=null&&!draft.optBoolean("pending")&&!ToolCheckPolicy.sameWindow(context,draft))draft=null;
        page.addView(text(template.optString("name","Published inventory")+" · Rev "+template.optString("revision",""),18,true,GREEN));page.addView(text(fullForm?"Count and inspect the complete kit. Missing or damaged tools need attention. A full check is valid for seven days.":"A short check per shift and new tower reuses your confirmed weekly inventory.",15,false,MUTED));
        // A pending draft replaces the form. The discard option appears only when the queued body
        // belongs to a different window than the current context. Confirming removes the queued
        // copy by its idempotency key and re-renders, which then builds a fresh form.
        if(draft!=null&&draft.optBoolean("pending")){pendingBody=draft.optJSONObject("body");page.addView(text("Saved on this device · waiting for server receipt.",16,true,Color.rgb(140,85,0)));Button sync=button("Open sync",true);sync.setOnClickListener(v->startActivity(new Intent(this,MainActivity.class)));page.addView(sync,full());if(pendingBody!=null&&!ToolCheckPolicy.sameWindow(context,pendingBody)){Button discard=button("Start a fresh physical check",false);discard.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Previous check has expired").setMessage("Remove the expired queued copy from this device and inspect the tools for the current shift?").setNegativeButton("Keep pending",null).setPositiveButton("Start fresh",(d,w)->{store.discardQueuedToolCheck(pendingBody.optString("idempotencyKey"),draftScope(context));pendingBody=null;render(null);}).show());page.addView(discard,full());}return;}
        // This check comes after the pending branch so a queued copy is still shown when its shift
        // is no longer current.
        if(!ToolCheckPolicy.currentWindow(context,Instant.now())){page.addView(text("Choose a shift that is active now before inspecting the tools.",15,true,Color.rgb(140,85,0)));return;}
        if(!fullForm){renderQuick(draft);buildingForm = false;return;}
        // A restored draft keeps its adaptive draft id, so observations across sessions of the
        // same draft share one id.
        adaptiveDraft = draft==null?UUID.randomUUID().toString():draft.optString("adaptiveDraftId",UUID.randomUUID().toString());
        // The profile is taken from the draft when present, so the guide mode stays fixed for the
        // life of a draft.
        adaptiveProfile = adaptive.frozen(referenceActor, projectId, "TOOL_CHECK", draft==null?null:draft.optJSONObject("adaptiveProfile"));
        addAdaptiveGuide();
        JSONArray saved=draft==null?null:draft.optJSONArray("items");
        inventoryFlow=new ToolcheckChecklistFlow(this);
        page.addView(inventoryFlow, full());
        // Each item gets a status spinner with a placeholder at index 0; NA is offered only when
        // allowNa is set. Saved answers are matched by item id, and an unknown saved status gives
        // indexOf -1, which becomes 0, the placeholder. The step validator returns an error
        // message, or null when inventoryAnswer accepts the answer. previousStatus ignores the
        // spinner's first callback with the restored position, so restoring does not clear the
        // sign-off or trigger a save.
        JSONArray sections=template.optJSONArray("sections");if(sections!=null)for(int s=0;s<sections.length();s++){JSONObject section=sections.optJSONObject(s);if(section==null)continue;JSONArray items=section.optJSONArray("items");if(items==null)continue;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;List<String> states=new ArrayList<>();states.add("Select status");states.add("OK");states.add("MISSING");states.add("DAMAGED");if(item.optBoolean("allowNa"))states.add("NA");Spinner status=spinner(states);EditText quantity=input("Actual counted quantity");quantity.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);EditText note=input("Note / reason for N/A");note.setSingleLine(false);JSONObject old=find(saved,item.optString("id"));if(old!=null){status.setSelection(Math.max(0,states.indexOf(old.optString("status"))));quantity.setText(old.optString("quantity",""));note.setText(old.optString("note",""));}String pub=value(item,"quantity");ToolcheckToolCard card=new ToolcheckToolCard(this,item.optString("label","Tool"),pub.isEmpty()?"Expected: not specified":"Expected: "+pub,status,states,quantity,note);card.bindEquipment(old==null?null:old.optJSONArray("equipment"),()->{invalidateSignOff();saveDraft();});inputs.add(new ItemInput(item.optString("id"),item.optString("quantity",""),status,quantity,note,card));inventoryFlow.addStep(item.optString("id"),item.optString("label","Tool"),section.optString("title","Tools"),card,()->{try{ToolcheckDevicePolicy.inventoryAnswer(item,card.equipmentAnswer(new JSONObject().put("status",status.getSelectedItemPosition()==0?"":String.valueOf(status.getSelectedItem())).put("quantity",quantity.getText().toString().trim()).put("note",note.getText().toString().trim())));return null;}catch(Exception e){return e.getMessage();}});final int[] previousStatus={status.getSelectedItemPosition()};status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int position,long id){card.refreshStatus();if(inventoryFlow!=null)inventoryFlow.refresh();if(previousStatus[0]!=position){previousStatus[0]=position;invalidateSignOff();saveDraft();}updateCompletionGuide();}public void onNothingSelected(AdapterView<?> a){}});watchCompletion(quantity);watchCompletion(note);}}
        // The review step is built in a separate layout by swapping page, so text(),
        // addCheckerAndDeclaration and the buttons append there; the item layout is kept in
        // scoredSection. Changes to additional items clear the sign-off and save.
        LinearLayout scoredSection=page;page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.addView(text("Review, sign and send",22,true,INK));TextView review=text("",16,false,INK);page.addView(review,full());additional=new ToolcheckAdditionalItems(this,()->{invalidateSignOff();saveDraft();});additional.restore(draft==null?null:draft.optJSONArray("additionalItems"));page.addView(additional,full());addCheckerAndDeclaration(draft);Button save=button("Save draft on this device",false);save.setOnClickListener(v->message.setText(saveDraft()?"Draft saved. Recorded shortages are sent to the office for replenishment.":"The draft could not be saved on this device."));page.addView(save,full());Button submit=button("Review & record full inventory",true);submit.setOnClickListener(v->submit(submit));page.addView(submit,full());
        // page is restored to the item layout after the review layout is handed to the flow. The
        // summary is recomputed each time the review opens; if it fails, the previous text stays.
        // buildingForm is cleared only after start(), so callbacks during setup do not clear the
        // restored sign-off.
        try{review.setText(ToolcheckDevicePolicy.inventorySummary(template,answers()));}catch(Exception ignored){}LinearLayout reviewPage=page;page=scoredSection;inventoryFlow.setReview(reviewPage,()->{try{review.setText(ToolcheckDevicePolicy.inventorySummary(template,answers()));}catch(Exception ignored){}saveDraft();});inventoryFlow.start();buildingForm=false;updateCompletionGuide();}
    /**
     * toolsPresent is restored only from a QUICK draft that stored it. Yes clears the sign-off
     * only when the answer changes to yes. No saves the draft, then switches to FULL with
     * forceFull and reloads. Checker, declaration and signature are restored only from a QUICK
     * draft.
     */
    private void renderQuick(JSONObject draft){toolsPresent=draft!=null&&"QUICK".equals(draft.optString("mode"))&&draft.has("toolsPresent")?draft.optBoolean("toolsPresent"):null;String heading=equipmentCheck()?"Is the correct test equipment present, ready for this test and within calibration where required by the procedure?":"Are all tools needed to start this job present and suitable for use?";String yesText=equipmentCheck()?"Yes · test equipment is ready":"Yes · all needed tools are present";page.addView(text(heading,22,true,INK));Button yes=button(Boolean.TRUE.equals(toolsPresent)?"✓ "+yesText:yesText,true);yes.setEnabled(!weeklyRequired());yes.setOnClickListener(v->{if(!Boolean.TRUE.equals(toolsPresent))invalidateSignOff();toolsPresent=true;saveDraft();yes.setText("✓ "+yesText);});page.addView(yes,full());Button no=button("No · open the quantity checklist",false);no.setOnClickListener(v->{saveDraft();toolsPresent=false;forceFull=true;inspectionMode="FULL";load();});page.addView(no,full());page.addView(text("Full team inventory valid until "+value(gate.optJSONObject("weeklyInventory"),"expiresAt"),14,false,MUTED));addCheckerAndDeclaration(draft==null||!"QUICK".equals(draft.optString("mode"))?null:draft);Button confirm=button("Confirm & continue",true);confirm.setEnabled(!weeklyRequired());confirm.setOnClickListener(v->submit(confirm));page.addView(confirm,full());if(!weeklyRequired()){Button weekly=button("Open the separate weekly checklist",false);weekly.setOnClickListener(v->startActivity(new Intent(this,ToolCheckActivity.class).putExtra("projectId",projectId).putExtra("teamId",teamId).putExtra("shiftId",shiftId).putExtra("inspectionMode","FULL")));page.addView(weekly,full());}}
    /**
     * Personnel spinner positions are offset by one for the placeholder, and null person entries
     * show as blank names. The restored position is that of the person whose id matches
     * checkedById. Signature changes save the draft. previousChecker ignores the initial callback
     * in the same way as item status. Toggling the declaration only refreshes the guide. The
     * message view created here is where submit reports problems.
     */
    private void addCheckerAndDeclaration(JSONObject draft){page.addView(text("Checked by",16,true,INK));JSONArray personnel=gate.optJSONArray("personnel");List<String>names=new ArrayList<>();names.add("Choose technician");int restored=0;if(personnel!=null)for(int i=0;i<personnel.length();i++){JSONObject person=personnel.optJSONObject(i);names.add(person==null?"":person.optString("displayName"));if(draft!=null&&person!=null&&person.optString("id").equals(draft.optString("checkedById")))restored=i+1;}checkedBy=spinner(names);checkedBy.setSelection(restored);page.addView(checkedBy);page.addView(text("Draw your signature",16,true,INK));signature=new ToolcheckSignaturePad(this);if(draft!=null)signature.restore(draft.optString("signatureDataUrl"));signature.onChanged(this::saveDraft);page.addView(signature,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(180)));Button clear=button("Clear signature",false);clear.setOnClickListener(v->{signature.clear();saveDraft();});page.addView(clear,full());final int[] previousChecker={checkedBy.getSelectedItemPosition()};checkedBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int position,long id){if(previousChecker[0]!=position){previousChecker[0]=position;invalidateSignOff();saveDraft();}updateCompletionGuide();}public void onNothingSelected(AdapterView<?> a){}});declaration=new CheckBox(this);declaration.setText(fullForm?"I physically checked the complete team kit, condition and actual quantities.":equipmentCheck()?"I physically checked the correct test equipment is ready and its calibration is valid where required by the controlled procedure.":"I physically checked that the tools needed for this job are present and suitable for use.");declaration.setTextColor(INK);if(draft!=null)declaration.setChecked(draft.optBoolean("declarationAccepted"));declaration.setEnabled(!weeklyRequired());checkedBy.setEnabled(!weeklyRequired());page.addView(declaration,full());declaration.setOnCheckedChangeListener((b,c)->updateCompletionGuide());message=text("",14,true,Color.rgb(150,45,35));page.addView(message,full());}
    /**
     * Names come from the given key, falling back to "name". A selection maps position-1 to an id
     * (position 0 gives ""). Only a change from the current id saves the draft, clears the gate
     * and calls pick, so the spinner's initial callback does nothing.
     */
    private interface Pick{void select(String id);} private void addScopePicker(String label,JSONArray values,String current,String key,Pick pick){page.addView(text(label,14,true,MUTED));List<String>names=new ArrayList<>();names.add("Choose "+label.toLowerCase(Locale.ROOT));int selected=0;if(values!=null)for(int i=0;i<values.length();i++){JSONObject item=values.optJSONObject(i);names.add(item==null?"":item.optString(key,item.optString("name","")));if(item!=null&&current.equals(item.optString("id")))selected=i+1;}Spinner spinner=spinner(names);spinner.setSelection(selected);page.addView(spinner);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> a,View v,int position,long id){String next=position==0||values==null?"":values.optJSONObject(position-1).optString("id");if(!next.equals(current)){saveDraft();gate=null;pick.select(next);}}public void onNothingSelected(AdapterView<?> a){}});} 
    /**
     * Builds one answer per input in template order. The placeholder status becomes "". The card
     * merges in its equipment data, and it can throw, which callers handle.
     */
    private JSONArray answers()throws Exception{JSONArray out=new JSONArray();for(ItemInput i:inputs)out.put(i.card.equipmentAnswer(new JSONObject().put("id",i.id).put("status",i.status.getSelectedItemPosition()==0?"":i.status.getSelectedItem().toString()).put("quantity",i.quantity.getText().toString().trim()).put("note",i.note.getText().toString().trim())));return out;}
    /**
     * Saving is skipped until the form is built, for an empty full form, and while a pending copy
     * exists. The account-change exception is swallowed, so nothing is saved under another
     * account. Answers whether the draft was saved. checkedById uses the same placeholder offset
     * as the spinner.
     */
    private boolean saveDraft(){JSONObject context=gate==null?null:gate.optJSONObject("context");JSONObject template=gate==null?null:gate.optJSONObject("template");if(context==null||template==null||checkedBy==null||declaration==null||(inputs.isEmpty()&&fullForm)||pendingBody!=null)return false;try{if(!referenceActor.equals(store.downloadActor()))throw new IllegalStateException("Return to the original account before saving this check.");JSONArray personnel=gate.optJSONArray("personnel");int p=checkedBy==null?-1:checkedBy.getSelectedItemPosition()-1;store.saveToolCheckDraft(draftScope(context),new JSONObject().put("templateVersionId",template.optString("versionId")).put("items",answers()).put("signatureDataUrl",signature==null?"":signature.value()).put("additionalItems",additional==null?new JSONArray():additional.values(false)).put("toolkitProfileId",gate.opt("toolkitProfileId")).put("toolkitProfileVersion",gate.opt("toolkitProfileVersion")).put("toolkitCatalogHash",gate.opt("toolkitCatalogHash")).put("mode",fullForm?"FULL":"QUICK").put("toolsPresent",toolsPresent).put("readinessKind",context.optString("readinessKind","TOOLS")).put("readinessActivityCode",context.optString("readinessActivityCode","")).put("startsAt",value(context,"startsAt")).put("endsAt",value(context,"endsAt")).put("checkedById",p>=0&&personnel!=null?personnel.optJSONObject(p).optString("id"):"").put("declarationAccepted",declaration!=null&&declaration.isChecked()).put("adaptiveDraftId",adaptiveDraft).put("adaptiveProfile",adaptiveProfile));return true;}catch(Exception ignored){return false;}}
    /**
     * The guide is refreshed first so missingTargets is current. When anything is missing, the
     * missing codes are recorded as an INCOMPLETE adaptive observation and the view jumps to the
     * first missing field.
     */
    private void submit(Button submit){try{if(fullForm)updateCompletionGuide();if(fullForm&&!missingTargets.isEmpty()){message.setText("Check the 'Still needed' details before submitting.");recordAdaptive("INCOMPLETE",new ArrayList<>(missingTargets.keySet()));jumpTo(missingTargets.values().iterator().next());return;}
        // The quick form needs a yes answer and a weekly inventory that is currently valid. For
        // the full form, each item needs a status, each NA a note, and each OK a quantity.
        if(!fullForm&&(!Boolean.TRUE.equals(toolsPresent)||!ToolCheckPolicy.weeklyInventoryAllows(gate,Instant.now()))){message.setText(equipmentCheck()?"Confirm the correct test equipment is ready. A current, server-confirmed weekly inventory is required.":"Confirm that all needed tools are present. A current, server-confirmed weekly inventory is required.");return;}JSONArray items=fullForm?answers():new JSONArray();for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);if(item.optString("status").isEmpty()){message.setText("Select a status for every item.");return;}if("NA".equals(item.optString("status"))&&item.optString("note").isEmpty()){message.setText("Every N/A item needs a reason.");return;}if("OK".equals(item.optString("status"))&&item.optString("quantity").isEmpty()){message.setText("Record the actual quantity for every OK item.");return;}}
        // Invalid signatures or additional items throw from ToolcheckDevicePolicy and reach the
        // outer catch as "Unable to prepare check". Each press makes a new idempotency key. An
        // empty location is sent as JSON null. A quick check also carries the weekly
        // inventoryCheckId. On success, a full check started from a quick check returns to QUICK
        // when the weekly inventory now allows it. Otherwise the screen completes if allowed, or
        // re-renders with a notice. Statuses below 500 re-enable submit and show the error; 500
        // and above, and any other exception, queue the body.
        JSONArray personnel=gate.optJSONArray("personnel");int p=checkedBy.getSelectedItemPosition()-1;if(p<0||personnel==null||!declaration.isChecked()){message.setText("Choose the technician and confirm the declaration.");return;}String signed=signature==null?"":signature.value();ToolcheckDevicePolicy.signature(signed);JSONArray extra=additional==null?new JSONArray():additional.values(true);ToolcheckDevicePolicy.additionalAgainst(extra,gate.getJSONObject("template"));JSONObject context=gate.getJSONObject("context");if(value(context,"startsAt").isEmpty()||value(context,"endsAt").isEmpty()){message.setText("Choose a shift that is active now.");return;}JSONObject body=new JSONObject().put("projectId",projectId).put("teamId",teamId).put("locationId",locationId).put("shiftId",shiftId).put("mode",fullForm?"FULL":"QUICK").put("readinessKind",context.optString("readinessKind","TOOLS")).put("readinessActivityCode",context.optString("readinessActivityCode","")).put("startsAt",context.getString("startsAt")).put("endsAt",context.getString("endsAt")).put("templateVersionId",gate.getJSONObject("template").getString("versionId")).put("checkedBy",personnel.getJSONObject(p)).put("items",items).put("declarationAccepted",true).put("signatureDataUrl",signed).put("additionalItems",extra).put("idempotencyKey",UUID.randomUUID().toString());for(String lifecycle:new String[]{"toolkitProfileId","toolkitProfileVersion","toolkitCatalogHash"})if(gate.has(lifecycle)&&!gate.isNull(lifecycle))body.put(lifecycle,gate.get(lifecycle));if(locationId.isEmpty())body.put("locationId",JSONObject.NULL);if(!fullForm)body.put("toolsPresent",true).put("inventoryCheckId",gate.getJSONObject("weeklyInventory").getString("checkId"));if(!workPackageId.isEmpty())body.put("workPackageId",workPackageId);if(!startTemplateVersionId.isEmpty())body.put("startTemplateVersionId",startTemplateVersionId);final JSONObject adaptiveCtx=adaptiveContext();saveDraft();submit.setEnabled(false);message.setText("Submitting check…");if(adaptiveMode!=null)adaptiveMode.setEnabled(false);if(adaptiveRetry!=null)adaptiveRetry.setEnabled(false);new Thread(()->{try{JSONObject reply=api.sendOwnedJson("POST","/api/mobile/native/tool-check",body,referenceActor);recordAdaptive(adaptiveCtx,"SAVED",new ArrayList<>());runOnUiThread(()->{gate=reply;forceFull=false;if(jobStartCheck&&"FULL".equals(body.optString("mode"))&&ToolCheckPolicy.weeklyInventoryAllows(reply,Instant.now())){inspectionMode="QUICK";load();}else if(ToolCheckPolicy.allows(reply,Instant.now())||("FULL".equals(inspectionMode)&&workPackageId.isEmpty()&&ToolCheckPolicy.weeklyInventoryAllows(reply,Instant.now())))complete();else render("Inventory recorded. Shortages and condition issues were sent for office review.");});}catch(ApiClient.ApiException e){if(e.status>=500)queue(body,submit,adaptiveCtx);else runOnUiThread(()->{submit.setEnabled(true);updateAdaptiveStatus();if(adaptiveRetry!=null)adaptiveRetry.setEnabled(true);message.setText(e.getMessage());});}catch(Exception e){queue(body,submit,adaptiveCtx);}}).start();}catch(Exception e){message.setText("Unable to prepare check: "+e.getMessage());}}
    /**
     * The body is queued under the account, then saved as a pending draft whose scope is built
     * from the body plus inspectionMode, so render finds it when the context matches. The screen
     * re-renders only if the account, scope and window still match the current gate.
     */
    private void queue(JSONObject body,Button submit,JSONObject adaptiveCtx){try{store.enqueueOwnedJson("POST","/api/mobile/native/tool-check",body,referenceActor);recordAdaptive(adaptiveCtx,"SAVED",new ArrayList<>());store.saveToolCheckDraft(new JSONObject(body.toString()).put("inspectionMode",body.optString("mode","FULL")),new JSONObject().put("templateVersionId",body.optString("templateVersionId")).put("mode",body.optString("mode","FULL")).put("pending",true).put("body",body).put("toolkitProfileId",body.opt("toolkitProfileId")).put("toolkitProfileVersion",body.opt("toolkitProfileVersion")).put("toolkitCatalogHash",body.opt("toolkitCatalogHash")).put("readinessKind",body.optString("readinessKind","TOOLS")).put("readinessActivityCode",body.optString("readinessActivityCode","")).put("adaptiveDraftId",adaptiveDraft).put("adaptiveProfile",adaptiveProfile));runOnUiThread(()->{if(!isFinishing()&&gate!=null&&referenceActor.equals(store.downloadActor())&&(ToolCheckPolicy.sameScope(gate.optJSONObject("context"),body)||ToolCheckPolicy.sameFullInventoryScope(gate.optJSONObject("context"),body))&&ToolCheckPolicy.sameWindow(gate.optJSONObject("context"),body)){gate=ToolCheckPolicy.currentKitGate(gate);render("Check saved offline. Pending confirmation does not unlock work.");}});}catch(Exception e){runOnUiThread(()->{submit.setEnabled(true);updateAdaptiveStatus();if(adaptiveRetry!=null)adaptiveRetry.setEnabled(true);message.setText("Unable to save pending check: "+e.getMessage());});}}
    /**
     * The mode button sends ENABLE from STANDARD and RESET from any other mode. The background
     * fetch runs once per actor and project, and only online. It only caches the live profile;
     * adaptiveProfile for this draft is not replaced.
     */
    private void addAdaptiveGuide(){adaptiveStatus=text("",13,false,MUTED);page.addView(adaptiveStatus);adaptiveMode=button("",false);adaptiveMode.setOnClickListener(v->{try{String action="STANDARD".equals(adaptiveProfile.optString("mode"))?"ENABLE":"RESET";adaptiveProfile=adaptive.control(referenceActor,projectId,"TOOL_CHECK",adaptiveProfile,action);updateAdaptiveStatus();updateCompletionGuide();saveDraft();Toast.makeText(this,"Preference retained for sync. The published inventory and your answers are unchanged.",Toast.LENGTH_LONG).show();}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}});page.addView(adaptiveMode,full());adaptiveRetry=button("Review / retry pending guide preference",false);adaptiveRetry.setOnClickListener(v->retryAdaptiveControl());page.addView(adaptiveRetry,full());updateAdaptiveStatus();completionGuide=new LinearLayout(this);completionGuide.setOrientation(LinearLayout.VERTICAL);completionGuide.setPadding(dp(12),dp(10),dp(12),dp(10));completionGuide.setBackgroundColor(Color.rgb(239,248,234));page.addView(completionGuide,full());final String actor=referenceActor,scopeProject=projectId;if(!NativeConnectivity.isOffline(this)&&refreshedProfiles.add(actor+"|"+scopeProject))new Thread(()->{try{JSONObject live=api.getOwnedJson("/api/field/adaptive-workflow?projectId="+Uri.encode(scopeProject)+"&form=TOOL_CHECK",actor,8000);adaptive.cache(actor,scopeProject,"TOOL_CHECK",live.optJSONObject("profile"));}catch(Exception ignored){}}).start();}
    /**
     * While a preference is pending, the mode button is disabled and the retry button is shown;
     * otherwise the retry button is hidden.
     */
    private void updateAdaptiveStatus(){if(adaptiveProfile==null||adaptiveStatus==null||adaptiveMode==null)return;boolean standard="STANDARD".equals(adaptiveProfile.optString("mode"));boolean pending=adaptive.hasPending(referenceActor,projectId,"TOOL_CHECK");adaptiveStatus.setText((standard?"Standard check guide":"Adaptive check guide")+" · "+adaptiveProfile.optString("reason")+(pending?" Preference pending. Connect and review before changing mode.":""));adaptiveMode.setText(standard?"Enable automatic check guide":"Use standard guide / reset learning");adaptiveMode.setEnabled(!pending);if(adaptiveRetry!=null)adaptiveRetry.setVisibility(pending?View.VISIBLE:View.GONE);}
    private void retryAdaptiveControl(){new AlertDialog.Builder(this).setTitle("Review pending guide preference").setMessage("The original command remains in Sync. Retry with the latest available server version while keeping all physical-check answers.").setNegativeButton("Keep pending",null).setPositiveButton("Retry standard guide",(d,w)->refreshAdaptiveControl("RESET")).setNeutralButton("Enable automatic guide",(d,w)->refreshAdaptiveControl("ENABLE")).show();}
    /**
     * Actor, project, draft and request are captured up front, and the refreshed control is
     * applied only if none has changed. The retry button is re-enabled on every path, including
     * stale results.
     */
    private void refreshAdaptiveControl(String action){final String actor=referenceActor,scopeProject=projectId,draft=adaptiveDraft;final int request=requestNumber;adaptiveRetry.setEnabled(false);new Thread(()->{try{if(NativeConnectivity.isOffline(this))throw new IllegalStateException("Connect before reviewing the pending preference.");JSONObject live=api.getOwnedJson("/api/field/adaptive-workflow?projectId="+Uri.encode(scopeProject)+"&form=TOOL_CHECK",actor,8000).optJSONObject("profile");adaptive.cache(actor,scopeProject,"TOOL_CHECK",live);runOnUiThread(()->{adaptiveRetry.setEnabled(true);if(request!=requestNumber||!draft.equals(adaptiveDraft)||!actor.equals(store.downloadActor()))return;try{adaptiveProfile=adaptive.controlAfterRefresh(actor,scopeProject,"TOOL_CHECK",adaptiveProfile,action,live);updateAdaptiveStatus();updateCompletionGuide();saveDraft();}catch(Exception e){Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();}});}catch(Exception e){runOnUiThread(()->{adaptiveRetry.setEnabled(true);Toast.makeText(this,"The preference is retained. Retry when connected: "+e.getMessage(),Toast.LENGTH_LONG).show();});}}).start();}
    /**
     * Any answer change clears the signature and unchecks the declaration, so the sign-off always
     * follows the final answers. The guard is needed because clearing can fire the listeners that
     * lead back here.
     */
    private void invalidateSignOff(){if(buildingForm||invalidatingSignOff)return;invalidatingSignOff=true;try{if(signature!=null&&!signature.value().isEmpty())signature.clear();if(declaration!=null&&declaration.isChecked())declaration.setChecked(false);}finally{invalidatingSignOff=false;}}
    /**
     * Runs on every keystroke: clears the sign-off, refreshes step state and the guide, and saves
     * the draft.
     */
    private void watchCompletion(EditText input){input.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){}public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){invalidateSignOff();if(inventoryFlow!=null)inventoryFlow.refresh();updateCompletionGuide();saveDraft();}});}
    /**
     * Only the first view per code is kept, so jumping goes to the earliest item with that
     * problem.
     */
    private void need(String code, View view){if(view!=null&&!missingTargets.containsKey(code))missingTargets.put(code,view);}
    /**
     * A quantity is required for every non-NA status, including MISSING and DAMAGED, and it is
     * checked by actualQuantity. Counts give labels such as "3 item status answers". Codes listed
     * in the profile's attentionGroups get the "Often missed" prefix.
     */
    private void updateCompletionGuide(){if(completionGuide==null||checkedBy==null||declaration==null)return;missingTargets.clear();int missingStatus=0,missingQuantity=0,missingNote=0;for(ItemInput input:inputs){String status=input.status.getSelectedItemPosition()==0?"":String.valueOf(input.status.getSelectedItem());if(status.isEmpty()){missingStatus++;need("TOOL_STATUS",input.status);}if(!status.isEmpty()&&!"NA".equals(status)&&!ToolcheckDevicePolicy.actualQuantity(input.quantity.getText().toString().trim())){missingQuantity++;need("TOOL_QUANTITY",input.quantity);}if("NA".equals(status)&&input.note.getText().toString().trim().isEmpty()){missingNote++;need("TOOL_NA_REASON",input.note);}}if(checkedBy.getSelectedItemPosition()==0)need("TOOL_CHECKED_BY",checkedBy);if(!declaration.isChecked())need("TOOL_DECLARATION",declaration);completionGuide.removeAllViews();completionGuide.addView(text(missingTargets.isEmpty()?"Ready for your physical-check review · the server determines the result":"Still needed · tap to check",15,true,GREEN));List<String> repeated=AdaptiveWorkflowPolicy.strings(adaptiveProfile.optJSONArray("attentionGroups"));for(Map.Entry<String,View> entry:missingTargets.entrySet()){String label=entry.getKey().equals("TOOL_STATUS")?missingStatus+" item status answers":entry.getKey().equals("TOOL_QUANTITY")?missingQuantity+" actual quantities":entry.getKey().equals("TOOL_NA_REASON")?missingNote+" N/A reasons":entry.getKey().equals("TOOL_CHECKED_BY")?"Technician who physically checked":"Physical check declaration";Button target=button((repeated.contains(entry.getKey())?"Often missed · ":"")+label,false);View view=entry.getValue();target.setOnClickListener(v->jumpTo(view));completionGuide.addView(target,full());}}
    /**
     * The step is revealed first. Scrolling is posted so layout finishes before window positions
     * are read. Example: scrollY 400, target at 900, scroll view at 100 scrolls to
     * 400+900-100-dp(30).
     */
    private void jumpTo(View view){if(inventoryFlow!=null)inventoryFlow.reveal(view);formScroll.post(()->{int[]target=new int[2],scroll=new int[2];view.getLocationInWindow(target);formScroll.getLocationInWindow(scroll);formScroll.smoothScrollTo(0,Math.max(0,formScroll.getScrollY()+target[1]-scroll[1]-dp(30)));view.requestFocus();});}
    /**
     * reportDate is the shift start's local date in the shift timezone. It stays "" when startsAt
     * or the timezone cannot be parsed.
     */
    private JSONObject adaptiveContext()throws Exception{JSONObject context=gate.optJSONObject("context");String date="";try{date=Instant.parse(value(context,"startsAt")).atZone(ZoneId.of(value(context,"timezone"))).toLocalDate().toString();}catch(Exception ignored){}return new JSONObject().put("projectId",projectId).put("shiftId",shiftId).put("reportDate",date).put("draftId",adaptiveDraft).put("profile",adaptiveProfile);}
    private void recordAdaptive(String outcome,List<String>items){try{recordAdaptive(adaptiveContext(),outcome,items);}catch(Exception ignored){}}
    /**
     * Nothing is recorded without a profile, and failures are ignored so they never block
     * submission. draftScope copies the context and adds the mode, so quick and full drafts for
     * the same shift are stored separately.
     */
    private void recordAdaptive(JSONObject ctx,String outcome,List<String>items){if(ctx==null||ctx.optJSONObject("profile")==null)return;try{adaptive.observe(referenceActor,ctx.optString("projectId"),"TOOL_CHECK",ctx.optString("draftId"),ctx.optString("reportDate"),ctx.optString("shiftId"),ctx.optJSONObject("profile"),outcome,items);}catch(Exception ignored){}}    private JSONObject draftScope(JSONObject context){try{return new JSONObject(context.toString()).put("inspectionMode",fullForm?"FULL":"QUICK");}catch(JSONException e){throw new IllegalStateException("Unable to preserve the inspection mode",e);}}
    /**
     * Validity is checked again at completion time, because the shift may have ended since
     * rendering. The gate is stored and returned with the shiftId to the caller.
     */
    private void complete(){if(!ToolCheckPolicy.allows(gate,Instant.now()) && !("FULL".equals(inspectionMode)&&workPackageId.isEmpty()&&ToolCheckPolicy.weeklyInventoryAllows(gate,Instant.now()))){render("The check expired. Select the current shift and record a new check.");return;}store.saveToolCheck(gate);setResult(RESULT_OK,new Intent().putExtra("shiftId",shiftId).putExtra("toolCheck",gate.toString()));finish();}
    private void renderError(String text){setPage();page.addView(text(text==null?"Unable to load check.":text,18,true,INK));Button retry=button("Retry",true);retry.setOnClickListener(v->load());page.addView(retry,full());}
    /**
     * value treats JSON null like a missing key and returns "". find returns the first object
     * whose id matches, or null.
     */
    private static String value(JSONObject object,String name){return object==null||object.isNull(name)?"":object.optString(name,"");} private static JSONObject find(JSONArray array,String id){if(array!=null)for(int i=0;i<array.length();i++){JSONObject value=array.optJSONObject(i);if(value!=null&&id.equals(value.optString("id")))return value;}return null;} 
    /**
     * Each call replaces the whole content view with a new scroll view and page. The back button
     * is always the first child.
     */
    private void setPage(){formScroll=new ScrollView(this);formScroll.setBackgroundColor(Color.rgb(247,248,246));page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(20),dp(22),dp(20),dp(38));formScroll.addView(page);setContentView(formScroll);Button back=button("← Back",false);back.setOnClickListener(v->finish());page.addView(back,full());}
    private TextView text(String value,int sp,boolean bold,int color){TextView t=new TextView(this);t.setText(value);t.setTextSize(sp);t.setTextColor(color);t.setPadding(0,dp(8),0,dp(8));if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;} 
    /**
     * The minimum height keeps each spinner at 52dp.
     */
    private EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setTextColor(INK);e.setSingleLine(true);FieldUi.input(e);return e;} private Spinner spinner(List<String> values){Spinner s=new Spinner(this);ArrayAdapter<String>a=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,values);a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);s.setAdapter(a);s.setMinimumHeight(dp(52));return s;}
    private Button button(String text,boolean primary){Button b=new Button(this);b.setText(text);FieldUi.button(b,primary?GREEN:Color.rgb(235,244,230),primary?Color.WHITE:INK);return b;}
    private LinearLayout.LayoutParams full(){LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);l.setMargins(0,dp(12),0,0);return l;}
    /**
     * ItemInput bundles the widgets for one template item with its id and published quantity.
     */
    private int dp(int v){return FieldUi.dp(this,v);} private static final class ItemInput{final ToolcheckToolCard card;final String id,publishedQuantity;final Spinner status;final EditText quantity,note;ItemInput(String id,String publishedQuantity,Spinner status,EditText quantity,EditText note,ToolcheckToolCard card){this.card=card;this.id=id;this.publishedQuantity=publishedQuantity;this.status=status;this.quantity=quantity;this.note=note;}}
}
