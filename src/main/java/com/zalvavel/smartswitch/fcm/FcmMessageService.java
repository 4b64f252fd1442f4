/*
 * Forwards the "message" entry of each incoming FCM data payload to SmartSwitchService as an
 * fcm_noti command. A payload whose "message" entry is missing or empty is logged and dropped.
 */
package com.zalvavel.smartswitch.fcm;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.services.SmartSwitchService;
import com.zalvavel.smartswitch.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    String noti_message = data.get("message");
    // TextUtils.isEmpty is true for both a null value and "", so either one stops the message
    // here.
    if (TextUtils.isEmpty(noti_message)) {
      if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "Noti message is null");
      return;
    }

    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "Noti received: " + noti_message);

    Intent intent = new Intent(this, SmartSwitchService.class);
    intent.setAction("com.coonnectiviot.smartswitch.fcm");
    intent.putExtra("fcm_cmd", "fcm_noti");
    intent.putExtra("message", noti_message);
    // As with the token refresh, Android O and later need a foreground-service start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent);
    } else {
      startService(intent);
    }
  }
}
