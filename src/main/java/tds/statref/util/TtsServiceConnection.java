/*
 * Shows the ongoing "stop reading" notification once KillNotificationsService is bound for a
 * reading session. After binding, the service is also started, and a notification carrying the
 * session title is posted under id 0, the id that TtsManager.stop cancels.
 */
package tds.statref.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import tds.statref.KillNotificationsService;
import tds.statref.R;
import tds.statref.StopTextToSpeechActivity;

final class TtsServiceConnection implements ServiceConnection{
	final TtsManager manager;
	final String title;
	TtsServiceConnection(TtsManager manager, String title){
		this.manager = manager;
		this.title = title;
	}
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service){
		KillNotificationsService.LocalBinder binder = (KillNotificationsService.LocalBinder)service;
		// Starting the service as well as binding it keeps it running under Android's rules even
		// when it is no longer bound.
		binder.service.startService(new Intent(manager.context, KillNotificationsService.class));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(manager.context, "statref_tts_channel");
		builder.setSmallIcon(R.drawable.notification_logo);
		builder.setContentTitle(title);
		builder.setContentText("Click to stop reading");
		builder.setOngoing(true);
		// Tapping the notification opens StopTextToSpeechActivity.
		builder.setContentIntent(PendingIntent.getActivity(manager.context, 0, new Intent(manager.context, StopTextToSpeechActivity.class), 0));
		Notification n = builder.build();
		NotificationManager m = (NotificationManager)manager.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O onward, a notification needs its channel; the channel id matches the
		// builder's, and sound is disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("statref_tts_channel", "STAT!Ref Text to Speech", NotificationManager.IMPORTANCE_DEFAULT);
			chan.setSound(null,null);
			m.createNotificationChannel(chan);
		}
		m.notify(0, n);
	}
	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}
}
