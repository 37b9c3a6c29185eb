/*
 * Immutable value pairing a string key with a long sequence number, compared and hashed on both
 * fields. The constructor takes the sequence first and the key second, the reverse of the field
 * order.
 */
package app.background;

import kotlin.jvm.internal.Intrinsics;

public final class Revision {
    public final String key;
    public final long sequence;

    public Revision(long sequence, String key) {
        this.key = key;
        this.sequence = sequence;
    }

    public final String toString() {
        return "Revision(key=" + this.key + ", sequence=" + this.sequence + ')';
    }

    public final int hashCode() {
        // The key must be non-null because its hashCode is called directly.
        int result = this.key.hashCode();
        return (result * 31) + Long.hashCode(this.sequence);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Revision)) {
            return false;
        }
        Revision revision = (Revision) other;
        if (!Intrinsics.areEqual(this.key, revision.key)) {
            return false;
        }
        return this.sequence == revision.sequence;
    }
}
