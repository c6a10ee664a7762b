/*
 * Keeps commerce requests as one JSON array file that is read whole and rewritten whole through a
 * temporary file and rename on every change, under a lock object shared by every instance opened
 * on the same normalised path. enqueue validates input through canonical and hashes the result
 * with fingerprint, so replaying a requestId from the same machine returns the stored receipt,
 * while a different machine or payload is a conflict. syncOne claims one due row, calls the sender
 * outside the lock, then under the lock either records the acknowledgement or schedules a retry.
 * Acknowledged rows lose their payload, and only the newest MAX_RECEIPTS of them are kept.
 */
package ai.evsaro.zhzn.store

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, file-backed outbox for commerce intents; validates and canonicalises
 * requests, stores them, and hands them to a sender one at a time per machine.
 */
class CommerceIntentOutbox(
    private val file: File,
    private val syncDirectory: (File) -> Unit = { },
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Keyed by the normalised absolute path in a companion map, so separate instances on one file
    // in this process serialise their reads and writes on the same object.
    private val lock = fileLocks.getOrPut(
        file.absoluteFile.normalize().path,
    ) { Any() }

    // Guarded by lock and per instance: while true, further syncOne calls on this instance return
    // false at once.
    private var sending = false

    // A missing file means an empty queue. An oversized, truncated, unparsable or over-long file
    // throws instead, so no caller that writes can overwrite a damaged file, because every writer
    // reads first.
    private fun read(): MutableList<JSONObject> {
        if (!file.exists()) return mutableListOf()
        if (file.length() > 2_000_000) throw IOException("queue_unavailable")
        val raw = file.readText()
        if (!raw.trimEnd().endsWith("]")) throw IOException("queue_unavailable")
        val array = try {
            JSONArray(raw)
        } catch (_: Exception) {
            throw IOException("queue_unavailable")
        }
        // 200 rows is the most the writers produce: up to MAX_PENDING unacknowledged rows plus
        // MAX_RECEIPTS retained acknowledgements.
        if (array.length() > MAX_PENDING + MAX_RECEIPTS) {
            throw IOException("queue_unavailable")
        }
        return (0 until array.length()).map { index -> array.getJSONObject(index) }.toMutableList()
    }

    // The array is written to a sibling .tmp file, flushed and fsynced before the rename, so the
    // rename never exposes a half-written file.
    private fun write(rows: List<JSONObject>) {
        val parent = file.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("queue_unavailable")
        }
        val temporary = File(file.path + ".tmp")
        FileOutputStream(temporary).use { output ->
            output.write(JSONArray(rows).toString().toByteArray(Charsets.UTF_8))
            output.flush()
            output.fd.sync()
        }
        if (!temporary.renameTo(file)) throw IOException("queue_unavailable")
        // The directory hook makes the rename durable; its failures are ignored because the new
        // file is already in place.
        try { parent?.let(syncDirectory) } catch (_: Exception) {}
    }

    // Rows that have not been acknowledged report OFFLINE-<requestId> until syncOne stores the
    // sender's reference.
    private fun receipt(row: JSONObject): JSONObject = JSONObject()
        .put("saved", true)
        .put("requestId", row.getString("requestId"))
        .put("status", row.getString("status"))
        .put("reference", row.optString("reference", "OFFLINE-${row.getString("requestId")}"))

    // The blank machine check and canonical both run before the file is read, so invalid input
    // never touches storage.
    fun enqueue(machine: String, raw: JSONObject): JSONObject = synchronized(lock) {
        if (machine.isBlank()) throw IllegalArgumentException("device_not_ready")
        val payload = canonical(raw)
        val id = payload.getString("requestId")
        val signature = fingerprint(payload)
        val rows = read()
        val existing = rows.firstOrNull { it.getString("requestId") == id }
        if (existing != null) {
            if (existing.getString("machine") != machine ||
                existing.getString("fingerprint") != signature
            ) throw IllegalArgumentException("request_conflict")
            return receipt(existing)
        }
        // Counts queued_offline and needs_attention rows alike, so stuck rows keep their slots: 99
        // queued plus 1 needing attention already rejects the next request.
        if (rows.count { it.getString("status") != "awaiting_review_payment" } >= MAX_PENDING) {
            throw IOException("queue_full")
        }
        // nextAttemptAt of 0 makes the new row due for syncOne straight away.
        rows.add(JSONObject()
            .put("requestId", id)
            .put("machine", machine)
            .put("fingerprint", signature)
            .put("payload", payload)
            .put("status", "queued_offline")
            .put("attempts", 0)
            .put("nextAttemptAt", 0))
        write(rows)
        receipt(rows.last())
    }

    // Stored ids are lowercase, so the lookup lowercases too. A row owned by another machine
    // returns null, just as an unknown id does.
    fun status(machine: String, id: String): JSONObject? = synchronized(lock) {
        if (!validId(id)) throw IllegalArgumentException("invalid_request_id")
        read().firstOrNull {
            it.getString("requestId") == id.lowercase(Locale.ROOT) &&
                it.getString("machine") == machine
        }?.let(::receipt)
    }

    fun counts(): JSONObject = synchronized(lock) {
        val rows = read()
        JSONObject()
            .put("queued", rows.count { it.optString("status") == "queued_offline" })
            .put("needsAttention", rows.count { it.optString("status") == "needs_attention" })
    }

    // The chosen row is copied through toString while the lock is held, so the sender works on a
    // snapshot and enqueue or status are not blocked while send runs.
    fun syncOne(machine: String, send: (JSONObject) -> JSONObject): Boolean {
        val selected = synchronized(lock) {
            if (sending) return@synchronized null
            val row = read().firstOrNull {
                it.optString("status") == "queued_offline" &&
                    it.optString("machine") == machine &&
                    it.optLong("nextAttemptAt") <= now()
            } ?: return@synchronized null
            sending = true
            JSONObject(row.toString())
        } ?: return false
        return try {
            val payload = JSONObject(selected.getJSONObject("payload").toString())
            val acknowledgement = send(payload)
            // accepted must be the Boolean true, not a truthy string. The requestId is compared
            // without regard to case. Any mismatch throws invalid_ack, which takes the retry path
            // below.
            if (acknowledgement.opt("accepted") != true ||
                acknowledgement.optString("requestId").lowercase(Locale.ROOT) !=
                selected.getString("requestId") ||
                acknowledgement.optString("status") != "awaiting_review_payment" ||
                !RECEIPT_REFERENCE.matches(acknowledgement.optString("reference"))
            ) throw IllegalArgumentException("invalid_ack")
            synchronized(lock) {
                val rows = read()
                // If the row vanished meanwhile, first throws; the catch then finds nothing,
                // writes nothing and returns false.
                val current = rows.first { it.getString("requestId") == selected.getString("requestId") }
                current
                    .put("status", "awaiting_review_payment")
                    .put("reference", acknowledgement.getString("reference"))
                    .put("acknowledgedAt", now())
                current.remove("payload")
                // Unacknowledged rows keep their original order, which makes syncOne pick the
                // oldest due row first. Acknowledged rows are appended after them, newest first,
                // trimmed to MAX_RECEIPTS.
                val retained = rows
                    .filter { it.optString("status") == "awaiting_review_payment" }
                    .sortedByDescending { it.optLong("acknowledgedAt") }
                    .take(MAX_RECEIPTS)
                write(rows.filter { it.optString("status") != "awaiting_review_payment" } + retained)
            }
            true
        } catch (error: Exception) {
            synchronized(lock) {
                val rows = read()
                val current = rows.firstOrNull {
                    it.getString("requestId") == selected.getString("requestId")
                }
                // Only a row still queued_offline is touched, so a status changed elsewhere during
                // the send is left as it is.
                if (current != null && current.optString("status") == "queued_offline") {
                    // Delay is 2^min(attempts,5) × 30 s, capped at 15 min: attempt 1 waits 60 s, 2
                    // waits 120 s, 4 waits 480 s, and from 5 on the 960 s result is cut to 900 s.
                    val attempts = (current.optInt("attempts") + 1).coerceAtMost(1_000)
                    current.put("attempts", attempts)
                        .put("nextAttemptAt", now() + (
                            (1L shl attempts.coerceAtMost(5)) * 30_000L
                            ).coerceAtMost(15 * 60_000L))
                    // Rejections with these codes, or with programDisabled set, leave the
                    // queued_offline filter and are never retried automatically. Every other
                    // failure stays queued with the backoff.
                    if (error is CommerceIntentRejected &&
                        (error.httpCode in listOf(400, 409, 422) || error.programDisabled)
                    ) current.put("status", "needs_attention")
                    write(rows)
                }
            }
            false
        } finally {
            // Runs on success, failure and exceptions thrown by the lock blocks alike, so the
            // instance cannot stay stuck in the sending state.
            synchronized(lock) { sending = false }
        }
    }

    companion object {
        private val fileLocks = ConcurrentHashMap<String, Any>()
        /**
         * Acknowledgement references must be KX-R- followed by a hyphenated hex group shape of
         * 8-4-4-4-12.
         */
        private val RECEIPT_REFERENCE = Regex(
            "^KX-R-[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
        )
        const val MAX_PENDING = 100
        const val MAX_RECEIPTS = 100

        /**
         * Accepts either case; callers lowercase before comparing with stored ids.
         */
        fun validId(id: String): Boolean =
            id.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"))  // UUIDv4: version nibble 4 + RFC variant

        /**
         * Builds a fresh object holding only the known fields, so extra input keys are dropped.
         * Missing required keys fail with org.json's JSONException rather than one of these codes.
         */
        fun canonical(raw: JSONObject): JSONObject {
            if (raw.toString().toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) {
                throw IllegalArgumentException("request_too_large")
            }
            // Must be a JSON number equal to 1: 1.0 passes, the string "1" fails.
            if (raw.get("schemaVersion") !is Number || raw.getDouble("schemaVersion") != 1.0) {
                throw IllegalArgumentException("invalid_schema")
            }
            val id = raw.getString("requestId").lowercase(Locale.ROOT)
            if (!validId(id)) throw IllegalArgumentException("invalid_request_id")
            val kind = raw.getString("kind")
            if (kind !in listOf("merch", "sticker", "figurine")) {
                throw IllegalArgumentException("invalid_kind")
            }
            if (raw.get("quantity") !is Number) {
                throw IllegalArgumentException("invalid_quantity")
            }
            val quantity = raw.getDouble("quantity")
            // 3.0 is stored as 3. Values such as 2.5, 0, NaN or 10001 are rejected.
            if (!quantity.isFinite() || quantity % 1.0 != 0.0 || quantity !in 1.0..10_000.0) {
                throw IllegalArgumentException("invalid_quantity")
            }
            val sourceSelection = raw.getJSONObject("selection")
            val selection = JSONObject()
            for ((key, limit) in listOf(
                "productId" to 120,
                "variantId" to 120,
                "size" to 80,
                "colour" to 80,
                "description" to 1_000,
            )) {
                val text = text(sourceSelection, key, limit)
                if (Regex("(?i)(https?://|data:|file:|javascript:)").containsMatchIn(text)) {
                    throw IllegalArgumentException("links_not_supported")
                }
                selection.put(key, text)
            }
            // The request must name a product id or give a description.
            if (selection.getString("productId").isBlank() &&
                selection.getString("description").isBlank()
            ) throw IllegalArgumentException("describe_product")
            // Required as a Boolean even when no email is given.
            if (raw.get("contactConsent") !is Boolean) {
                throw IllegalArgumentException("contact_consent_required")
            }
            val email = text(raw, "contactEmail", 254)
            // Stored consent is true only with an email. An email with false consent is rejected,
            // and no email stores false whatever the input said.
            val consent = email.isNotEmpty() && raw.getBoolean("contactConsent")
            if (email.isNotEmpty() && !consent) {
                throw IllegalArgumentException("contact_consent_required")
            }
            if (email.isNotEmpty() && !email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
                throw IllegalArgumentException("invalid_email")
            }
            val timestamp = raw.getString("createdAt")
            // The regex fixes the layout and a 20xx year; the non-lenient UTC parse then rejects
            // impossible dates such as 2023-02-30.
            if (!timestamp.matches(Regex("^20\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z$")) ||
                runCatching {
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                        isLenient = false
                    }.parse(timestamp)
                }.getOrNull() == null
            ) throw IllegalArgumentException("invalid_timestamp")
            return JSONObject()
                .put("schemaVersion", 1)
                .put("requestId", id)
                .put("kind", kind)
                .put("quantity", quantity.toInt())
                .put("selection", selection)
                .put("contactEmail", email)
                .put("contactConsent", consent)
                .put("createdAt", timestamp)
        }

        /**
         * Absent or null yields "". Non-strings are rejected. The length limit applies after
         * trimming, and control characters are refused except CR and LF in description.
         */
        private fun text(json: JSONObject, key: String, max: Int): String {
            if (!json.has(key) || json.isNull(key)) return ""
            if (json.get(key) !is String) throw IllegalArgumentException("invalid_field")
            val value = json.getString(key).trim()
            if (value.length > max || value.any {
                    it.code == 127 || (it.code < 32 &&
                        !(key == "description" && (it == '\n' || it == '\r')))
                }
            ) throw IllegalArgumentException("invalid_field")
            return value
        }

        /**
         * Hashes canonical output in a fixed field order as a JSON array, giving lowercase hex.
         * Input that differs only in key order or extra keys gives the same fingerprint.
         */
        private fun fingerprint(payload: JSONObject): String {
            val selection = payload.getJSONObject("selection")
            val values = listOf(
                "schemaVersion", "requestId", "kind", "quantity", "contactEmail",
                "contactConsent", "createdAt",
            ).map { payload.get(it).toString() } + listOf(
                "productId", "variantId", "size", "colour", "description",
            ).map(selection::getString)
            return MessageDigest.getInstance("SHA-256")
                .digest(JSONArray(values).toString().toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }

        /**
         * Measured on the UTF-8 bytes of raw.toString(), not on the body as received.
         */
        const val MAX_BODY_BYTES = 8 * 1024  // 8 KiB request body limit
    }
}
