package com.pelmemex.fieldops;

import android.content.Context;
import android.net.Uri;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares, on one background thread per process, the references the signed-in account needs
 * offline and records the outcome in OfflinePreparationMetadata. Every entry point is safe to call
 * from any thread; only noteDownload throws.
 */
final class OfflinePreparation {
    private static final OfflinePreparationPolicy POLICY = new OfflinePreparationPolicy();
    /** The running worker, or null; guarded by the class monitor. */
    private static Thread worker;

    private interface Step { void run() throws Exception; }

    private OfflinePreparation() {}

    static String status(Context context) {
        return new OfflinePreparationMetadata(context).status();
    }

    static void noteDownload(Context context, JSONObject partial, String actor) throws Exception {
        new OfflinePreparationMetadata(context).download(partial, actor);
    }

    /** A download for another account than the signed-in one is ignored. */
    static void download(Context context, JSONObject bootstrap) {
        try {
            String actor = new ApiClient(context).authenticatedActor();
            if (!actor.equals(ReportingPolicy.text(bootstrap.optJSONObject("user"), "id"))) return;
            new OfflinePreparationMetadata(context).download(bootstrap, actor);
            POLICY.offer(bootstrap, actor);
            resume(context);
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /**
     * Starts the worker when a request waits, or when the account has preparation status that is
     * not ready; the worker then reads the stored download itself, so this call stays cheap.
     */
    static void resume(Context context) {
        // The session lock comes before this class's, as for callers that queue work under it.
        synchronized (ApiClient.SESSION_LOCK) {
            synchronized (OfflinePreparation.class) {
                try {
                    if (worker != null) return;
                    Context app = context.getApplicationContext();
                    String actor = new ApiClient(app).authenticatedActor();
                    OfflinePreparationMetadata metadata = new OfflinePreparationMetadata(app);
                    boolean stored = POLICY.isEmpty() && metadata.hasTarget(actor)
                            && !metadata.readyForCurrentActor();
                    if (!stored && POLICY.isEmpty()) return;
                    Thread thread = new Thread(() -> work(app, stored ? actor : ""), "fieldops-offline-preparation");
                    thread.start();
                    worker = thread;
                } catch (RuntimeException | OutOfMemoryError ignored) {
                }
            }
        }
    }

    /** True at once without a download to prepare; otherwise waits and reports readiness. */
    static boolean awaitIdle(Context context, BooleanSupplier stopped, long timeoutMs) {
        try {
            if (!new NativeStore(context).hasPreparationTarget(new ApiClient(context).authenticatedActor())) {
                return true;
            }
            resume(context);
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!idle() && !stopped.getAsBoolean() && System.currentTimeMillis() < deadline) {
                Thread.sleep(250);
            }
            return new OfflinePreparationMetadata(context).readyForCurrentActor();
        } catch (Exception | OutOfMemoryError error) {
            return false;
        }
    }

    private static synchronized boolean idle() {
        return worker == null && POLICY.isEmpty();
    }

    /** Takes the signed-in account's request, or ends (a request for another account is dropped). */
    private static OfflinePreparationPolicy.Request next(ApiClient api) {
        String actor = api.authenticatedActor();
        synchronized (OfflinePreparation.class) {
            OfflinePreparationPolicy.Request request = POLICY.take(actor);
            if (request == null) worker = null;
            return request;
        }
    }

    private static void work(Context context, String storedFor) {
        ApiClient api = new ApiClient(context);
        try {
            if (!storedFor.isEmpty()) POLICY.offerIfEmpty(new NativeStore(context).readBootstrap(), storedFor);
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
        OfflinePreparationMetadata metadata = new OfflinePreparationMetadata(context);
        int attempts = 0;
        for (OfflinePreparationPolicy.Request request; (request = next(api)) != null; ) {
            try {
                metadata.references(request, "READY", true, prepare(context, request.bootstrap, request.actor));
                attempts = 0;
            } catch (Exception | OutOfMemoryError error) {
                // A changed account ends this request silently; the next take drops it.
                if (!request.actor.equals(api.authenticatedActor())) continue;
                if (error instanceof ApiClient.ApiException && ((ApiClient.ApiException) error).status == 401) {
                    try {
                        metadata.references(request, "AUTH_REQUIRED", false, 0);
                    } catch (Exception ignored) {
                    }
                    continue;
                }
                metadata.failure(request.actor);
                POLICY.retry(request, request.actor);
                try {
                    Thread.sleep(OfflinePreparationPolicy.retryDelay(++attempts));
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /** Runs one fetch-and-save; a 403 or 404 drops the saved copy and counts as excluded. */
    private static int reference(Step fetch, Step drop) throws Exception {
        try {
            fetch.run();
            return 0;
        } catch (ApiClient.ApiException error) {
            if (!OfflinePreparationState.allowedUnavailable(error.status)) throw error;
            drop.run();
            return 1;
        }
    }

    /**
     * Downloads and stores every reference kind for the bootstrap's projects and the three planning
     * days. Returns the number of references excluded for this account.
     */
    private static int prepare(Context context, JSONObject bootstrap, String actor) throws Exception {
        ApiClient api = new ApiClient(context);
        NativeStore store = new NativeStore(context);
        NativePlanPdfCache pdfs = new NativePlanPdfCache(context);
        NativeModuleReferenceCache modules = new NativeModuleReferenceCache(context);
        int excluded = reference(() -> {
            JSONObject library = api.getOwnedJson("/api/mobile/native/templates", actor, 12_000);
            OfflinePreparationState.validateTemplates(library, bootstrap, actor);
            store.saveTemplateLibrary(library, actor);
        }, () -> store.invalidateTemplateLibrary(actor));
        List<String> modulePaths = new ArrayList<>(Arrays.asList(
                "/api/mobile/native/work/options", "/api/mobile/native/assets"));
        JSONArray projects = bootstrap.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            String project = projects.getJSONObject(i).getString("id");
            String encoded = Uri.encode(project);
            excluded += reference(() -> {
                JSONObject options = api.getOwnedJson("/api/dpr/options?projectId=" + encoded, actor, 12_000);
                OfflinePreparationState.validateDprOptions(options, bootstrap, actor, project);
                store.saveDprOptions(options, actor);
            }, () -> store.invalidateDprOptions(project, actor));
            for (String day : OfflinePreparationPolicy.planningDays(bootstrap, project, Instant.now())) {
                // Built exactly as NativePlanPdfCache keeps them.
                String scope = "?projectId=" + encoded + "&date=" + Uri.encode(day);
                excluded += reference(() -> store.saveTeamPlans(api.getOwnedJson(
                        "/api/planning/team-updates" + scope, actor, 20_000), actor, project, day),
                        () -> store.clearTeamPlans(project, day, actor));
                for (String pdf : new String[]{"/api/mobile/native/planning/pdf" + scope + "&type=daily",
                        "/api/mobile/native/planning/pdf" + scope + "&type=team",
                        "/api/mobile/native/movements/pdf" + scope}) {
                    excluded += reference(() -> pdfs.save(pdf, api.getOwnedPlanPdf(pdf, actor), actor),
                            () -> pdfs.invalidate(pdf, actor));
                }
                modulePaths.add("/api/mobile/native/movements" + scope);
            }
            for (String module : new String[]{"/api/team-locations", "/api/marine", "/api/insights",
                    "/api/insights/decisions"}) {
                modulePaths.add(module + "?projectId=" + encoded);
            }
            // Encoded as FirfActivity requests it, so the screen finds this copy.
            modulePaths.add("/api/mobile/native/quality/firf/options?projectId=" + URLEncoder.encode(project, "UTF-8"));
        }
        for (String path : modulePaths) {
            excluded += reference(() -> modules.save(path, api.getOwnedJson(path, actor, 12_000), actor),
                    () -> modules.invalidate(path, actor));
        }
        excluded += ToolkitInventoryCatalog.prepare(context, bootstrap, actor);
        excluded += NativeActivityClockPreparation.prepare(context, bootstrap, actor);
        if (!new ReferencePhotoCache(context).downloadAssigned(bootstrap, actor)) {
            throw new IllegalStateException("Some reference photos could not be saved");
        }
        return excluded;
    }
}
