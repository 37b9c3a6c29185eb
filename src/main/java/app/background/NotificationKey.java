/*
 * Immutable value pairing a string tag with an integer id. equals and hashCode both cover the two
 * fields, so keys with the same tag and id match each other in hash maps and sets.
 */
package app.background;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationKey {
    public final String tag;
    public final int id;

    public NotificationKey(String tag, int id) {
        this.tag = tag;
        this.id = id;
    }

    public final String toString() {
        return "NotificationKey(tag=" + this.tag + ", id=" + this.id + ')';
    }

    public final int hashCode() {
        // The tag must be non-null because its hashCode is called directly; the result is the tag
        // hash × 31 plus the id hash.
        int result = this.tag.hashCode();
        return (result * 31) + Integer.hashCode(this.id);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NotificationKey)) {
            return false;
        }
        NotificationKey notificationKey = (NotificationKey) other;
        if (!Intrinsics.areEqual(this.tag, notificationKey.tag)) {
            return false;
        }
        return this.id == notificationKey.id;
    }
}
