/*
 * Drives the field-flow screens against the shared stub server from ServerTest. It signs in as the
 * Alpha team account, opens the movement plan and checks the listed movements, the rendered
 * first-page preview and the PDF handed out by the Open and Share buttons. The DevicePdfRenderer
 * shadows draw the preview. read() pulls each intent's uri back through the content resolver, so
 * the two buttons' files can be compared as text.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubs.DevicePdfRenderer;

public class MovementPlanTest extends ServerTest {
    /**
     * The DevicePdfRenderer shadows take the place of the platform renderer and its pages for this
     * test, so the preview bitmap can be drawn.
     */
    @Test @Config(shadows = {DevicePdfRenderer.class, DevicePdfRenderer.Page.class})
    public void theDaysMovementPlanOpensAndSharesItsPdfThroughTheFileProvider() throws Exception {
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Open Movement Plan");
        MovementPlanActivity plan = next(home, MovementPlanActivity.class);
        waitFor(plan, "1. Alpha Team");
        waitFor(plan, "Locations: T01 → T02");
        waitFor(plan, "Alpha to T01 for HV termination · Rev 2");
        waitFor(plan, "Bravo to OSS1 for fibre splicing · Rev 1");
        // The preview shows the PDF's first page: the server's plan is one A4 page (595 x 842 points).
        ImageView preview = view(plan, ImageView.class);
        // The preview is filled after loading, so the test runs the main looper until a drawable
        // appears instead of reading it at once.
        waitUntil(plan, () -> preview.getDrawable() != null);
        Bitmap page = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals("595 x 842", page.getWidth() + " x " + page.getHeight());

        click(plan, "Open PDF");
        // The started intent carries the viewer's intent in EXTRA_INTENT, as a chooser does, so
        // the action, type and grant flag are checked on that inner intent.
        Intent view = started(plan).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant the receiving app could not open the provider uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String pdf = read(plan, view.getData());
        // Every PDF file begins with the "%PDF-" header, so this shows the provider served a PDF
        // and not an error page.
        assertTrue(pdf.startsWith("%PDF-"));
        // The server's plan of the day: both teams' movements at the current revision.
        assertTrue(pdf.contains("Alpha to T01 for HV termination \\(rev 2\\)"));
        assertTrue(pdf.contains("Bravo to OSS1 for fibre splicing \\(rev 1\\)"));

        click(plan, "Share PDF");
        Intent send = started(plan).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing must hand out the same content as Open PDF, so the stream uri is read and
        // compared with the viewed text.
        assertEquals(pdf, read(plan, send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** What the FileProvider uri serves. */
    private static String read(MovementPlanActivity plan, Uri uri) throws Exception {
        // The uri must belong to the app's own provider authority (package name plus ".files")
        // before it is read, so a uri from anywhere else fails the test.
        assertEquals(plan.getPackageName() + ".files", uri.getAuthority());
        try (InputStream pdf = plan.getContentResolver().openInputStream(uri)) {
            return new String(pdf.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
