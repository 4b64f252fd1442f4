/*
 * Drives MainActivity through account flows end to end against CloudServer, checking both what the
 * screens and dialogs show and what the server stored. Each test starts from the state AppTest's
 * setup leaves and uses its helpers: launch or signIn, waitFor with a condition, tap and
 * tapInDialog, and relaunch to act out a new process. Dialog texts are matched by formatting the
 * app's own string resources, so wording changes in the resources do not break the tests.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalvavel.smartswitch.data.DeviceData;
import com.zalvavel.smartswitch.data.ProfileData;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.cloud.CloudServer;

/** Account flows: sign-up, sign-in, launch with a stored user, password reset, activation mail. */
public class AccountTest extends AppTest {

    @Test
    public void signUpRefusesATakenNameThenTheActivatedAccountSignsIn() throws Exception {
        launch();
        acceptConsent();
        waitFor("the sign-in screen", this::signInScreen);
        tap(R.id.show_signup_btn);
        type(R.id.signup_username_field, "demo");
        type(R.id.signup_email, "new@example.com");
        type(R.id.signup_password, "Secret99");
        tap(R.id.request_signup_btn);
        // The name demo already exists on the server, so the first request is refused. After btn2
        // the test retypes only the username and relies on the email and password staying in their
        // fields.
        waitFor("the taken-name refusal", () -> dialogShows(string(R.string.username_exist)));
        tapInDialog(R.id.btn2);

        type(R.id.signup_username_field, "newuser");
        tap(R.id.request_signup_btn);
        waitFor("the verification dialog", () -> dialogShows(string(R.string.email_verification_message, "new@example.com")));
        // Signing up stores the account at once, but unactivated, until its pending verification
        // is confirmed below.
        JSONObject account = CloudServer.getAccount("newuser");
        assertEquals("new@example.com", account.getString("email"));
        assertFalse(account.getBoolean("activated"));

        // The user opens the mail's link, then leaves the dialog, which ends the app.
        assertEquals(CloudServer.ACTIVATION, CloudServer.confirmPendingVerification("newuser"));
        tapInDialog(R.id.btn2);
        assertTrue(activity.isFinishing());
        // relaunch starts a new process that keeps what was stored, and the test expects the
        // username field to come back already filled with the new name.
        relaunch();
        waitFor("the sign-in screen", this::signInScreen);
        assertEquals("newuser", ((EditText) activity.findViewById(R.id.signin_username_field)).getText().toString());
        type(R.id.signin_password, "Secret99");
        tap(R.id.request_signin_btn);
        waitFor("the empty device list", () -> deviceList() != null);
        // A token on the account shows that the server recorded this phone's sign-in.
        assertTrue(CloudServer.getAccount("newuser").has("token"));
    }

    @Test
    public void signInStoresTheAccountsDevicesAndProfiles() {
        signInToDeviceList();
        DbMgr db = DbMgr.getInstance(app);
        // The stored lists are looked up by the local user id kept under currentUsr in the
        // SmartSwitch preferences.
        int user = app.getSharedPreferences("SmartSwitch", 0).getInt("currentUsr", -1);
        List<String> names = new ArrayList<>();
        for (DeviceData device : db.getAllDeviceList(user)) {
            names.add(device.getDeviceName());
        }
        // Sorting makes the comparison independent of the order in which the database returns
        // rows.
        names.sort(null);
        assertEquals(List.of("Desk Lamp", "Hallway Sensor", "Kitchen", "Living Room"), names);
        ArrayList<ProfileData> profiles = db.getProfileList(user);
        assertEquals(1, profiles.size());
        assertEquals(1001, profiles.get(0).getUuid());
        assertTrue(profiles.get(0).isDefault());
        assertTrue(visibleText(activity.findViewById(R.id.nav_list)).contains("Home"));
    }

    @Test
    public void aWrongPasswordOffersTheResetMailWhichIsLimitedToOneIn300s() throws Exception {
        signIn("demo", "wrong");
        waitFor("the password dialog", () -> dialogShows(string(R.string.password_incorrect)));
        // before and after bracket the second in which the reset mail is sent, so limitDialogShows
        // can try each possible send time.
        long before = System.currentTimeMillis() / 1000;
        tapInDialog(R.id.btn1);
        waitFor("the reset mail dialog", () -> dialogShows(string(R.string.email_verification_message_2, "demo@example.com")));
        long after = System.currentTimeMillis() / 1000;
        assertTrue(CloudServer.getAccount("demo").getJSONArray("pending").toString().contains(CloudServer.PASSWORD_RESET));

        // A second send within 300 s of the first is refused with a dialog that names when the
        // next send is allowed.
        tapInDialog(R.id.btn1); // resend
        waitFor("the limit dialog with the next send time", () -> limitDialogShows(before, after));
    }

