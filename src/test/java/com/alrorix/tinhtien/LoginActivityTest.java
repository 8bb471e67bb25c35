/*
 * Drives LoginActivity against a local SignInServer loaded from a temporary accounts file and
 * reached through the firebase.auth.url property. Each test types credentials and clicks login,
 * then waits with TestEnv.waitFor because the sign-in reply arrives from another thread. The cases
 * are one-restaurant success, blocked roles or restaurant counts, a refused password, a blank
 * field, and auto-login from a stored token around its expiry.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SignInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        File accounts = tmp.newFile("accounts.json");
        // Four accounts: an owner with one restaurant, a super_admin, one listing two restaurants,
        // and one with no restaurant, matching the success and blocked cases below.
        Files.write(accounts.toPath(), ("["
                + "{\"email\":\"owner@example.com\",\"password\":\"pw\",\"restaurantId\":\"r1\",\"role\":\"owner\"},"
                + "{\"email\":\"admin@example.com\",\"password\":\"pw\",\"role\":\"super_admin\"},"
                + "{\"email\":\"multi@example.com\",\"password\":\"pw\",\"restaurantId\":\"r1\",\"restaurants\":[\"r1\",\"r2\"]},"
                + "{\"email\":\"none@example.com\",\"password\":\"pw\"}]").getBytes(StandardCharsets.UTF_8));
        server = new SignInServer(accounts, 0);
        // Points FirebaseAuthAPI at this server, which works because the property is read on each
        // sign-in.
        System.setProperty("firebase.auth.url", server.url());
        // The file LoginActivity saves the session to; the assertions read userEmail, restaurantId
        // and idToken from it.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private LoginActivity type(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void oneRestaurantAccountSignsInAndOpensPos() throws Exception {
        LoginActivity activity = type("owner@example.com", "pw");
        // Success shows as the activity finishing, waited for up to 10 seconds.
        TestEnv.waitFor("sign-in", activity::isFinishing, 10000);

        assertEquals("owner@example.com", prefs.getString("userEmail", null));
        assertEquals("r1", prefs.getString("restaurantId", null));
        // Decodes the middle, base64url part of the stored token to check that it carries the
        // restaurantId claim.
        String claims = new String(Base64.decode(prefs.getString("idToken", "").split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"restaurantId\":\"r1\""));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void superAdminSeveralOrNoRestaurantsAreBlocked() throws Exception {
        String[][] cases = {
                { "admin@example.com", "login_super_admin_blocked_title" },
                { "multi@example.com", "login_multi_restaurant_title" },
                { "none@example.com", "login_multi_restaurant_title" } };
        for (String[] c : cases) {
            // Kept so waitFor can tell when a new dialog appears; the same object means none yet.
            Dialog before = ShadowDialog.getLatestDialog();
            LoginActivity activity = type(c[0], "pw");
            TestEnv.waitFor("dialog for " + c[0], () -> ShadowDialog.getLatestDialog() != before, 10000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Titles are looked up by resource name so each case can name its expected string in
            // the table.
            int title = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(activity.getString(title),
                    ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            // After dismissal nothing may be saved or started: the activity stays open and the
            // session keys stay absent.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertFalse(activity.isFinishing());
            assertNull(prefs.getString("idToken", null));
            assertNull(prefs.getString("restaurantId", null));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void refusedSignInShowsTheServiceError() throws Exception {
        LoginActivity activity = type("owner@example.com", "wrong");
        // The toast is expected to show the service's error text unchanged, and the button must be
        // enabled again afterwards.
        TestEnv.waitFor("error toast", () -> "INVALID_PASSWORD".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void emptyFieldShowsToastAndCallsNothing() {
        LoginActivity activity = type("owner@example.com", "  ");
        assertEquals("Vui lòng nhập email và password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled()); // never set to loading
    }

    private static String token(long exp) {
        // Unsigned token with a dummy header and signature around an unpadded base64url payload,
        // so only the claims matter; exp is in seconds.
        String payload = "{\"sub\":\"u1\",\"restaurantId\":\"r1\",\"exp\":" + exp + "}";
        return "h." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
    }

    @Test
    public void storedTokenAutoLoginsWithinSevenDaysOfExpiry() {
        // exp one day ago must still log in automatically, while eight days ago must clear the
        // stored session and show the login form, since the limit is seven days past expiry.
        long now = System.currentTimeMillis() / 1000;
        prefs.edit().putString("idToken", token(now - 86400)).putString("restaurantId", "r1")
                .putString("userEmail", "owner@example.com").apply();
        LoginActivity fresh = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(fresh.isFinishing());
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().putString("idToken", token(now - 8 * 86400)).apply();
        LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(old.isFinishing());
        assertNotNull(old.findViewById(R.id.btnLogin));
        assertFalse(prefs.contains("idToken"));
        assertFalse(prefs.contains("restaurantId"));
        assertFalse(prefs.contains("userEmail"));
    }
}
