/*
 * Forwards Firebase token rotations to NativeFcm, and turns data messages addressed to this app's
 * role into NativeAlerts.fromPush calls with a numeric cursor.
 */
package com.draderel.clienti;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        NativeFcm.rotated(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A message without a role fails the equals check and is dropped.
        if (!NativeFcm.role(this).equals(data.get("role"))) return;
        String kind = data.get("kind");
        String rawCursor = data.get("cursor");
        try {
            // An absent cursor becomes 0, while a non-numeric cursor drops the whole message
            // silently.
            long cursor = rawCursor == null ? 0 : Long.parseLong(rawCursor);
            NativeAlerts.fromPush(getApplicationContext(), kind, cursor);
        } catch (NumberFormatException ignored) {
        }
    }
}
