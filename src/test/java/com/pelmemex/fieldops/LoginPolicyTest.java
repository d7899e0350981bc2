/*
 * Checks how LoginPolicy.evaluateCookies classes a sign-in reply from its status, content type,
 * body and Set-Cookie values.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginPolicyTest {
    private static final String OK = "{\"user\":{\"id\":\"u-1\"}}";

    @Test
    public void signInNeedsExactlyOneSessionCookieAndAStringUserId() {
        // One oep_session cookie next to an unrelated cookie succeeds, while two oep_session
        // cookies or a numeric user id is an invalid response.
        assertEquals(LoginPolicy.Kind.SUCCESS, LoginPolicy.evaluateCookies(200, "application/json", OK,
                Arrays.asList("oep_session=abc_1; Path=/; HttpOnly", "theme=dark")).kind);
        assertEquals(LoginPolicy.Kind.INVALID_RESPONSE, LoginPolicy.evaluateCookies(200, "application/json", OK,
                Arrays.asList("oep_session=a", "oep_session=b")).kind);
        assertEquals(LoginPolicy.Kind.INVALID_RESPONSE, LoginPolicy.evaluateCookies(200, "application/json",
                "{\"user\":{\"id\":7}}", Arrays.asList("oep_session=abc")).kind);
        // A 401 with no cookies is classed as a credentials failure.
        assertEquals(LoginPolicy.Kind.CREDENTIALS, LoginPolicy.evaluateCookies(401, "application/json",
                "{\"error\":\"Invalid app credentials\"}", Arrays.asList()).kind);
    }
}
