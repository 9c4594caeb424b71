/*
 * Sends one crash report as a JSON POST and returns the outcome as a Result. buildBody makes the
 * UTF-8 body. If the body is over the byte cap, the middle of the text is cut out repeatedly until
 * it fits. Every exception is caught by runCatching, including the errors raised for non-2xx
 * replies, so callers always get a failure value rather than a throw.
 */
package org.raldavel.film

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 崩溃报告外发：把报告以 JSON POST 到报告端点，端点不是 http(s) 地址时本链路关闭。
 */
object ReportSender {
    private const val MAX_BYTES = 60_000
    private const val REPORT_URL = BuildConfig.REPORT_URL
    private const val REPORT_TOKEN = BuildConfig.REPORT_TOKEN

    /**
     * Looks only at the endpoint prefix, not at whether the server can be reached.
     */
    val enabled get() = REPORT_URL.startsWith("http")

    /** 发一份报告；阻塞调用。成功时返回服务端给的编号。 */
    fun send(title: String, text: String, fatal: Boolean): Result<String> = runCatching {
        var tail = buildBody(title, text, fatal)
        var keep = text.length
        // 超过上限时按比例截掉正文中段，保留开头三分之一和结尾
        while (tail.size > MAX_BYTES && keep > 2000) {
            keep = (keep * MAX_BYTES.toDouble() / tail.size * 0.95).toInt()
            val head = keep / 3
            // The note reports how many characters were left out, counted against the full text.
            val gap = "\n\n……（中间 ${text.length - keep} 字过长未发送）……\n\n"
            tail = buildBody(title, text.take(head) + gap + text.takeLast(keep - head), fatal)
        }
        val conn = (URL(REPORT_URL).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 8_000
            conn.readTimeout = 10_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (REPORT_TOKEN.isNotEmpty())
                conn.setRequestProperty("X-RaldaVel-Token", REPORT_TOKEN)
            // Fixed-length mode sends the exact byte count as Content-Length and streams the body
            // without buffering it.
            conn.setFixedLengthStreamingMode(tail.size)
            conn.outputStream.use { it.write(tail) }
            val code = conn.responseCode
            // Error replies are read from errorStream; orEmpty turns a missing stream into an
            // empty string.
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A 2xx body must be JSON with an "id", otherwise JSONObject throws and the call
            // fails; the 429 and 413 messages are shown to users.
            when (code) {
                in 200..299 -> JSONObject(resp).getString("id")
                429 -> error("今天发送的报告太多了，请改用复制")
                413 -> error("报告太长")
                else -> error("服务器没有收下（$code）")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The model is built from Build.MANUFACTURER and Build.MODEL, and fatal is sent as a JSON
     * boolean.
     */
    private fun buildBody(title: String, text: String, fatal: Boolean): ByteArray =
        JSONObject().put("app", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("title", title).put("fatal", fatal).put("text", text)
            .toString().toByteArray(Charsets.UTF_8)
}
