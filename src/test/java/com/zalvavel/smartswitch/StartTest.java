/*
 * Starts the app with no stored user and checks that the consent dialog gates sign-in. Its button
 * stays disabled until the agreement box is checked, and agreeing leads to the sign-in screen and
 * records the flag in SharedPreferences.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void withNoStoredUserTheConsentDialogLeadsToSignIn() {
        launch();
        waitFor("the consent dialog", () -> dialog() != null && dialog().findViewById(R.id.agreement_check_box) != null);
        assertFalse(dialog().findViewById(R.id.btn2).isEnabled());
        ((CheckBox) dialog().findViewById(R.id.agreement_check_box)).setChecked(true);
        tapInDialog(R.id.btn2);
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        assertTrue(app.getSharedPreferences("SmartSwitch", 0).getBoolean("do_not_show_sign_up_message_dialog", false));
    }
}
