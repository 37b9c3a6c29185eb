/*
 * Static wrappers over the platform Notification.MessagingStyle and Person APIs. Each
 * Person.Builder helper returns the builder the platform call returns, so the helpers can be
 * chained.
 */
package app.background;

import android.app.Notification;
import android.app.Person;

public abstract class NotificationFactory {
	public static Notification.MessagingStyle.Message createMessage(String text, long timestamp, Person sender) {
		return new Notification.MessagingStyle.Message(text, timestamp, sender);
	}

	public static Notification.MessagingStyle createMessagingStyle(Person self) {
		return new Notification.MessagingStyle(self);
	}

	public static Person.Builder createPersonBuilder() {
		return new Person.Builder();
	}

	public static Person.Builder markImportant(Person.Builder builder) {
		return builder.setImportant(true);
	}

	public static void markGroupConversation(Notification.MessagingStyle style) {
		style.setGroupConversation(true);
	}

	/**
	 * The local user gets the fixed key "self" and a fixed display name, so every message from the
	 * local user shares one identity.
	 */
	public static Person.Builder setSelfKey(Person.Builder builder) {
		return builder.setKey("self");
	}

	public static Person.Builder setSelfName(Person.Builder builder) {
		return builder.setName("Вы");
	}
}
