/*
 * Handles a refresh of the Firebase messaging token. It compares the token Firebase now reports
 * with the one cached under "fcm_token" in the private "SmartSwitch" preferences. When no token is
 * cached or the two differ, it starts SmartSwitchService with an fcm_refresh command, so the
 * service can act on the new token.
 */
package com.zalvavel.smartswitch.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.services.SmartSwitchService;
import com.zalvavel.smartswitch.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIdService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "************** FirebaseInstanceIdService onTokenRefresh() *********");

    SharedPreferences prefs = getSharedPreferences("SmartSwitch", Context.MODE_PRIVATE);
    String fcm_token = prefs.getString("fcm_token", null);

    String token = FirebaseInstanceId.getInstance().getToken();
    // When nothing is cached, the short-circuit skips the comparison and the service is started.
    if (fcm_token == null || !token.equals(fcm_token)) {
      if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch_service", "New fcm token created, send it to server.");

      Intent intent = new Intent(this, SmartSwitchService.class);
      intent.setAction("com.coonnectiviot.smartswitch.fcm");
      intent.putExtra("fcm_cmd", "fcm_refresh");
      // From Android O on, an app in the background must use startForegroundService, and the
      // started service must then call startForeground.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent);
      } else {
        startService(intent);
      }
    }
  }
}
