package com.zalvavel.smartswitch;

import static org.junit.Assert.assertNotNull;

import android.widget.CheckBox;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void withNoStoredUserTheConsentDialogLeadsToSignIn() {
        launch();
        waitFor("the consent dialog", () -> dialog() != null && dialog().findViewById(R.id.agreement_check_box) != null);
        ((CheckBox) dialog().findViewById(R.id.agreement_check_box)).setChecked(true);
        tapInDialog(R.id.btn1);
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        assertNotNull(activity.findViewById(R.id.request_signin_btn));
    }
}
