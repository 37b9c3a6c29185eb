/*
 * Keeps a per-device RSA key in the Android Keystore and uses it to receive and release
 * short-lived call grants. register creates or checks the key and returns its public key, and
 * storeGrant saves a grant's JSON in private preferences under its call id. admitCall reserves a
 * call in an in-memory map when a recent, unhandled pending answer or decline matches it.
 * claimGrant and signProof both require that reservation before they decrypt the grant secret or
 * sign. clearAll sets a DISABLED flag that blocks claims, proofs and new grants until register
 * succeeds again.
 */
package app.background

import android.content.Context
import android.os.Build
import android.os.UserManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Collections
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONObject

object CallBootstrap {
    private const val PREFERENCES = "blog_call_bootstrap_public"

    private const val DISABLED = "disabled"
    /**
     * storeGrant ignores grant text longer than this many characters.
     */
    private const val MAX_GRANT_JSON = 1600
    /**
     * Caps both in-memory reservations and stored grants at four. admitCall skips a new
     * reservation when the map is full, and storeGrant evicts the earliest-expiring unreserved
     * grant.
     */
    private const val MAX_PENDING = 4
    private const val MAX_PROOF_JSON = 4096
    /** Wire-format token for RSA/OAEP(SHA-256/MGF1SHA-256)+PSS(SHA-256). */
    private const val ALGORITHM = "rsa-oaep-pss-sha256-v1"
    private const val CLAIM_PREFIX = "claim:"
    /**
     * storeGrant accepts a grant only if its expiry lies 1 ms to 90 seconds after now.
     */
    private const val GRANT_MAX_LIFETIME_MS = 90_000L
    private const val KEY_PREFIX = "blog.call.bootstrap.v1."
    /**
     * A pending action whose createdAtMillis is more than two minutes old cannot be admitted.
     */
    private const val MAXIMUM_PENDING_AGE_MS = 120_000L
    private const val RSA_BITS = 2048
    /**
     * This is the length of the registration challenge and the required length of a decrypted
     * grant secret.
     */
    private const val SECRET_BYTES = 32
    private val oaepSpec = OAEPParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA256,
        PSource.PSpecified.DEFAULT,
    )
    /**
     * PSS with a 32-byte salt (the SHA-256 output size) and trailer field 1. It is used both for
     * signing and for the self-check in register.
     */
    private val pssSpec = PSSParameterSpec(
        "SHA-256",
        "MGF1",
        MGF1ParameterSpec.SHA256,
        32,
        1,
    )
    /**
     * Maps a call id to its reserved action and expiry millis. The map lives in memory, so it is
     * empty after a process restart and must be refilled through admitCall.
     */
    private val pendingCalls = mutableMapOf<String, Pair<String, Long>>()
    /**
     * Matches an 8-4-4-4-12 hex UUID in either case. Call ids and device ids must match it, and
     * storeGrant recognises stored grant keys by it.
     */
    private val uuid =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /**
     * Returns early if an unexpired reservation for the same action already exists. Otherwise it
     * reserves the call only when the notifier's pending action has the same call id and action,
     * the action is answer or decline, the event id is non-blank and unhandled, and the action was
     * created 0 to 120 s ago. A createdAt in the future gives a negative age and is rejected.
     */
    @Synchronized
    fun admitCall(context: Context, callId: String, action: String) {
        pendingCalls[callId]?.let { (reservedAction, expiresAt) ->
            if (
                reservedAction == action && expiresAt > System.currentTimeMillis()
            ) return
        }
        val pending = CallNotifier.privateActions.loadPendingAction(context) ?: return
        val createdAt = (pending["createdAtMillis"] as? String)?.toLongOrNull()
            ?: return
        val eventId = pending["eventId"] as? String ?: ""
        val now = System.currentTimeMillis()
        val handled = CallNotifier.privateActions.wasEventHandled(context, eventId)
        val valid = pending["callId"] == callId &&
            pending["action"] == action &&
            action in setOf("answer", "decline") &&
            eventId.isNotBlank() &&
            !handled &&
            createdAt > 0 &&
            now - createdAt in 0..MAXIMUM_PENDING_AGE_MS
        if (!valid) return
        // The reservation lasts 31 minutes from the pending action's creation time.
        val expiresAt = createdAt + 1_860_000L
        // Expired reservations are purged first so they do not count against the cap. A call
        // already present is overwritten even when the map is full, but with four live entries a
        // fifth call id is not reserved.
        pendingCalls.entries.removeIf { it.value.second <= now }
        if (pendingCalls.containsKey(callId) || pendingCalls.size < MAX_PENDING) {
            pendingCalls[callId] = action to expiresAt
        }
    }

    /**
     * Copies a fixed set of grant fields into a new object. message[key] throws if any field is
     * absent, so such a grant fails both the hash in claimGrant and the field match in signProof.
     */
    private fun selectGrantFields(message: JSONObject): JSONObject {
        val selected = JSONObject()
        listOf(
            "version",
            "algorithm",
            "grant_id",
            "call_id",
            "recipient_id",
            "registration_id",
            "registration_epoch",
            "device_id",
        ).forEach { key -> selected.put(key, message[key]) }
        return selected
    }

    /**
     * Requires the store to be enabled, then calls admitCall so a valid pending action can create
     * the reservation. It then requires an unexpired reservation for exactly this action, and
     * proof must be 22 to 64 URL-safe base64 characters. The result carries the decrypted secret,
     * re-encoded as URL-safe base64, together with the nonce and signature returned by the
     * verifier.
     */
    @Synchronized
    fun claimGrant(
        context: Context,
        callId: String,
        action: String,
        proof: String,
    ): Map<String, Any> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        require(!prefs.getBoolean(DISABLED, false))
        admitCall(context, callId, action)
        val pending = pendingCalls[callId]
            ?: throw IllegalStateException("native_answer_required")
        require(pending.first == action)
        require(System.currentTimeMillis() < pending.second)
        val base64Url = Pattern.compile("^[A-Za-z0-9_-]{22,64}$")
        require(base64Url.matcher(proof).matches())
        val message = readGrant(context, callId)
        val now = System.currentTimeMillis()
        val claimKey = CLAIM_PREFIX + callId
        // Any claim stored earlier is flattened into a map of its top-level keys for the verifier.
        val claim = prefs.getString(claimKey, null)?.let {
            JSONObject(it).let { raw -> raw.keys().asSequence().associateWith(raw::get) }
        }
        // The grant hash covers only the selected fields, so encrypted_grant and expires_at_ms are
        // not part of it.
        val grantHash = sha256(canonicalJson(selectGrantFields(message)))
        val encryptedGrant = Base64.decode(
            message.getString("encrypted_grant"),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        // The key for the grant's own device_id decrypts the secret. A non-UUID device id fails in
        // keyAlias, and a ciphertext that does not decrypt under that key throws from doFinal.
        val secret = decryptGrant(message.getString("device_id"), encryptedGrant)
        require(secret.size == SECRET_BYTES)
        // The verifier receives hashes of the grant and secret rather than the secret itself, plus
        // callbacks that persist or remove the claim with a synchronous commit, sign with the
        // device key and verify a stored claim's signature against its public key.
        val verifiedClaim = CallClaimVerifier.verifyCallClaim(
            claim,
            now,
            message.getLong("expires_at_ms"),
            grantHash,
            sha256(secret),
            action,
            proof,
            ClaimStore(prefs, claimKey),
            { prefs.edit().remove(claimKey).commit() },
            { nonce -> Base64.encodeToString(signPss(message.getString("device_id"), (nonce as String).toByteArray()), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) },
            { nonce, signature ->
                runCatching {
                    Signature.getInstance("SHA256withRSA/PSS").run {
                        setParameter(pssSpec)
                        initVerify(loadKeyStore().getCertificate(keyAlias(message.getString("device_id"))).publicKey)
                        update((nonce as String).toByteArray())
                        verify(Base64.decode(signature as String, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                    }
                }.getOrDefault(false)
            },
        )
        return mapOf(
            "grant_id" to message.getString("grant_id"),
            "grant" to Base64.encodeToString(
                secret,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            ),
            "request_nonce" to verifiedClaim.getValue("request_nonce"),
            "action" to action,
            "signature" to verifiedClaim.getValue("signature"),
        )
    }

    /**
     * Builds compact JSON with sorted keys so the same fields always give the same bytes. String
     * values are placed between quotes as they are, Int and Long become digits, and any other type
     * throws. Example: b=2, a="x" gives {"a":"x","b":2}.
     */
    private fun canonicalJson(message: JSONObject): ByteArray =
        message.keys()
            .asSequence()
            .sorted()
            .joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                ("\"$key\":" + when (val value = message[key]) {
                    is String -> "\"$value\""
                    is Int, is Long -> value.toString()
                    else -> throw IllegalArgumentException()
                })
            }
            .toByteArray()

    /**
     * Drops reservations, wipes every stored grant and claim, sets DISABLED, and deletes every
     * keystore alias with the key prefix. If the preference commit fails it throws before any key
     * is deleted.
     */
    @Synchronized
    fun clearAll(context: Context) {
        pendingCalls.clear()
        require(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putBoolean(DISABLED, true)
                .commit()
        )
        val keyStore = loadKeyStore()
        Collections.list(keyStore.aliases())
            .filter { alias -> alias.startsWith(KEY_PREFIX) }
            .forEach(keyStore::deleteEntry)
    }

    private fun decryptGrant(deviceId: String, encryptedGrant: ByteArray): ByteArray {
        // Uses the private key under this device's alias. The OAEP parameters must match the
        // oaepSpec used on the encrypting side.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                loadKeyStore().getKey(keyAlias(deviceId), null),
                oaepSpec,
            )
        }
        return cipher.doFinal(encryptedGrant)
    }

    /**
     * Removes one call's reservation, stored grant and claim, and throws if the commit fails.
     */
    @Synchronized
    fun forgetGrant(context: Context, callId: String) {
        pendingCalls.remove(callId)
        require(
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(callId)
                .remove(CLAIM_PREFIX + callId)
                .commit()
        )
    }

    /**
     * Rejects a non-UUID device id and lowercases it, so upper- and lower-case spellings map to
     * one keystore entry.
     */
    private fun keyAlias(deviceId: String): String {
        require(uuid.matches(deviceId))
        return KEY_PREFIX + deviceId.lowercase()
    }

    /**
     * Produces lower-case hex, 64 characters for SHA-256.
     */
    private fun sha256(input: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input)
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns a fresh keystore handle on each call; load(null) must run before AndroidKeyStore can
     * be queried.
     */
    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Rejects a non-UUID call id and throws call_grant_missing when nothing is stored. Otherwise
     * it returns the JSON as saved by storeGrant.
     */
    fun readGrant(context: Context, callId: String): JSONObject {
        require(uuid.matches(callId))
        val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(callId, null)
            ?: throw IllegalStateException("call_grant_missing")
        return JSONObject(stored)
    }

    /**
     * Requires API level 35 or later and an unlocked user. If clearAll left the store disabled,
     * any existing key for this alias is deleted so a fresh one is generated. The key is then
     * proven by an encrypt/decrypt round trip and a sign/verify round trip on 32 random bytes
     * before the public key is returned.
     */
    @Synchronized
    fun register(context: Context, deviceId: String): Map<String, String> {
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        require(context.getSystemService(UserManager::class.java)?.isUserUnlocked == true)
        val alias = keyAlias(deviceId)
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (
            prefs.getBoolean(DISABLED, false) &&
                loadKeyStore().containsAlias(alias)
        ) {
            loadKeyStore().deleteEntry(alias)
        }

        if (!loadKeyStore().containsAlias(alias)) {
            // A single RSA-2048 key serves both OAEP decryption and PSS signing, uses SHA-256 for
            // both the digest and MGF1, and needs no user authentication.
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN,
            )
                .setKeySize(RSA_BITS)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setMgf1Digests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                .setUserAuthenticationRequired(false)
                .build()
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                .apply { initialize(spec) }
                .generateKeyPair()
        }

        // The public key comes from the keystore certificate and is returned as URL-safe base64
        // DER and as its SHA-256 hex.
        val publicKey = loadKeyStore().getCertificate(alias).publicKey
        val challenge = ByteArray(SECRET_BYTES).also(SecureRandom()::nextBytes)
        val encrypted = Cipher.getInstance("RSA/ECB/OAEPPadding")
            .apply { init(Cipher.ENCRYPT_MODE, publicKey, oaepSpec) }
            .doFinal(challenge)
        require(decryptGrant(deviceId, encrypted).contentEquals(challenge))
        val signature = signPss(deviceId, challenge)
        require(
            Signature.getInstance("SHA256withRSA/PSS").run {
                setParameter(pssSpec)
                initVerify(publicKey)
                update(challenge)
                verify(signature)
            }
        )
        // DISABLED is cleared only after both round trips pass, so claims stay blocked if either
        // check throws.
        require(prefs.edit().putBoolean(DISABLED, false).commit())
        return mapOf(
            "algorithm" to ALGORITHM,
            "device_id" to deviceId,
            "public_key_der" to Base64.encodeToString(
                publicKey.encoded,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            ),
            "public_key_sha256" to sha256(publicKey.encoded),
        )
    }

    /**
     * Checks that the store is enabled, the challenge is at most 4096 characters, and device_id
     * and algorithm match. The register context needs nothing more. The action context needs an
     * unexpired answer reservation for call_id and every selected grant field matching the stored
     * grant. Any other context throws invalid_call_proof. The canonical JSON of the whole message
     * is signed, so the message may hold only strings, ints and longs.
     */
    @Synchronized
    fun signProof(context: Context, deviceId: String, challengeJson: String): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        require(!preferences.getBoolean(DISABLED, false))
        require(challengeJson.length <= MAX_PROOF_JSON)
        val message = JSONObject(challengeJson)
        require(message.optString("device_id") == deviceId)
        require(message.optString("algorithm") == ALGORITHM)
        when (message.optString("context")) {
            "blog-call-bootstrap-register-v1" -> Unit
            "blog-call-bootstrap-action-v1" -> {
                val callId = message.getString("call_id")
                val pending = pendingCalls[callId]
                    ?: throw IllegalStateException("native_answer_required")
                require(pending.first == "answer")
                require(System.currentTimeMillis() < pending.second)
                val grant = readGrant(context, callId)
                val selected = selectGrantFields(grant)
                // Each selected field must be present in the message with an equal parsed value; a
                // missing key throws from get.
                selected.keys().forEach { key -> require(message.get(key) == selected[key]) }
            }
            else -> throw IllegalStateException("invalid_call_proof")
        }
        val signedBytes = canonicalJson(message)
        return Base64.encodeToString(
            signPss(deviceId, signedBytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }

    /**
     * Signs with the private key under the device alias using pssSpec and returns the raw
     * signature bytes.
     */
    private fun signPss(deviceId: String, payload: ByteArray): ByteArray =
        Signature.getInstance("SHA256withRSA/PSS").run {
            setParameter(pssSpec)
            initSign(loadKeyStore().getKey(keyAlias(deviceId), null) as PrivateKey)
            update(payload)
            sign()
        }

    /**
     * Silently skips a grant that is blank, too long, under a non-UUID call id, for another call
     * or algorithm, expiring outside the next 90 s, or arriving while disabled. Parse and commit
     * errors are swallowed as well.
     */
    @Synchronized
    fun storeGrant(context: Context, callId: String, grantJson: String?) {
        if (grantJson.isNullOrBlank() || grantJson.length > MAX_GRANT_JSON || !uuid.matches(callId)) return
        try {
            val grant = JSONObject(grantJson)
            if (
                grant.optString("call_id") != callId ||
                    grant.optString("algorithm") != ALGORITHM
            ) {
                return
            }
            // optLong yields 0 for a missing expiry, which makes the lifetime negative and drops
            // the grant. Example: an expiry of now+60000 gives 60000 and is accepted, while
            // now+120000 is rejected.
            val lifetime = grant.optLong("expires_at_ms") - System.currentTimeMillis()
            if (lifetime !in 1..GRANT_MAX_LIFETIME_MS) return
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            if (preferences.getBoolean(DISABLED, false)) return
            val now = System.currentTimeMillis()
            pendingCalls.entries.removeIf { it.value.second <= now }

            // Walks every stored grant under a UUID key. A grant is kept while it is unexpired,
            // its claim's retry_until_ms is still ahead, or it is reserved. Any other grant is
            // removed together with its claim, and survivors are sorted by expiry, earliest first.
            val grants = preferences.all
                .filterKeys(uuid::matches)
                .entries
                .mapNotNull { (key, value) ->
                    val expiresAt = try {
                        JSONObject(value as? String ?: "").optLong("expires_at_ms")
                    } catch (ignored: Exception) {
                        0L
                    }
                    val retryUntil = try {
                        JSONObject(preferences.getString(CLAIM_PREFIX + key, "") ?: "")
                            .optLong("retry_until_ms")
                    } catch (ignored: Exception) {
                        0L
                    }
                    if (expiresAt > now || retryUntil > now || key in pendingCalls) {
                        key to expiresAt
                    } else {
                        preferences.edit().remove(key).remove(CLAIM_PREFIX + key).apply()
                        null
                    }
                }
                .sortedBy { it.second }
                .toMutableList()
            // When the call is new and four grants remain, the earliest-expiring unreserved grant
            // is evicted. If all four are reserved, the new grant is not stored, and replacing an
            // existing call's grant never evicts.
            while (!grants.any { it.first == callId } && grants.size >= MAX_PENDING) {
                val evictable = grants.firstOrNull { it.first !in pendingCalls }
                    ?: return
                preferences.edit().remove(evictable.first)
                    .remove(CLAIM_PREFIX + evictable.first)
                    .apply()
                grants.remove(evictable)
            }

            preferences.edit()
                .putString(callId, grantJson)
                // A replacement with a different grant_id drops the stored claim.
                .apply {
                    // The edit is not yet committed, so preferences still returns the previously
                    // stored grant here.
                    val oldGrantId = runCatching {
                        JSONObject(preferences.getString(callId, "") ?: "")
                    }.getOrNull()?.optString("grant_id")
                    if (oldGrantId != grant.optString("grant_id")) remove(CLAIM_PREFIX + callId)
                }
                .commit()
        } catch (ignored: Exception) {
            // A rejected grant is simply not stored.
        }
    }
}
