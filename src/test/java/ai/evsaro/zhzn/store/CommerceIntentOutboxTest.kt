/*
 * Tests drive the outbox only through its public calls, against a queue file in a JUnit temporary
 * folder, with time read from a mutable clock field so back-off can be stepped without waiting.
 * Most tests build a fresh outbox for each call, so the only state carried between calls is the
 * file, which shows what enqueue persists. Senders are plain lambdas that either return an
 * acknowledgement or throw CommerceIntentRejected. Refusals are checked by the exception message,
 * which carries a short code.
 */
package ai.evsaro.zhzn.store

import java.io.File
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs each job of the outbox over a queue file in a temporary folder, with the clock handed in. */
class CommerceIntentOutboxTest {
    @TempDir
    lateinit var folder: File

    /**
     * Each outbox reads this field through its now lambda, so a test moves time simply by adding
     * milliseconds to it.
     */
    private var clock = 1_000_000L
    private val id = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b"
    private val reference = "KX-R-0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"

    private fun queue() = File(folder, "queue.json")

    /**
     * A new instance per call, so any answer it gives must come from what is in the queue file.
     */
    private fun outbox() = CommerceIntentOutbox(queue(), now = { clock })

    private fun intent(requestId: String = id) = JSONObject()
        .put("schemaVersion", 1)
        .put("requestId", requestId)
        .put("kind", "sticker")
        .put("quantity", 2)
        .put("selection", JSONObject().put("productId", "sticker-pack").put("size", "A6"))
        .put("contactConsent", false)
        .put("createdAt", "2026-12-16T10:00:00.000Z")

    /**
     * Builds a well-formed acknowledgement that echoes the payload's requestId, in the same shape
     * the server stub returns.
     */
    private fun ack(payload: JSONObject) = JSONObject()
        .put("accepted", true)
        .put("requestId", payload.getString("requestId"))
        .put("status", "awaiting_review_payment")
        .put("reference", reference)

    /**
     * Reads the raw file rather than asking the outbox; only meaningful in tests that hold a
     * single row.
     */
    private fun row() = JSONArray(queue().readText()).getJSONObject(0)

    /**
     * Accepts any exception type and returns its message, so codes are compared as plain strings.
     */
    private fun code(action: () -> Unit) = assertThrows(Exception::class.java, action).message

    @Test
    fun `enqueue stores the row and answers repeats with the same receipt`() {
        val receipt = outbox().enqueue("kiosk-1", intent())
        assertEquals("OFFLINE-$id", receipt.getString("reference"))
        assertEquals("queued_offline", receipt.getString("status"))
        assertEquals("kiosk-1", row().getString("machine"))
        assertEquals(2, row().getJSONObject("payload").getInt("quantity"))
        // A second instance re-reading the file gives the identical receipt; the length check
        // below confirms the repeat added no row.
        assertEquals(receipt.toString(), outbox().enqueue("kiosk-1", intent()).toString())
        // Reusing an id with a different quantity, or from another machine, is refused rather than
        // merged.
        assertEquals("request_conflict", code { outbox().enqueue("kiosk-1", intent().put("quantity", 3)) })
        assertEquals("request_conflict", code { outbox().enqueue("kiosk-2", intent()) })
        assertEquals("device_not_ready", code { outbox().enqueue(" ", intent()) })
        assertEquals(1, JSONArray(queue().readText()).length())
    }

    @Test
    fun `enqueue refuses a full queue`() {
        val outbox = outbox()
        // Fresh random ids keep every row distinct, so the queue is exactly full before the extra
        // enqueue.
        repeat(CommerceIntentOutbox.MAX_PENDING) {
            outbox.enqueue("kiosk-1", intent(UUID.randomUUID().toString()))
        }
        assertEquals("queue_full", code { outbox.enqueue("kiosk-1", intent()) })
    }

    @Test
    fun `canonical normalises the request`() {
        // An uppercase id, a floating-point quantity and a null email check that canonical
        // rewrites each into its stored form.
        val raw = intent(id.uppercase()).put("quantity", 3.0).put("contactEmail", JSONObject.NULL)
        raw.getJSONObject("selection").put("colour", "  red ")
        val payload = CommerceIntentOutbox.canonical(raw)
        assertEquals(id, payload.getString("requestId"))
        assertEquals("3", payload.get("quantity").toString())
        assertEquals("red", payload.getJSONObject("selection").getString("colour"))
        assertEquals("", payload.getString("contactEmail"))
        assertFalse(payload.getBoolean("contactConsent"))
        assertTrue(CommerceIntentOutbox.validId(id.uppercase()))
        // Differs from id only in the first digit of the third group, and validId refuses it.
        assertFalse(CommerceIntentOutbox.validId("6f1c2a3b-4d5e-1f60-8a7b-9c0d1e2f3a4b"))
    }

