/*
 * Creates a call claim for an answer or decline action, or re-validates a stored one, and persists
 * it through ClaimStore. With no stored map, a fresh claim is built, signed over the nonce and
 * saved, but only before deadline. With a stored map, its timestamps, hashes, action, nonce format
 * and signature (verified over the stored nonce) are checked before it is saved again and
 * returned. Every rejection is an exception: IllegalArgumentException for a failed requirement,
 * and IllegalStateException for a malformed map or a reported retry expiry.
 */
package app.background;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;
import kotlin.jvm.internal.Intrinsics;

public abstract class CallClaimVerifier {
    /**
     * Pattern of 22 to 64 letters, digits, underscores or hyphens. Both the incoming nonce and a
     * stored request_nonce are checked against it.
     */
    public static final Regex tokenPattern = new Regex("^[A-Za-z0-9_-]{22,64}$");

    /**
     * The action and nonce are checked before the map is looked at, so a bad action or nonce fails
     * even when a valid claim is stored. store must return true for the write to count, and a
     * false result is treated as a failure, not retried.
     */
    public static Map<String, Object> verifyCallClaim(Map map, long now, long deadline, String scopeHash, String grantHash, String action, String nonce, ClaimStore store, Function0 reportExpiry, Function1 signer, Function2 verifier) {
        Object retryValue;
        Object createdValue;
        Object nonceValue;
        Intrinsics.checkNotNullParameter(scopeHash, "scopeHash");
        Intrinsics.checkNotNullParameter(grantHash, "grantHash");
        if (!SetsKt.setOf(new String[]{"answer", "decline"}).contains(action) || !tokenPattern.matches(nonce)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (map == null) {
            // now must be strictly before deadline; now equal to deadline already fails.
            if (now < deadline) {
                // A new claim stays retryable for two minutes after creation
                Map claim = MapsKt.mapOf(new Pair[]{new Pair("scope_sha256", scopeHash), new Pair("grant_sha256", grantHash), new Pair("action", action), new Pair("request_nonce", nonce), new Pair("signature", signer.invoke(nonce)), new Pair("created_at_ms", Long.valueOf(now)), new Pair("retry_until_ms", Long.valueOf(now + 120000))});
                if (((Boolean) store.invoke(claim)).booleanValue()) {
                    return claim;
                } else {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        Object retryEntry = map.get("retry_until_ms");
        if (retryEntry instanceof Number) {
            retryValue = retryEntry;
        } else {
            retryValue = null;
        }
        Number retryNumber = (Number) retryValue;
        if (retryNumber != null) {
            long retryUntil = retryNumber.longValue();
            Object createdEntry = map.get("created_at_ms");
            if (createdEntry instanceof Number) {
                createdValue = createdEntry;
            } else {
                createdValue = null;
            }
            Number createdNumber = (Number) createdValue;
            if (createdNumber != null) {
                long createdAt = createdNumber.longValue();
                // The stored window must be exactly 120000 ms long and must not start after now.
                // For example, created_at 1000 requires retry_until 121000, and a claim whose
                // created_at is later than now is rejected.
                if (retryUntil == createdAt + 120000 && createdAt <= now) {
                    // Example with created 1000 and retry_until 121000: now 50000 continues to the
                    // field checks, while now 121000 goes to reportExpiry. A true answer there
                    // raises call_claim_retry_expired; false gives a plain requirement failure.
                    if (now < retryUntil) {
                        // Hashes and action must equal the stored values exactly. A missing or
                        // non-string request_nonce becomes an empty string, which fails the
                        // pattern.
                        if (Intrinsics.areEqual(map.get("scope_sha256"), scopeHash) && Intrinsics.areEqual(map.get("grant_sha256"), grantHash) && Intrinsics.areEqual(map.get("action"), action)) {
                            Object nonceEntry = map.get("request_nonce");
                            if (!(nonceEntry instanceof String)) {
                                nonceValue = null;
                            } else {
                                nonceValue = nonceEntry;
                            }
                            String storedNonce = (String) nonceValue;
                            if (tokenPattern.matches(storedNonce == null ? "" : storedNonce)) {
                                Object signatureEntry = map.get("signature");
                                if (!(signatureEntry instanceof String)) {
                                    signatureEntry = null;
                                }
                                String signature = (String) signatureEntry;
                                // The signature must be a non-empty string that verifier accepts
                                // for the stored nonce. The unchanged map is then written back and
                                // returned.
                                if (signature == null || signature.length() <= 0 || !((Boolean) verifier.invoke(storedNonce, signature)).booleanValue()) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                } else if (((Boolean) store.invoke(map)).booleanValue()) {
                                    return map;
                                } else {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                            } else {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } else if (((Boolean) reportExpiry.invoke()).booleanValue()) {
                        throw new IllegalStateException("call_claim_retry_expired");
                    } else {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } else {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } else {
                // Missing or non-numeric timestamps mark the map itself as malformed, reported as
                // invalid_call_claim rather than a requirement failure.
                throw new IllegalStateException("invalid_call_claim");
            }
        } else {
            throw new IllegalStateException("invalid_call_claim");
        }
    }
}
