package com.pelmemex.fieldops;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppUpdateTest extends ServerTest {
    @Test
    public void checkAppUpdatesSaysCurrentThenOffersTheNewerRelease() throws Exception {
        Activity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Check app updates · 0.9.30-pilot");
        waitFor(home, "You have the current published version · 0.9.30-pilot");
        click(home, "OK");

        server.data.getJSONObject("release").put("versionCode", 1792155118).put("versionName", "0.9.31-pilot");
        click(home, "Check app updates · 0.9.30-pilot");
        waitFor(home, "Toolcheck 0.9.31-pilot");
        waitFor(home, "A signed update is available. Download it, verify it and open Android's installer?");
    }
}
