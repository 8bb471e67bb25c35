// Stand-in for the Android host (the device): starts the app under Robolectric as the launcher
// would, with the sign-in stand-in and the Firestore stand-in's folder, then for a number of
// seconds runs the main looper, creates the activities and services the app starts, destroys what
// finishes and prints the app's log. Run through Maven (see README):
// mvn test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Demail=… -Dpassword=… -Dseconds=120
// [-DreceiptIP=127.0.0.1 -DlabelIP=127.0.0.2 -Dfirestore.dir=firestore -Daccounts=stubs/accounts.json]
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alrorix.tinhtien.LoginActivity;
import com.alrorix.tinhtien.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Android system, this host handles only explicit intents naming the app's own classes
 * and ignores launch flags such as FLAG_ACTIVITY_CLEAR_TASK, so an activity is destroyed only once
 * it finishes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // frames run as the clock moves below, so endless animations (the order popup's) stay bounded
        ShadowChoreographer.setPaused(true);
        System.setProperty("firestore.dir", System.getProperty("firestore.dir", "firestore"));
        try (SignInServer signIn = new SignInServer(new File(System.getProperty("accounts", "stubs/accounts.json")),
                Integer.getInteger("authPort", 9099))) {
            System.setProperty("firebase.auth.url", signIn.url());
            System.out.println("host: sign-in stand-in at " + signIn.url() + ", documents in "
                    + new File(System.getProperty("firestore.dir")).getAbsolutePath());

            Application app = RuntimeEnvironment.getApplication();
            // Printer addresses, as the printer setup dialog would save them (-DreceiptIP=127.0.0.1 …)
            android.content.SharedPreferences.Editor printers = app.getSharedPreferences("printer_settings", 0).edit();
            for (String key : new String[] { "receiptIP", "billIP", "kitchenIP", "labelIP", "kioskIP" }) {
                if (System.getProperty(key) != null) {
                    printers.putString(key, System.getProperty(key));
                }
            }
            printers.apply();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
            activities.add(login);
            String email = System.getProperty("email", "");
            if (!email.isEmpty() && !login.get().isFinishing()) {
                ((EditText) login.get().findViewById(R.id.editEmail)).setText(email);
                ((EditText) login.get().findViewById(R.id.editPassword)).setText(System.getProperty("password", ""));
                login.get().findViewById(R.id.btnLogin).performClick();
            }

            long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                startWhatTheAppStarted(shadowOf(app));
                Thread.sleep(100);
            }
            for (ActivityController<? extends Activity> c : activities) {
                c.pause().stop().destroy();
            }
            for (ServiceController<? extends Service> c : services.values()) {
                c.destroy();
            }
        }
    }

    private void startWhatTheAppStarted(ShadowApplication shadowApp) throws Exception {
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            Class<?> cls = appClass(intent);
            if (cls == null) {
                System.out.println("host: not handled here: " + intent);
                continue;
            }
            System.out.println("host: start activity " + cls.getSimpleName());
            activities.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup());
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                System.out.println("host: stop service " + intent.getComponent().getShortClassName());
                c.destroy();
            }
        }
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class<?> cls = appClass(intent);
            if (cls == null) {
                continue;
            }
            ServiceController<? extends Service> c = services.get(cls.getName());
            if (c == null) {
                System.out.println("host: create service " + cls.getSimpleName());
                c = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                services.put(cls.getName(), c);
            }
            // Every start here passes flags 0 and start id 1, whereas Android gives each start of
            // a service a new, increasing start id.
            c.withIntent(intent).startCommand(0, 1);
        }
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                System.out.println("host: destroy " + c.get().getClass().getSimpleName());
                c.pause().stop().destroy();
                it.remove();
            }
        }
    }

    private static Class<?> appClass(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        return Class.forName(component.getClassName());
    }
}