    @Test
    fun `canonical rejects bad requests with their codes`() {
        fun rejected(expected: String, change: JSONObject.() -> Unit) =
            assertEquals(expected, code { CommerceIntentOutbox.canonical(intent().apply(change)) })
        rejected("invalid_schema") { put("schemaVersion", "1") }
        rejected("invalid_request_id") { put("requestId", "not-a-uuid") }
        rejected("invalid_kind") { put("kind", "poster") }
        rejected("invalid_quantity") { put("quantity", 2.5) }
        rejected("links_not_supported") { getJSONObject("selection").put("description", "see https://x.y") }
        rejected("describe_product") { getJSONObject("selection").remove("productId") }
        rejected("contact_consent_required") { put("contactEmail", "fan@example.com") }
        rejected("invalid_email") { put("contactEmail", "fan@example").put("contactConsent", true) }
        rejected("invalid_timestamp") { put("createdAt", "2026-13-01T10:00:00.000Z") }
        // A 9,000-character description makes the request exceed its size limit.
        rejected("request_too_large") { getJSONObject("selection").put("description", "x".repeat(9_000)) }
        rejected("invalid_field") { getJSONObject("selection").put("size", "A\n6") }
    }

    @Test
    fun `status answers only the machine that queued the request`() {
        outbox().enqueue("kiosk-1", intent())
        // The uppercase lookup still finds the row, so ids are compared after normalisation.
        assertEquals("OFFLINE-$id", outbox().status("kiosk-1", id.uppercase())!!.getString("reference"))
        assertNull(outbox().status("kiosk-2", id))
        assertEquals("invalid_request_id", code { outbox().status("kiosk-1", "42") })
    }

    @Test
    fun `counts tells queued rows from those that need attention`() {
        val outbox = outbox()
        outbox.enqueue("kiosk-1", intent())
        outbox.enqueue("kiosk-1", intent(UUID.randomUUID().toString()))
        // syncOne handles one row per call, so only one of the two rows meets the final 422
        // rejection.
        outbox.syncOne("kiosk-1") { throw CommerceIntentRejected(422, false) }
        val counts = outbox.counts()
        assertEquals(1, counts.getInt("queued"))
        assertEquals(1, counts.getInt("needsAttention"))
    }

    @Test
    fun `syncOne stores a valid acknowledgement`() {
        val outbox = outbox()
        outbox.enqueue("kiosk-1", intent())
        assertTrue(outbox.syncOne("kiosk-1", ::ack))
        val receipt = outbox.status("kiosk-1", id)!!
        assertEquals("awaiting_review_payment", receipt.getString("status"))
        assertEquals(reference, receipt.getString("reference"))
        // Once acknowledged, the stored row no longer keeps the payload; the next syncOne finds
        // nothing to send and returns false.
        assertFalse(row().has("payload"))
        assertFalse(outbox.syncOne("kiosk-1", ::ack))
    }

    @Test
    fun `syncOne backs off after a malformed acknowledgement`() {
        val outbox = outbox()
        outbox.enqueue("kiosk-1", intent())
        // A reference that is too short counts as a failed attempt: attempts becomes 1 and the
        // next try waits 60,000 ms.
        assertFalse(outbox.syncOne("kiosk-1") { ack(it).put("reference", "KX-R-1") })
        assertEquals(1, row().getInt("attempts"))
        assertEquals(clock + 60_000, row().getLong("nextAttemptAt"))
        // At 59,999 ms the row is not yet due; one more millisecond reaches nextAttemptAt exactly
        // and the send goes ahead.
        clock += 59_999
        assertFalse(outbox.syncOne("kiosk-1", ::ack))
        clock += 1
        assertTrue(outbox.syncOne("kiosk-1", ::ack))
    }

    @Test
    fun `syncOne sets needs_attention only for final rejections`() {
        val outbox = outbox()
        outbox.enqueue("kiosk-1", intent())
        // A 500 is treated as retryable, so the row stays queued_offline.
        outbox.syncOne("kiosk-1") { throw CommerceIntentRejected(500, false) }
        assertEquals("queued_offline", row().getString("status"))
        // Step past the 60,000 ms back-off so the same row is due again.
        clock += 60_000
        outbox.syncOne("kiosk-1") { throw CommerceIntentRejected(409, false) }
        assertEquals("needs_attention", row().getString("status"))
        val other = UUID.randomUUID().toString()
        outbox.enqueue("kiosk-1", intent(other))
        // The first row is already needs_attention, so this sync takes the new one; with
        // programDisabled set, even a 503 is final.
        outbox.syncOne("kiosk-1") { throw CommerceIntentRejected(503, true) }
        assertEquals("needs_attention", outbox.status("kiosk-1", other)!!.getString("status"))
    }

    @Test
    fun `a truncated queue file is unavailable`() {
        outbox().enqueue("kiosk-1", intent())
        // Dropping the last character leaves JSON that no longer parses, and counts reports the
        // file as unavailable instead of treating the queue as empty.
        queue().writeText(queue().readText().dropLast(1))
        assertEquals("queue_unavailable", code { outbox().counts() })
    }
}
