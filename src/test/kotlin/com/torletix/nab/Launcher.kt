package com.torletix.nab

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (see README): plays the Dart side from the file that -Dcalls names, a call a line,
 * `method {json arguments}` or `wait MS`, and prints each reply and each push. Its name keeps it
 * out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val host = Host()
        fun printPushes() {
            host.pushes.forEach { println("  push ${it.method}: ${it.arguments}") }
            host.pushes.clear()
        }
        // Shows what was pushed while the activity started.
        printPushes()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val (method, json) = (line.trim().split(" ", limit = 2) + "{}").take(2)
            if (method == "wait") {
                host.idle(json.toLong())
                println("wait $json")
            } else {
                // Numbers stay Integer or Double, as JSONObject gives them.
                val arguments = JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
                println("$method $json -> ${host.call(method, arguments)}")
            }
            printPushes()
        }
    }
}
