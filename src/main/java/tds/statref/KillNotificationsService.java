/*
 * Runs as a sticky, bindable service whose only work happens at creation. Binding returns a
 * LocalBinder that holds this service instance. Start commands do nothing except ask the system to
 * restart the service after it is killed, and each restart runs onCreate again.
 */
package tds.statref;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service that cancels notification 0 when it is created.
 */
public class KillNotificationsService extends Service {
	
	/**
	 * One binder is created per service instance and handed to every client that binds.
	 */
	private final IBinder binder = new LocalBinder(this);
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// FcmListenerService numbers its notifications from 100 upward, so this call does not
		// clear those.
		nm.cancel(0);
	}
	
    public final class LocalBinder extends Binder {
    	public final Service service;
    	
        public LocalBinder(Service service) {
            this.service = service;
        }
    }
}
