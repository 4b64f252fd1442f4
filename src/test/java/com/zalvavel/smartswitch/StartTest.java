package com.zalvavel.smartswitch;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.zalvavel.smartswitch.main.DeviceListFragment;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void withNoStoredUserTheConsentDialogLeadsToSignIn() {
        launch();
        waitFor("the consent dialog", () -> dialog() != null && dialog().findViewById(R.id.agreement_check_box) != null);
        assertTrue(!dialog().findViewById(R.id.btn2).isEnabled());
        ((CheckBox) dialog().findViewById(R.id.agreement_check_box)).setChecked(true);
        tapInDialog(R.id.btn2);
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        assertTrue(app.getSharedPreferences("SmartSwitch", 0).getBoolean("do_not_show_sign_up_message_dialog", false));
    }

    @Test
    public void signInShowsTheAccountsDevices() {
        launch();
        waitFor("the consent dialog", () -> dialog() != null && dialog().findViewById(R.id.agreement_check_box) != null);
        ((CheckBox) dialog().findViewById(R.id.agreement_check_box)).setChecked(true);
        tapInDialog(R.id.btn2);
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        ((EditText) activity.findViewById(R.id.signin_username_field)).setText("demo");
        ((EditText) activity.findViewById(R.id.signin_password)).setText("Demo1234");
        tap(R.id.request_signin_btn);
        waitFor("the device list", () -> activity.getFragmentManager().findFragmentByTag("devicelist") instanceof DeviceListFragment
                && screenShows("Desk Lamp") && screenShows("Hallway Sensor"), 40000);
    }
}
