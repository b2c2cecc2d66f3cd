// Stand-in for the Android support library's android.support.v4.app.NotificationCompat: the
// Builder and BigTextStyle, handed on to the platform's android.app.Notification.Builder. From
// API 26 on, notifications are posted to one default channel, created on first use.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Wraps the platform Notification.Builder and Notification.BigTextStyle, passing each setter
 * straight on to them.
 */
public class NotificationCompat {

	public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;

	private static final String DEFAULT_CHANNEL_ID = "default";

	public static class Builder {

		private Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			// Unlike this stub, the support library's Builder(Context) creates no channel and
			// leaves the channel id unset.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
					manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "Notifications",
							NotificationManager.IMPORTANCE_DEFAULT));
				}
				builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Builder setStyle(BigTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigTextStyle {

		private Notification.BigTextStyle style = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}
}
