/*
 * Shows a storekeeper screen of equipment, stock actions and custody states for the signed-in
 * actor. The whole interface is built in code. `load` fetches a manifest on a worker thread, and
 * `showAssets` renders it into three custody sections plus a list of pending storekeeper actions.
 * Each button posts to the server on its own thread and, on success, calls `load` again so the
 * screen is rebuilt from fresh data. Scanning and the single-item view work only from the last
 * manifest held in `currentData`, so a successful load must come first. Every screen change goes
 * through `setPage`, which replaces the content view and the shared `page` container that all
 * later `addView` calls write into.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsActivity extends Activity {
  /**
   * Shared palette: `GREEN` marks good or primary states, `RISK` marks anything needing attention
   * (pending counts, non-valid calibration, unconfirmed location), and `INK`/`MUTED` are text
   * colours.
   */
  private static final int BG = Color.rgb(247,248,246), WHITE = Color.WHITE, INK = Color.rgb(49,61,67), MUTED = Color.rgb(86,98,105), GREEN = Color.rgb(90,159,5), RISK = Color.rgb(164,78,33);
  /**
   * `currentData` is the manifest last passed to `showAssets` and becomes null after a failed
   * load. `locations` is rebuilt on each render and read by `locationsForProject`. `loadRequest`
   * is a counter used to recognise the newest load.
   */
  private ApiClient api; private LinearLayout page; private JSONObject currentData; private JSONArray locations = new JSONArray(); private volatile int loadRequest;

  /**
   * No saved state is restored, so every creation of the activity starts with a fresh network
   * load.
   */
  protected void onCreate(Bundle b) { super.onCreate(b); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK); api = new ApiClient(this); load(); }
  private void load() {
    // Each load takes a new id so older responses can be dropped. For example, if load 1 is still
    // running when Retry starts load 2, load 1's reply sees 1 != 2 in `isCurrentLoad` and is
    // ignored.
    final int requestId = ++loadRequest;
    // The actor is captured before the request so a reply can be checked against whoever is signed
    // in when it arrives.
    final String expectedActor = api.authenticatedActor();
    showLoading();
    new Thread(() -> {
      try {
        JSONObject data = api.getReferenceJson("/api/mobile/native/assets", expectedActor);
        // Rendering happens on the UI thread, and only if this is still the newest load for the
        // same actor.
        runOnUiThread(() -> { if (isCurrentLoad(requestId, expectedActor)) showAssets(data, null); });
      } catch (Exception e) {
        // A null exception message falls back to a fixed text, so the error view always has
        // something to show.
        runOnUiThread(() -> { if (isCurrentLoad(requestId, expectedActor)) showAssets(null, e.getMessage() == null ? "Unable to load stores and equipment." : e.getMessage()); });
      }
    }).start();
  }
  /**
   * A reply is applied only if it belongs to the latest request, the activity is still alive, and
   * the actor captured at request time is non-empty and still matches. When the captured actor is
   * empty, every reply fails this check and the loading view stays up.
   */
  private boolean isCurrentLoad(int requestId, String expectedActor) {
    return requestId == loadRequest && !isFinishing() && !isDestroyed() && !expectedActor.isEmpty() && expectedActor.equals(api.authenticatedActor());
  }

  /**
   * Renders either the error view (when `error` is non-null) or the full manifest. `currentData`
   * is set first even on error, so a failed load leaves it null and `scanAsset` then refuses to
   * run.
   */
  private void showAssets(JSONObject manifest, String error) {
    currentData = manifest;
    setPage();
    NativeModuleReferenceCache.addNotice(page, manifest);
    // `optJSONArray` yields null for a missing or non-array key, so an empty array is substituted;
    // this keeps `locationsForProject` from ever seeing null.
    locations = manifest != null && manifest.optJSONArray("locations") != null ? manifest.optJSONArray("locations") : new JSONArray();
    Button back = secondary("← Field Flow"); back.setOnClickListener(v -> finish()); page.addView(back); page.addView(space(14));
    page.addView(text("STORES & EQUIPMENT", 12, true, GREEN)); page.addView(text("Storekeeper · Equipment & Materials", 30, true, INK));
    TextView context = text("Manage tools, test equipment, kits, consumables and materials from the deck store. The Storekeeper issues, receives, transfers and returns equipment; calibration control remains available where authorised.", 14, false, MUTED); context.setPadding(0, dp(8), 0, dp(18)); page.addView(context);
    // The error branch returns early, so no scan button or sections appear. Retry goes through
    // `load` and gets a new request id.
    if (error != null) { TextView e = text(error, 14, true, Color.rgb(150,45,35)); e.setPadding(dp(13),dp(12),dp(13),dp(12)); e.setBackgroundColor(Color.rgb(255,239,235)); page.addView(e); page.addView(space(12)); Button retry = primary("Retry"); retry.setOnClickListener(v -> load()); page.addView(retry); return; }
    Button scan = primary("Scan equipment / set"); scan.setOnClickListener(v -> scanAsset()); page.addView(scan); page.addView(space(12));
    // Missing `items` or `assetWorkpacks` arrays become empty arrays, so the loops below run zero
    // times instead of failing.
    JSONArray assets = manifest == null ? new JSONArray() : manifest.optJSONArray("items"); if (assets == null) assets = new JSONArray(); JSONArray actions = manifest == null ? new JSONArray() : manifest.optJSONArray("assetWorkpacks"); if (actions == null) actions = new JSONArray();
    // Both counters come straight from the server fields and are not counted from `items`; a
    // missing field shows 0.
    int pending = manifest == null ? 0 : manifest.optInt("pendingAcceptance", 0), accepted = manifest == null ? 0 : manifest.optInt("accepted", 0);
    // Width 0 with weight 1 on both cards splits the row evenly.
    LinearLayout metrics = row(); metrics.addView(metric("Waiting", String.valueOf(pending), pending > 0 ? RISK : GREEN), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); metrics.addView(metric("Accepted", String.valueOf(accepted), GREEN), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); page.addView(metrics);
    // Priority defaults to "NOW". Only "HOLD" and "HIGH" are shown in the risk colour. Null
    // entries in the array are skipped.
    page.addView(section("STOREKEEPER ACTIONS")); if (actions.length() == 0) page.addView(empty("No storekeeper action is waiting right now.")); else for (int i = 0; i < actions.length(); i++) { JSONObject action = actions.optJSONObject(i); if (action == null) continue; LinearLayout card = card(); String priority = action.optString("priority", "NOW"); card.addView(text(priority, 11, true, "HOLD".equals(priority) || "HIGH".equals(priority) ? RISK : GREEN)); card.addView(text(action.optString("title", "Storekeeper action"), 18, true, INK)); card.addView(text(action.optString("description", ""), 13, false, MUTED)); addWorkpackAction(card, action); page.addView(card); }
    // The three loops split `items` by `custody.status`: "ISSUED_PENDING_ACCEPTANCE" here,
    // "ACCEPTED_BY_TEAM" next, and every other item in the last section. Each non-null item
    // therefore appears exactly once. Only cards in this section are built with the accept/reject
    // buttons.
    page.addView(section("WAITING FOR ACCEPTANCE")); boolean any=false; for (int i = 0; i < assets.length(); i++) { JSONObject item = assets.optJSONObject(i), custody = item == null ? null : item.optJSONObject("custody"); if (item == null || custody == null || !"ISSUED_PENDING_ACCEPTANCE".equals(custody.optString("status"))) continue; page.addView(assetCard(item, true)); any=true; } if (!any) page.addView(empty("Nothing waiting for acceptance."));
    page.addView(section("WITH MY TEAM")); any=false; for (int i = 0; i < assets.length(); i++) { JSONObject item = assets.optJSONObject(i), custody = item == null ? null : item.optJSONObject("custody"); if (item == null || custody == null || !"ACCEPTED_BY_TEAM".equals(custody.optString("status"))) continue; page.addView(assetCard(item, false)); any=true; } if (!any) page.addView(empty("No accepted team equipment is currently recorded."));
    // Items with no custody object get an empty status and land here, alongside any status other
    // than the two handled above.
    page.addView(section("AVAILABLE EQUIPMENT")); any=false; for (int i = 0; i < assets.length(); i++) { JSONObject item = assets.optJSONObject(i); if (item == null) continue; JSONObject custody = item.optJSONObject("custody"); String s = custody == null ? "" : custody.optString("status", ""); if ("ISSUED_PENDING_ACCEPTANCE".equals(s) || "ACCEPTED_BY_TEAM".equals(s)) continue; page.addView(assetCard(item, false)); any=true; } if (!any) page.addView(empty("No other equipment is available in this project catalog."));
    TextView code = text("QR/barcodes resolve the controlled Tidewell equipment item, serial or kit. A scan can suggest the matching assigned execution step; the field user confirms before the equipment-use snapshot is written.", 12, false, MUTED); code.setPadding(0,dp(18),0,0); page.addView(code);
  }

  /**
   * Chooses a button by action type. Any other type gets an "Open equipment action" button only
   * when its `resourceId` matches a loaded item; otherwise the card has no button.
   */
  private void addWorkpackAction(LinearLayout card, JSONObject action) {
    String type = action.optString("type", "");
    // The order quantity is clamped to at least 1, so a `recommendedQuantity` of 0 or a missing
    // one is sent as 1.
    if ("REORDER_STOCK".equals(type)) { int quantity = Math.max(1, action.optInt("recommendedQuantity", 1)); Button button = primary("Order recommended " + quantity + " " + action.optString("unit", "ea")); button.setOnClickListener(v -> stockAction(action, "ORDER", quantity, button)); addActionButton(card, button); }
    else if ("RECEIVE_ORDER".equals(type)) { Button button = primary("Receive delivery"); button.setOnClickListener(v -> promptReceipt(action, button)); addActionButton(card, button); }
    else if ("CONTROL_CALIBRATION".equals(type)) { Button button = primary("Control calibration record"); button.setOnClickListener(v -> promptCalibrationDocument(action, button)); addActionButton(card, button); }
    else { JSONObject item = findAssetById(action.optString("resourceId", "")); if (item != null) { Button button = secondary("Open equipment action"); button.setOnClickListener(v -> showScannedAsset(item)); addActionButton(card, button); } }
  }
  /**
   * Adds a full-width button with a 10dp gap above it; all action-card buttons share this layout.
   */
  private void addActionButton(LinearLayout card, Button button) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(10),0,0); card.addView(button, p); }
  /**
   * A non-positive quantity returns before the button is disabled. On success the button stays
   * disabled because `load` rebuilds the page; on failure it is re-enabled for another try.
   * `orderId` is added only for "RECEIVE".
   */
  private void stockAction(JSONObject action, String operation, int quantity, Button button) {
    if (quantity <= 0) return; button.setEnabled(false);
    new Thread(() -> { try { JSONObject payload = new JSONObject(); payload.put("action", operation); payload.put("projectId", action.optString("projectId")); payload.put("resourceId", action.optString("resourceId")); payload.put("quantity", quantity); if ("RECEIVE".equals(operation)) payload.put("orderId", action.optString("orderId")); api.sendJson("POST", "/api/assets-on-deck/stock", payload); runOnUiThread(() -> { Toast.makeText(this, "Stores & equipment updated.", Toast.LENGTH_SHORT).show(); load(); }); } catch (Exception e) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this, e.getMessage() == null ? "Unable to update stock." : e.getMessage(), Toast.LENGTH_LONG).show(); }); } }).start();
  }
  private void promptReceipt(JSONObject action, Button button) {
    // Outstanding is clamped to at least 1; it is both the pre-filled value and the upper bound of
    // the accepted range.
    int outstanding = Math.max(1, action.optInt("outstandingQuantity", 1));
    final EditText input = new EditText(this); input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); input.setText(String.valueOf(outstanding)); input.setSelectAllOnFocus(true);
    // Out-of-range values are thrown as `NumberFormatException` so they share the parse-failure
    // toast. With 5 outstanding, entering 0 or 7 shows "between 1 and 5", and the dialog still
    // closes, so the user must tap the button again.
    new AlertDialog.Builder(this).setTitle("Receive " + action.optString("orderReference", "delivery")).setMessage("Outstanding: " + outstanding + " " + action.optString("unit", "ea") + ". Enter the quantity physically received now.").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Receive", (dialog, which) -> { try { int value = Integer.parseInt(input.getText().toString().trim()); if (value <= 0 || value > outstanding) throw new NumberFormatException(); stockAction(action, "RECEIVE", value, button); } catch (NumberFormatException e) { Toast.makeText(this, "Enter a quantity between 1 and " + outstanding + ".", Toast.LENGTH_LONG).show(); } }).show();
  }
  /**
   * Builds a four-field form. Only the reference and valid-until fields are required before
   * anything is sent.
   */
  private void promptCalibrationDocument(JSONObject action, Button button) {
    LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); int p = dp(16); form.setPadding(p,dp(4),p,0);
    final EditText reference = formInput("Document reference *"), certificate = formInput("Certificate number"), provider = formInput("Calibration provider"), validUntil = formInput("Valid until · YYYY-MM-DD *"); form.addView(reference); form.addView(certificate); form.addView(provider); form.addView(validUntil);
    new AlertDialog.Builder(this).setTitle("Control calibration · " + action.optString("title", "asset")).setMessage("DC records the controlled certificate reference and validity. Existing current calibration certificates are retained as superseded history.").setView(form).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog,which) -> {
      // Only emptiness is checked here; the valid-until text is sent as typed with no date-format
      // check. The button is disabled only after validation passes.
      String refText = reference.getText().toString().trim(), untilText = validUntil.getText().toString().trim(); if (refText.isEmpty() || untilText.isEmpty()) { Toast.makeText(this, "Document reference and valid-until date are required.", Toast.LENGTH_LONG).show(); return; } button.setEnabled(false);
      // Certificate number and provider are included only when non-blank after trimming. Success
      // reloads the screen; failure re-enables the button.
      new Thread(() -> { try { JSONObject payload = new JSONObject(); payload.put("projectId", action.optString("projectId")); payload.put("resourceId", action.optString("resourceId")); payload.put("documentType", "CALIBRATION_CERTIFICATE"); payload.put("documentReference", refText); if (!certificate.getText().toString().trim().isEmpty()) payload.put("certificateNumber", certificate.getText().toString().trim()); if (!provider.getText().toString().trim().isEmpty()) payload.put("provider", provider.getText().toString().trim()); payload.put("validUntil", untilText); api.sendJson("POST", "/api/assets-on-deck/documents", payload); runOnUiThread(() -> { Toast.makeText(this, "Calibration record controlled.", Toast.LENGTH_SHORT).show(); load(); }); } catch (Exception e) { runOnUiThread(() -> { button.setEnabled(true); Toast.makeText(this, e.getMessage() == null ? "Unable to save calibration record." : e.getMessage(), Toast.LENGTH_LONG).show(); }); } }).start();
    }).show();
  }
  /**
   * Single-line input whose hint acts as the field label, since the form has no separate labels.
   */
  private EditText formInput(String hint) { EditText input = new EditText(this); input.setHint(hint); input.setSingleLine(true); input.setTextColor(INK); input.setHintTextColor(MUTED); return input; }

  private void scanAsset() {
    // Matching needs the last manifest, so scanning is refused until a load has succeeded.
    if (currentData == null) { Toast.makeText(this, "Refresh stores & equipment first.", Toast.LENGTH_SHORT).show(); return; }
    // Uses the ML Kit Google code scanner. The raw value is trimmed before lookup, and blank or
    // unknown codes each get their own toast.
    GmsBarcodeScanning.getClient(this).startScan().addOnSuccessListener(code -> { String raw = code.getRawValue(); if (raw == null || raw.trim().isEmpty()) { Toast.makeText(this, "No equipment code found in this scan.", Toast.LENGTH_LONG).show(); return; } JSONObject item = findAsset(raw.trim()); if (item == null) { Toast.makeText(this, "Scanned code is not registered in this project/team.", Toast.LENGTH_LONG).show(); return; } showScannedAsset(item); }).addOnFailureListener(e -> Toast.makeText(this, e.getMessage() == null ? "Unable to scan code." : e.getMessage(), Toast.LENGTH_LONG).show());
  }
  private JSONObject findAsset(String raw) {
    // Strips the fixed prefix when present, so "CLEARCURRENT:AOD:ABC-1" is looked up as "ABC-1".
    // The prefix test is case-sensitive, while the comparisons below ignore case.
    JSONArray assets = currentData == null ? null : currentData.optJSONArray("items"); if (assets == null) return null; String value = raw.startsWith("CLEARCURRENT:AOD:") ? raw.substring("CLEARCURRENT:AOD:".length()) : raw;
    // Each item is tested against its id, code, metadata QR code and serial in that order. The
    // first item with any match is returned.
    for (int i=0;i<assets.length();i++) { JSONObject item=assets.optJSONObject(i); if(item==null) continue; JSONObject metadata=item.optJSONObject("metadata"); String qr=metadata==null?"":metadata.optString("qrCode",""), serial=metadata==null?"":metadata.optString("serialNumber",""); if(value.equalsIgnoreCase(item.optString("id",""))||value.equalsIgnoreCase(item.optString("code",""))||value.equalsIgnoreCase(qr)||value.equalsIgnoreCase(serial)) return item; }
    return null;
  }
  /**
   * Unlike `findAsset`, this needs an exact, case-sensitive id match and returns null for a null
   * or empty id.
   */
  private JSONObject findAssetById(String id) { JSONArray assets=currentData==null?null:currentData.optJSONArray("items"); if(assets==null||id==null||id.isEmpty()) return null; for(int i=0;i<assets.length();i++){JSONObject item=assets.optJSONObject(i); if(item!=null && id.equals(item.optString("id"))) return item;} return null; }
  private void showScannedAsset(JSONObject asset) {
    // Replaces the list with a single-item view. Back re-renders from `currentData` without a
    // network call. Accept/reject buttons appear only when the item is pending acceptance.
    setPage(); Button back=secondary("← All equipment"); back.setOnClickListener(v->showAssets(currentData,null)); page.addView(back); page.addView(space(14)); page.addView(text("SCANNED EQUIPMENT",12,true,GREEN)); page.addView(text("Confirm custody, location and where the tool is used.",24,true,INK)); page.addView(space(12)); JSONObject custody=asset.optJSONObject("custody"); boolean pending=custody!=null&&"ISSUED_PENDING_ACCEPTANCE".equals(custody.optString("status")); page.addView(assetCard(asset,pending));
    // Execution links are offered only for team-accepted equipment. The placeholder `slot` is
    // filled in later by `loadUseSuggestions`.
    if(custody!=null&&"ACCEPTED_BY_TEAM".equals(custody.optString("status"))) { page.addView(section("EXECUTION LINK")); LinearLayout slot=new LinearLayout(this); slot.setOrientation(LinearLayout.VERTICAL); slot.addView(empty("Checking assigned work for matching controlled steps…")); page.addView(slot); loadUseSuggestions(asset,slot); }
  }
  /**
   * An item without an id gets no lookup, so its placeholder text stays. Errors replace the
   * placeholder with the message.
   */
  private void loadUseSuggestions(JSONObject asset, LinearLayout slot) { String id=asset.optString("id",""); if(id.isEmpty()) return; new Thread(() -> { try { JSONObject result=api.getJson("/api/mobile/native/assets/use-suggestions?resourceId="+id); runOnUiThread(() -> renderUseSuggestions(asset,result,slot)); } catch(Exception e) { runOnUiThread(() -> { slot.removeAllViews(); slot.addView(empty(e.getMessage()==null?"Unable to check execution links.":e.getMessage())); }); } }).start(); }
  private void renderUseSuggestions(JSONObject asset, JSONObject result, LinearLayout slot) {
    // Clears the placeholder first. A missing or empty `suggestions` array shows a note that
    // nothing is linked automatically.
    slot.removeAllViews(); JSONArray suggestions=result.optJSONArray("suggestions"); if(suggestions==null||suggestions.length()==0) { slot.addView(empty("No matching assigned step found. Controlled step configuration can be added later; nothing is linked automatically.")); return; }
    // A suggestion whose source is "CONTROLLED_CONFIG" is labelled as a controlled match in green;
    // any other source is a traceability suggestion in the risk colour. Each card's button carries
    // its own suggestion.
    for(int i=0;i<suggestions.length();i++) { JSONObject suggestion=suggestions.optJSONObject(i); if(suggestion==null) continue; LinearLayout card=card(); boolean controlled="CONTROLLED_CONFIG".equals(suggestion.optString("source")); card.addView(text(controlled?"CONTROLLED MATCH":"TRACEABILITY SUGGESTION",11,true,controlled?GREEN:RISK)); card.addView(text(suggestion.optString("workPackageLocation","Work package")+" · "+suggestion.optString("stepTitle","Step"),18,true,INK)); card.addView(text(suggestion.optString("templateName","")+" · Rev "+suggestion.optString("templateRevision",""),12,false,MUTED)); if(suggestion.optBoolean("sameLocation")) card.addView(text("Same confirmed asset location",12,true,GREEN)); else card.addView(text("Location differs or is not confirmed — verify before linking.",12,true,RISK)); Button use=primary("Use scanned equipment for this step"); use.setOnClickListener(v -> recordEquipmentUse(asset,suggestion,use)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(8),0,0); card.addView(use,p); slot.addView(card); }
  }
  private void recordEquipmentUse(JSONObject asset, JSONObject suggestion, Button use) {
    // When `sameLocation` is false or missing, the user must confirm in a dialog before the use is
    // recorded.
    if(!suggestion.optBoolean("sameLocation")) { new AlertDialog.Builder(this).setTitle("Location check").setMessage("This equipment is not currently confirmed at the same project asset as the suggested work package. Confirm its physical location first, or continue only if this is a valid project configuration.").setNegativeButton("Cancel",null).setPositiveButton("Continue",(dialog,which)->doRecordEquipmentUse(asset,suggestion,use)).show(); return; }
    doRecordEquipmentUse(asset,suggestion,use);
  }
  private void doRecordEquipmentUse(JSONObject asset, JSONObject suggestion, Button use) {
    // The button is disabled and relabelled during the request so a second tap cannot send a
    // duplicate.
    use.setEnabled(false); use.setText("Recording equipment…");
    // `baseVersion` comes from the suggestion's `serverVersion` (0 if absent), and a new
    // idempotency key is made on every attempt. The calibration value is cut to its first 10
    // characters, the date part of an ISO-8601 timestamp. On success the button stays disabled
    // with a linked mark.
    new Thread(() -> { try { JSONObject payload=new JSONObject(); payload.put("resourceId", asset.optString("id")); payload.put("stepId", suggestion.optString("stepId")); payload.put("purpose", suggestion.optString("purpose")); payload.put("baseVersion", suggestion.optInt("serverVersion")); payload.put("idempotencyKey", UUID.randomUUID().toString()); String path="/api/task-reports/"+suggestion.optString("workPackageId")+"/equipment-use"; JSONObject response=api.sendJson("POST", path, payload); JSONObject snapshot=response.optJSONObject("snapshot"); String serial=snapshot==null?"":snapshot.optString("serialNumber",""), due=snapshot==null?"":snapshot.optString("calibrationValidUntil",""); runOnUiThread(() -> { use.setText("Equipment linked ✓"); Toast.makeText(this, "Traceability saved" + (serial.isEmpty()?"":" · SN "+serial) + (due.isEmpty()?"":" · cal valid "+due.substring(0,Math.min(10,due.length()))), Toast.LENGTH_LONG).show(); }); } catch(Exception e) { runOnUiThread(() -> { use.setEnabled(true); use.setText("Use scanned equipment for this step"); Toast.makeText(this, e.getMessage()==null?"Equipment could not be linked.":e.getMessage(), Toast.LENGTH_LONG).show(); }); } }).start();
  }

  /**
   * Builds one equipment card. With `actionable` it adds accept, accept-with-issue and reject
   * buttons. Otherwise, for team-accepted items only, it adds a location picker (when the project
   * has locations) and a return-request button.
   */
  private LinearLayout assetCard(JSONObject item, boolean actionable) {
    LinearLayout card=card(); JSONObject metadata=item.optJSONObject("metadata"), health=item.optJSONObject("health"), custody=item.optJSONObject("custody"); String code=item.optString("code","Asset"), name=item.optString("name","Asset"); card.addView(text(code,12,true,GREEN)); card.addView(text(name,20,true,INK));
    // Underscores in the asset class become spaces for display, and the serial is appended only
    // when present.
    if(metadata!=null){ String serial=metadata.optString("serialNumber",""), assetClass=metadata.optString("assetClass","").replace('_',' '); card.addView(text(assetClass+(serial.isEmpty()?"":" · SN "+serial),13,false,MUTED)); }
    // The calibration line is hidden when the value is "NOT_REQUIRED" or missing. "VALID" is
    // green; any other value is shown in the risk colour.
    if(health!=null){ String cal=health.optString("calibration","NOT_REQUIRED"); if(!"NOT_REQUIRED".equals(cal)) { int c="VALID".equals(cal)?GREEN:RISK; TextView calv=text("Calibration: "+cal,13,true,c); calv.setPadding(0,dp(6),0,0); card.addView(calv); } }
    // The location label prefers `code`, then `name`. Expected return is cut to its first 10
    // characters.
    if(custody!=null){ JSONObject loc=custody.optJSONObject("location"); if(loc!=null) card.addView(text("Current location: "+loc.optString("code", loc.optString("name", "")),13,true,INK)); else card.addView(text("Current location: not confirmed",13,true,RISK)); String expected=custody.optString("expectedReturnAt",""); if(!expected.isEmpty()) card.addView(text("Expected return: "+expected.substring(0,Math.min(10,expected.length())),12,false,MUTED)); }
    // The two accept buttons share a row at weight 1 each, and reject sits full width below. All
    // three send a null location.
    if(actionable) { LinearLayout row=row(); Button accept=primary("Accept complete"); accept.setOnClickListener(v->custodyAction(item,"ACCEPT",null,accept)); row.addView(accept,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); Button withIssue=secondary("Accept with issue"); withIssue.setOnClickListener(v->custodyAction(item,"ACCEPT_WITH_ISSUE",null,withIssue)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); p.setMargins(dp(8),0,0,0); row.addView(withIssue,p); card.addView(space(10)); card.addView(row); Button reject=secondary("Reject / missing item"); reject.setOnClickListener(v->custodyAction(item,"REJECT",null,reject)); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); rp.setMargins(0,dp(8),0,0); card.addView(reject,rp); }
    else { if(custody!=null&&"ACCEPTED_BY_TEAM".equals(custody.optString("status"))){ List<JSONObject> siteOptions=locationsForProject(item.optString("projectId")); if(!siteOptions.isEmpty()){ card.addView(space(10)); card.addView(text("Tower / physical location",12,true,MUTED)); List<String> labels=new ArrayList<>(); for(JSONObject location:siteOptions) labels.add(location.optString("label", location.optString("code", "Location"))); Spinner spinner=new Spinner(this); ArrayAdapter<String> adapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,labels); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter); String current=custody.optString("locationAssetId",""); for(int i=0;i<siteOptions.size();i++) if(current.equals(siteOptions.get(i).optString("id"))) spinner.setSelection(i); card.addView(spinner); Button locate=primary(current.isEmpty()?"Confirm location":"Move / confirm location"); locate.setOnClickListener(v->{ int i=spinner.getSelectedItemPosition(); if(i>=0&&i<siteOptions.size()) custodyAction(item,"LOCATE",siteOptions.get(i).optString("id"),locate); }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,dp(8),0,0); card.addView(locate,lp); } Button ret=secondary("Request return"); ret.setOnClickListener(v->custodyAction(item,"RETURN_REQUEST",null,ret)); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); rp.setMargins(0,dp(8),0,0); card.addView(ret,rp); } }
    // In the non-actionable branch, the spinner starts on the location whose id equals
    // `custody.locationAssetId`. Locate sends the picked location's id only when the selection
    // index is in range.
    return card;
  }
  /**
   * Filters the manifest's locations to one project by exact `projectId` match, keeping their
   * order, so spinner positions line up with list indexes.
   */
  private List<JSONObject> locationsForProject(String projectId) { ArrayList<JSONObject> result=new ArrayList<>(); for(int i=0;i<locations.length();i++){JSONObject l=locations.optJSONObject(i); if(l!=null&&projectId.equals(l.optString("projectId"))) result.add(l);} return result; }
  /**
   * The project id comes from `projectId`, falling back to `project.id`; when both are empty the
   * call returns without disabling the button. `teamId` is sent only when custody has a non-null
   * value. Success reloads the screen; failure re-enables the button and puts the error text on
   * it.
   */
  private void custodyAction(JSONObject item, String operation, String locationId, Button button) { JSONObject custody=item.optJSONObject("custody"), project=item.optJSONObject("project"); String projectId=item.optString("projectId", project==null?"":project.optString("id","")); if(projectId.isEmpty()) return; button.setEnabled(false); new Thread(() -> { try { JSONObject payload=new JSONObject(); payload.put("action",operation); payload.put("projectId",projectId); payload.put("resourceId",item.optString("id")); if(locationId!=null && !locationId.isEmpty()) payload.put("locationAssetId",locationId); if(custody!=null && !custody.isNull("teamId")) payload.put("teamId", custody.optString("teamId")); api.sendJson("POST","/api/assets-on-deck/custody",payload); runOnUiThread(this::load); } catch(Exception e) { runOnUiThread(() -> { button.setEnabled(true); button.setText(e.getMessage()==null?"Try again":e.getMessage()); }); } }).start(); }

  /**
   * A centred 48dp spinner and label on a fresh page; it stays until a current load result
   * replaces it.
   */
  private void showLoading(){setPage(); ProgressBar spinner=new ProgressBar(this); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(48),dp(48)); p.gravity=Gravity.CENTER_HORIZONTAL; spinner.setLayoutParams(p); page.addView(spinner); TextView label=text("Loading team assets…",16,true,INK); label.setGravity(Gravity.CENTER_HORIZONTAL); label.setPadding(0,dp(14),0,0); page.addView(label); }
  /**
   * Creates a new scroll view and `page` and sets it as the content view. Anything still holding
   * the old `page` writes into a view no longer shown.
   */
  private void setPage(){ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(20),dp(22),dp(20),dp(36)); scroll.addView(page,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT)); setContentView(scroll); }
  /**
   * A white, padded, full-width block with a 10dp bottom gap. It is the base for metrics and all
   * cards.
   */
  private LinearLayout card(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setBackgroundColor(WHITE); l.setPadding(dp(15),dp(15),dp(15),dp(15)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,0,0,dp(10)); l.setLayoutParams(p); return l;}
  /**
   * A small label over a large value, coloured by the caller, such as the risk colour for waiting
   * items.
   */
  private LinearLayout metric(String t,String v,int c){LinearLayout l=card(); l.addView(text(t,11,true,MUTED)); l.addView(text(v,28,true,c)); return l;}
  private LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;}
  /**
   * `section` is a spaced, muted heading. `empty` is a white padded note used whenever a list has
   * nothing to show.
   */
  private TextView section(String t){TextView v=text(t,11,true,MUTED); v.setLetterSpacing(.12f); v.setPadding(0,dp(22),0,dp(8)); return v;} private TextView empty(String t){TextView v=text(t,14,false,MUTED); v.setPadding(dp(14),dp(14),dp(14),dp(14)); v.setBackgroundColor(WHITE); return v;}
  /**
   * The size is passed to `setTextSize`, which treats it as scaled pixels (sp). Bold uses the
   * default typeface.
   */
  private TextView text(String s,int size,boolean bold,int color){TextView v=new TextView(this); v.setText(s); v.setTextSize(size); v.setTextColor(color); v.setLineSpacing(0,1.08f); if(bold) v.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return v;}
  /**
   * `dp` converts density-independent pixels to rounded pixels, so at density 2.625, dp(14) =
   * round(36.75) = 37. `space` is a 1-pixel-wide spacer of the given height.
   */
  private Button primary(String s){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(WHITE); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setBackgroundColor(GREEN); return b;} private Button secondary(String s){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(INK); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setBackgroundColor(Color.rgb(238,245,232)); return b;} private View space(int h){View v=new View(this); v.setLayoutParams(new LinearLayout.LayoutParams(1,dp(h))); return v;} private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
