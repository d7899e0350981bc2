package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MovementPlanTest extends ServerTest {
    @Test public void theDaysMovementPlanOpensAndSharesItsPdfThroughTheFileProvider() throws Exception {
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Open Movement Plan");
        MovementPlanActivity plan = next(home, MovementPlanActivity.class);
        waitFor(plan, "1. Alpha Team");
        waitFor(plan, "Locations: T01 → T02");
        waitFor(plan, "Alpha to T01 for HV termination · Rev 2");
        waitFor(plan, "Bravo to OSS1 for fibre splicing · Rev 1");

        click(plan, "Open PDF");
        Intent view = started(plan).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String pdf = read(plan, view.getData());
        assertTrue(pdf.startsWith("%PDF-"));
        // The server's plan of the day: both teams' movements at the current revision.
        assertTrue(pdf.contains("Alpha to T01 for HV termination \\(rev 2\\)"));
        assertTrue(pdf.contains("Bravo to OSS1 for fibre splicing \\(rev 1\\)"));

        click(plan, "Share PDF");
        Intent send = started(plan).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pdf, read(plan, send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** The cached file the FileProvider uri names (a content stream can't be closed on this host). */
    private static String read(MovementPlanActivity plan, Uri uri) throws Exception {
        assertEquals(plan.getPackageName() + ".files", uri.getAuthority());
        return new String(Files.readAllBytes(new File(new File(plan.getCacheDir(), "movement-plans"), uri.getLastPathSegment()).toPath()), StandardCharsets.US_ASCII);
    }
}
