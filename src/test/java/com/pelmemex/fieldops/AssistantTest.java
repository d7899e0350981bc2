/*
 * Opens the AI assistant from a library search, prefilled with an explain prompt for the chosen
 * template. The answer must list the steps and cite the template's source. A taught preference
 * must be stored as CORRECTED feedback, and its interaction must be recorded against proj-north. A
 * second ask must then report the preferences taught on that project.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AssistantTest extends ServerTest {
    @Test public void aQuestionPrefilledFromATemplateIsAnsweredAndATaughtPreferenceIsKept() throws Exception {
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Open Library");
        TemplateLibraryActivity library = next(home, TemplateLibraryActivity.class);
        // Both conditions are awaited, the package count text and the absence of the checking
        // message, so the search is typed only after the library refresh ends.
        waitUntil(library, () -> screen(library).contains("published work packages") && !screen(library).contains("Checking the current library"));
        type(library, "Find a work package", "HV array");
        click(library, "View");
        click(library, "Explain with AI");
        ClearCurrentAiActivity assistant = next(library, ClearCurrentAiActivity.class);
        waitFor(assistant, "Explain the controlled work package HV array cable termination, revision 3.");
        press(assistant, "Ask");
        waitFor(assistant, "HV array cable termination (revision 3) has these steps:");
        waitFor(assistant, "Source: HV array cable termination rev 3");

        type(assistant, "describe your execution preference", "Fit both earths before the permit photo.");
        click(assistant, "Teach preference");
        waitFor(assistant, "Preference saved for this project.");
        // The first feedback record carries the signal and the exact correction text. Its
        // `interactionId` resolves to an interaction whose `projectId` is proj-north.
        JSONObject taught = server.list("aiFeedback").getJSONObject(0);
        assertEquals("CORRECTED", taught.getString("signal"));
        assertEquals("Fit both earths before the permit photo.", taught.getString("correction"));
        assertEquals("proj-north", server.find("aiInteractions", "id", taught.getString("interactionId")).getString("projectId"));

        // Asking again must now include the taught preference in the reply.
        press(assistant, "Ask");
        waitFor(assistant, "Preferences taught on this project: Fit both earths before the permit photo.");
    }
}
