/*
 * Signs a user in with email and password and opens WebViewActivity only for accounts whose token
 * payload names exactly one restaurant. onCreate first reads a saved token from the "AtposPrefs"
 * preferences. If isTokenValid accepts it, the form is skipped entirely; if not, the token,
 * restaurantId and userEmail entries are removed and the form is shown. A button click runs
 * handleLogin, which calls FirebaseAuthAPI and passes a returned token to handleSuccessfulLogin.
 * That method decodes the payload for restaurantId, role and restaurants, blocks some accounts
 * through a dialog, and otherwise saves the three values before switching activities.
 */
package com.alrorix.tinhtien;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText editEmail, editPassword;
    private Button btnLogin;
    /**
     * Created in initViews, which also attaches the only path into handleLogin, so it is set
     * before any sign-in request.
     */
    private FirebaseAuthAPI firebaseAuth;

    /**
     * The same preferences file also holds the "restaurantId" and "userEmail" entries written
     * after a successful login.
     */
    public static final String PREFS_NAME = "AtposPrefs";
    public static final String KEY_ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Use the login theme
        setTheme(R.style.Theme_AtposTinhTien_Login);
        super.onCreate(savedInstanceState);

        // Auto-login if a valid token is stored; clear it if expired
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs.contains(KEY_ID_TOKEN)) {
                // The "" fallback cannot be reached after the contains check, and isTokenValid
                // would reject an empty string anyway.
                String token = prefs.getString(KEY_ID_TOKEN, "");
                // Check if token is still valid (not expired)
                if (isTokenValid(token)) {
                    Log.d(TAG, "Valid token found, auto-login");
                    // finish() drops this activity from the back stack, and the return skips
                    // setContentView, so the login layout is never inflated.
                    startActivity(new Intent(this, WebViewActivity.class));
                    finish();
                    return;
                } else {
                    // Token expired, clear it and stay on login
                    Log.d(TAG, "Token expired, clearing login credentials only");
                    // Only these three keys are removed; any other entries in the same preferences
                    // file are kept.
                    prefs.edit()
                            .remove(KEY_ID_TOKEN)
                            .remove("restaurantId")
                            .remove("userEmail")
                            .apply();
                }
            }
        } catch (Exception e) {
            // Any failure here falls through to showing the normal login form.
            Log.e(TAG, "Error checking login state", e);
        }

        setContentView(R.layout.activity_login);
        
        // Force WHITE background
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        View root = findViewById(R.id.login_root);
        if (root != null) {
            root.setBackgroundColor(0xFFFFFFFF);
        }
        // Also force the content view background
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(0xFFFFFFFF);
        }
        initViews();
    }

    private void initViews() {
        editEmail = findViewById(R.id.editEmail);
        editPassword = findViewById(R.id.editPassword);
        btnLogin = findViewById(R.id.btnLogin);
        
        firebaseAuth = new FirebaseAuthAPI();

        if (btnLogin != null) {
            btnLogin.setOnClickListener(v -> handleLogin());
        }
    }

    private void handleLogin() {
        String email = editEmail.getText().toString().trim();
        // The password is sent as typed, spaces at its ends included; only spaces count as empty.
        String password = editPassword.getText().toString();

        // Input made only of spaces is rejected, even though the password itself is sent
        // untrimmed.
        if (email.isEmpty() || password.trim().isEmpty()) {
            Toast.makeText(this, "Vui lòng nhập email và password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button stops a second tap from starting a second request while one is
        // pending.
        setLoading(true);
        
        firebaseAuth.signInWithEmailPassword(email, password, new FirebaseAuthAPI.AuthCallback() {
            @Override
            public void onSuccess(String idToken) {
                handleSuccessfulLogin(idToken, email);
            }

            @Override
            public void onError(String error) {
                // Re-enables the button so the user can correct the input and try again.
                setLoading(false);
                Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Check if token is still valid (not expired)
    private boolean isTokenValid(String idToken) {
        if (idToken == null || idToken.isEmpty()) {
            return false;
        }
        
        try {
            // The dot is escaped because split takes a regex. A token shaped
            // header.payload.signature gives three parts, and only the second, the payload, is
            // read.
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return false;
            
            // Decoding uses the URL-safe alphabet. A bad segment throws, and the catch below turns
            // that into false.
            byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            org.json.JSONObject payload = new org.json.JSONObject(new String(decodedBytes));
            
            // Check expiration time (exp field)
            if (payload.has("exp")) {
                long exp = payload.getLong("exp");
                // exp is in seconds since the epoch, so the millisecond clock is divided by 1000
                // before comparing.
                long now = System.currentTimeMillis() / 1000;
                // Grace period: tokens that expired less than 7 days ago still count as valid
                long sevenDaysInSeconds = 7 * 24 * 60 * 60;
                // The window is 604800 seconds. For example, with now = 1,000,000 the cutoff is
                // 395,200, so exp = 400,000 passes although it is already in the past.
                return exp > (now - sevenDaysInSeconds); // Accept tokens that expired within last 7 days
            }
            
            // If no exp field, assume valid
            return true;
        } catch (Exception e) {
            // Malformed Base64 or JSON returns false, which makes onCreate clear the saved login.
            Log.e(TAG, "Error validating token", e);
            return false;
        }
    }
    
    // Parse restaurantId from Firebase ID token
    private String parseRestaurantIdFromToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            // "default" acts as the no-restaurant value, and handleSuccessfulLogin treats it the
            // same as a missing or empty id.
            if (parts.length < 2) return "default";
            
            byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            org.json.JSONObject payload = new org.json.JSONObject(new String(decodedBytes));
            
            // Try different possible field names for restaurantId
            if (payload.has("restaurantId")) {
                return payload.getString("restaurantId");
            }
            // The camelCase key is checked first, so when both keys are present, "restaurantId"
            // wins.
            if (payload.has("restaurant_id")) {
                return payload.getString("restaurant_id");
            }
            // Fallback to default
            return "default";
        } catch (Exception e) {
            Log.e(TAG, "Error parsing restaurantId", e);
            return "default";
        }
    }
    
    // Parse role from JWT token
    private String parseRoleFromToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            // A null role never matches the super admin strings, so such accounts move on to the
            // restaurant checks.
            if (parts.length < 2) return null;
            
            byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            org.json.JSONObject payload = new org.json.JSONObject(new String(decodedBytes));
            
            if (payload.has("role")) {
                return payload.getString("role");
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing role", e);
            return null;
        }
    }
    
    // Parse restaurants list from JWT token
    private String[] parseRestaurantsFromToken(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;
            
            byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
            org.json.JSONObject payload = new org.json.JSONObject(new String(decodedBytes));
            
            if (payload.has("restaurants")) {
                // If "restaurants" is not an array, getJSONArray throws and null is returned,
                // which leaves the restaurant count to the restaurantId fallback.
                org.json.JSONArray restaurantsArray = payload.getJSONArray("restaurants");
                String[] result = new String[restaurantsArray.length()];
                for (int i = 0; i < restaurantsArray.length(); i++) {
                    result[i] = restaurantsArray.getString(i);
                }
                return result;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error parsing restaurants", e);
            return null;
        }
    }
    
    // Show dialog for blocked accounts (super admin or multi-restaurant)
    private void showBlockedAccountDialog(String role, String email) {
        // role here is a reason code chosen by handleSuccessfulLogin, not the token's own role
        // claim.
        Log.w(TAG, "Blocked login - Reason: " + role + ", Email: " + email);
        
        String title;
        String message;
        
        // Any reason other than "multi_restaurant" gets the super admin text. The no-restaurant
        // case also passes "multi_restaurant", so it shares that text.
        if ("multi_restaurant".equals(role)) {
            // Multi-restaurant account
            title = getString(R.string.login_multi_restaurant_title);
            message = getString(R.string.login_multi_restaurant_message);
        } else {
            // Super admin account - blocked
            title = getString(R.string.login_super_admin_blocked_title);
            message = getString(R.string.login_super_admin_blocked_message);
        }
        
        // The dialog cannot be dismissed by back or an outside tap, so the button handler always
        // runs before the user can continue.
        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.login_multi_restaurant_button), (dialog, which) -> {
                dialog.dismiss();
                // Clear any stored credentials
                android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Removes the same three keys that onCreate clears for an expired token. No
                // blocked path writes them first.
                prefs.edit()
                    .remove(KEY_ID_TOKEN)
                    .remove("restaurantId")
                    .remove("userEmail")
                    .apply();
            })
            .setCancelable(false)
            .show();
    }

    private void handleSuccessfulLogin(String idToken, String email) {
        try {
            // Parse restaurantId and role from Firebase ID token
            String restaurantId = parseRestaurantIdFromToken(idToken);
            String role = parseRoleFromToken(idToken);
            String[] restaurants = parseRestaurantsFromToken(idToken);
            
            Log.d(TAG, "Login OK! RestaurantId: " + restaurantId + ", Role: " + role);
            
            // Loading ends before any branch, so the button is re-enabled on blocked paths as
            // well.
            setLoading(false);
            
            // Check 1: Super admin - blocked
            if ("superadmin".equals(role) || "super_admin".equals(role)) {
                showBlockedAccountDialog("super_admin", email);
                return;
            }
            
            // Check 2: Multi-restaurant owner - blocked
            int restaurantCount = 0;
            // Example: restaurants ["a","b"] gives a count of 2. With no array and restaurantId
            // "r1", the count is 1. An empty array with restaurantId "default" gives 0.
            if (restaurants != null && restaurants.length > 0) {
                restaurantCount = restaurants.length;
            } else if (restaurantId != null && !restaurantId.isEmpty() && !"default".equals(restaurantId)) {
                restaurantCount = 1;
            }
            
            if (restaurantCount > 1) {
                showBlockedAccountDialog("multi_restaurant", email);
                return;
            }
            
            // Check 3: No restaurant - also block
            if (restaurantCount == 0 || restaurantId == null || restaurantId.isEmpty() || "default".equals(restaurantId)) {
                showBlockedAccountDialog("multi_restaurant", email);
                return;
            }
            
            // Allow only accounts with exactly 1 restaurant
            android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // apply() updates the in-memory preferences at once, so WebViewActivity, started next,
            // can read these values.
            prefs.edit()
                .putString(KEY_ID_TOKEN, idToken)
                .putString("userEmail", email)
                .putString("restaurantId", restaurantId)
                .apply();

            startActivity(new Intent(this, WebViewActivity.class));
            finish();
        } catch (Exception e) {
            Log.e(TAG, "handleSuccessfulLogin error", e);
            setLoading(false);
            // Reports only failures thrown inside this method; errors from the sign-in request go
            // through onError instead.
            Toast.makeText(this, "Lỗi đăng nhập: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void setLoading(boolean isLoading) {
        try {
            if (btnLogin != null) {
                btnLogin.setEnabled(!isLoading);
            }
            if (isLoading) {
                // The toast is shown only when loading starts; ending loading just re-enables the
                // button.
                Toast.makeText(this, "Đang đăng nhập...", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "setLoading error", e);
        }
    }
}