    @Test
    public void anUnactivatedAccountsSignInOffersToResendTheActivationMail() {
        // "newcomer" in the data file: signed up before the server's start, never activated.
        signIn("newcomer", "Welcome1");
        waitFor("the verification dialog", () -> dialogShows(string(R.string.account_not_activated)));
        long before = System.currentTimeMillis() / 1000;
        tapInDialog(R.id.btn1);
        waitFor("the mail sent dialog", () -> dialogShows(string(R.string.email_verification_message, "newcomer@example.com")));
        long after = System.currentTimeMillis() / 1000;

        tapInDialog(R.id.btn1);
        waitFor("the limit dialog with the next send time", () -> limitDialogShows(before, after));
        // The account never gets past the dialogs, so no device list is ever shown.
        assertNull(deviceList());
    }

    @Test
    public void aStoredUserSignsInAtLaunchOnlyWhileTheSubscriptionIsCurrent() {
        signInToDeviceList();
        relaunch();
        // On this relaunch the stored user is checked against the server, and the subscription is
        // not current, so the app stops at this dialog.
        waitFor("the account dialog", () -> dialogShows(string(R.string.account_not_activated_2, "demo")));
        assertNull(deviceList());

        // With the subscription marked current, the next launch signs the stored user straight
        // into the list.
        CloudServer.markSubscriptionCurrent("demo");
        relaunch();
        waitFor("the device list", () -> deviceList() != null && screenShows("Desk Lamp"));
        assertFalse(signInScreen());
    }

    @Test
    public void anotherPhonesSignInSignsThisOneOutAtLaunch() throws Exception {
        signInToDeviceList();
        CloudServer.markSubscriptionCurrent("demo");
        // Calling API.signinUser directly acts as a second phone; afterwards the server holds
        // other-phone as the account's token. The test needs login_result 1 before it goes on.
        JSONObject other = API.signinUser(System.getProperty("smartswitch.server.host"), CloudServer.hashString("demo"),
                "Demo1234", "other-phone", "1.0", true);
        assertEquals(1, other.getInt("login_result"));
        relaunch();
        waitFor("the signed-out dialog", () -> dialogShows(string(R.string.already_signed_in_from_another_device, "demo")));
        // After this dialog is dismissed the app is signed out, and the server's token still
        // belongs to the other phone.
        tapInDialog(R.id.btn2);
        waitFor("the sign-in screen", this::signInScreen);
        assertEquals("other-phone", CloudServer.getAccount("demo").getString("token"));
    }

    @Test
    public void signingInWhileAnotherPhoneIsSignedInAsksBeforeSigningItOut() throws Exception {
        JSONObject other = API.signinUser(System.getProperty("smartswitch.server.host"), CloudServer.hashString("demo"),
                "Demo1234", "other-phone", "1.0", true);
        assertEquals(1, other.getInt("login_result"));
        signIn("demo", "Demo1234");
        waitFor("the warning", () -> dialogShows(string(R.string.already_signed_in_from_another_device_and_will_logout)));
        assertEquals("other-phone", CloudServer.getAccount("demo").getString("token"));

        tapInDialog(R.id.btn1); // continue
        waitFor("the device list", () -> deviceList() != null && screenShows("Desk Lamp"));
        // Continuing replaces the server's token, which signs the other phone out.
        assertFalse("other-phone".equals(CloudServer.getAccount("demo").getString("token")));
    }

    /** Every post fails (HttpMgr returns null) and the ping fails: the stored devices show offline. */
    @Test
    public void withTheServerUnreachableTheLaunchStartsOfflineMode() {
        signInToDeviceList();
        CloudServer.markSubscriptionCurrent("demo");
        CloudServer.setReachable(false);
        relaunch();
        // The longer 30 s limit leaves room for the failing requests and the ping to finish before
        // offline mode starts.
        waitFor("offline mode", () -> deviceList() != null && activity.isOfflineMode()
                && dialogShows(string(R.string.error_use_offline_no_home_network_network_problem)), 30000);
        // The drawer's add button stays disabled while offline.
        assertFalse(activity.findViewById(R.id.addDeviceBtn).isEnabled());
        waitFor("the stored devices", () -> screenShows("Desk Lamp") && screenShows("Hallway Sensor"));
    }

    /**
     * Sets the text directly, with no key events, so only the final text reaches the field.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Whether the sign-in screen is shown. */
    private boolean signInScreen() {
        return activity.findViewById(R.id.request_signin_btn) != null;
    }

    /** The sending limit dialog naming the time 300 s after a mail sent between from and to (s). */
    private boolean limitDialogShows(long from, long to) {
        // Seconds are tried one by one because the send happened somewhere in that span. For
        // example, from 1000 to 1001 tries 1300 s and 1301 s, each formatted in the default time
        // zone as h:mm a.
        for (long t = from; t <= to; t++) {
            String next = new SimpleDateFormat("h:mm a").format(new Date((t + 300) * 1000));
            if (dialogShows(string(R.string.send_verification_email_limit_reached, next))) {
                return true;
            }
        }
        return false;
    }
}
