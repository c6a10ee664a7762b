package ai.evsaro.zhzn.store.example

import java.io.File

import ai.evsaro.zhzn.store.CommerceIntentOutbox
import ai.evsaro.zhzn.store.stubs.CommerceServerStub
import org.json.JSONArray

/**
 * Queues the intents of a JSON file for one machine, syncs them one at a time and prints what the
 * outbox then holds. Arguments: the queue file, the machine and the intents file.
 */
fun main(args: Array<String>) {
    val (queue, machine, intents) = args
    val outbox = CommerceIntentOutbox(File(queue))
    val array = JSONArray(File(intents).readText())
    val queued = mutableListOf<String>()
    for (index in 0 until array.length()) {
        val intent = array.getJSONObject(index)
        try {
            val receipt = outbox.enqueue(machine, intent)
            queued += receipt.getString("requestId")
            println("queued $receipt")
        } catch (error: Exception) {
            println("refused ${intent.opt("requestId")}: ${error.message}")
        }
    }
    while (outbox.syncOne(machine, CommerceServerStub::send)) continue
    for (id in queued) println("status ${outbox.status(machine, id)}")
    println("counts ${outbox.counts()}")
}
