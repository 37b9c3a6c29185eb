/*
 * Persists a claim map as a JSON string under one SharedPreferences key, replacing any previous
 * value there.
 */
package app.background;

import android.content.SharedPreferences;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ClaimStore implements Function1 {
    public final SharedPreferences prefs;
    public final String key;

    public ClaimStore(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        Map value = (Map) obj;
        Intrinsics.checkNotNullParameter(value, "it");
        // commit() writes synchronously and returns whether the write succeeded. CallClaimVerifier
        // uses that Boolean to accept or reject a claim.
        return this.prefs.edit().putString(this.key, new JSONObject(value).toString()).commit();
    }
}
