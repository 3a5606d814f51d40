/*
 * Posts an ongoing low-importance notification each time the service receives a start command, and
 * cancels it when the service is destroyed. Tapping the notification opens the app's launch
 * screen.
 */
package red.yyzkj.lsb.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;

import androidx.core.app.NotificationCompat;

import red.yyzkj.lsb.R;

/**
 * Started by MainActivity while the notification listener is allowed; keeps the resident
 * notification up until it is stopped.
 */
public class NoticeListener extends NotificationListenerService {
    private static final String CHANNEL_ID = "lsb_resident";
    private static final int NOTICE_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist from Android 8.0 on; creating a channel again with the same id is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "常驻通知", NotificationManager.IMPORTANCE_LOW));
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // setOngoing keeps the user from swiping the notification away; FLAG_IMMUTABLE is required
        // for pending intents on recent Android versions.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("常驻通知中,保证推送消息可以及时收到")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The fixed NOTICE_ID means repeated start commands replace the same notification instead
        // of adding more.
        manager.notify(NOTICE_ID, notification);
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        getSystemService(NotificationManager.class).cancel(NOTICE_ID);
        super.onDestroy();
    }
}
