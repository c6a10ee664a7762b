// Stand-in for the commerce server, which is no part of this project: it acknowledges every
// payload handed to it, so the example can run syncOne without a server.
package ai.evsaro.zhzn.store.stubs

import java.util.UUID

import org.json.JSONObject

/** Sender stand-in that accepts each intent and answers with a new KX-R reference. */
object CommerceServerStub {
    fun send(payload: JSONObject): JSONObject = JSONObject()
        .put("accepted", true)
        .put("requestId", payload.getString("requestId"))
        .put("status", "awaiting_review_payment")
        .put("reference", "KX-R-${UUID.randomUUID()}")
}
