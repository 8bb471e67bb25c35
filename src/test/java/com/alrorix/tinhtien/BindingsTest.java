/*
 * Inflates each listed generated view binding under the app theme in Robolectric, so a layout that
 * fails to inflate or bind throws and fails the test.
 */
package com.alrorix.tinhtien;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;

import com.alrorix.tinhtien.databinding.ActivityLoginBinding;
import com.alrorix.tinhtien.databinding.ActivityMainBinding;
import com.alrorix.tinhtien.databinding.ActivityNewOrderPopupBinding;
import com.alrorix.tinhtien.databinding.ActivityWebviewBinding;
import com.alrorix.tinhtien.databinding.DialogCancelOrderBinding;
import com.alrorix.tinhtien.databinding.DialogPrinterSetupBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /** bind throws on a missing view and a mistyped one fails its cast, so each inflate checks its layout. */
    @Test
    public void eachBindingInflatesAndBindsItsLayout() {
        // Wrapping the application in the app theme lets theme attributes used by the layouts
        // resolve during inflation.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AtposTinhTien));
        // The only value compared: the login binding's root field must carry the login_root id.
        assertEquals(R.id.login_root, ActivityLoginBinding.inflate(inflater).loginRoot.getId());
        ActivityWebviewBinding.inflate(inflater);
        ActivityNewOrderPopupBinding.inflate(inflater);
        DialogCancelOrderBinding.inflate(inflater);
        DialogPrinterSetupBinding.inflate(inflater);
        ActivityMainBinding.inflate(inflater);
    }
}
