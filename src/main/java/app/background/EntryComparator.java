/*
 * Comparator whose ordering is picked by mode. Modes 0 to 2 compare the Long second element of
 * kotlin Pairs, and any other mode compares Maps by their title text. The final comparison is
 * always delegated to compareValues.
 */
package app.background;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import kotlin.comparisons.ComparisonsKt;

public final class EntryComparator implements Comparator {
    public final int mode;

    public EntryComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return ComparisonsKt.compareValues((Long) ((Pair) obj).getSecond(), (Long) ((Pair) obj2).getSecond());
            // Modes 1 and 2 pass the two operands to compareValues in the opposite order from mode 0.
            case 1:
                return ComparisonsKt.compareValues((Long) ((Pair) obj2).getSecond(), (Long) ((Pair) obj).getSecond());
            case 2:
                return ComparisonsKt.compareValues((Long) ((Pair) obj2).getSecond(), (Long) ((Pair) obj).getSecond());
            default:
                // A missing title counts as an empty string, and non-string titles are compared by
                // their toString(). Both texts are lower-cased with Locale.ROOT, so the result
                // does not depend on the device locale.
                Map it = (Map) obj;
                Map bb = (Map) obj2;
                Object title = it.get("title");
                if (title == null) {
                    title = "";
                }
                String lowerCase = title.toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                Object otherTitle = bb.get("title");
                if (otherTitle == null) {
                    otherTitle = "";
                }
                String otherText = otherTitle.toString();
                String otherLowerCase = otherText.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(otherLowerCase, "toLowerCase(...)");
                return ComparisonsKt.compareValues(lowerCase, otherLowerCase);
        }
    }
}
