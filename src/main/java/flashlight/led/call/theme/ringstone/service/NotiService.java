package flashlight.led.call.theme.ringstone.service;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener that notification access enables. While it is enabled, CallAnswer may
 * read the active media sessions to answer a call. It needs nothing from the notifications.
 */
public class NotiService extends NotificationListenerService {
}
