package com.f5.versafe

import antb_okhttp3.Interceptor
import antb_okhttp3.MediaType
import antb_okhttp3.OkHttpClient
import antb_okhttp3.Request
import antb_okhttp3.RequestBody
import antb_okhttp3.Response
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

private const val TAG_NAME: String = "NetUtils"
/**
 * Sends a request to a given host with OkHttp.
 *
 * @param urlString the URL string from where the data should be fetched.
 * @param requestBody the content that will be added to the request body.
 * @param doPost boolean to enable POST.
 * @param interceptor any interceptors at request.
 * @return the response body as a string, or an empty string on an I/O error.
 */
@Throws(Exception::class)
internal fun okHttp3SecureTransmission(
        urlString: String,
        requestBody: String,
        doPost: Boolean,
        interceptor: Interceptor?): String {
    if (urlString.isEmpty()) {
        throw Exception("$TAG_NAME.getNetworkData: urlString is empty")
    }
    if (!urlString.startsWith(HTTP) && !urlString.startsWith(HTTPS)) {
        throw Exception("$TAG_NAME.getNetworkData: urlString does not start with HTTP prefix")
    }

    val builder = OkHttpClient.Builder()
    if ("appdomeRelease" == "internal") {
        with(InternalTrustManager) {
            builder.okHttp3TrustEveryone()
        }
    }
    interceptor?.let {
        builder.addInterceptor(it)
    }
    val okhttpClient = builder.build()

    val requestBuilder = Request.Builder().url(urlString)

    // Without doPost the builder sends a GET and requestBody is ignored.
    if (doPost) {
        requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), requestBody))
    }
    val request = requestBuilder.build()

    // Only IOException is mapped to an empty string. A null body makes the !! throw
    // NullPointerException, which reaches the caller. A non-2xx response still returns its body
    // text.
    try {
        val response: Response = okhttpClient.newCall(request).execute()
        return response.body()!!.string()
    } catch (exception: IOException) {
        return ""
    }
}

/**
 * Sends a request to the given URL.
 *
 * @param urlString the URL string from where the data should be fetched.
 * @param textToUpload the content that will be added to the request body.
 * @param doPost boolean to enable POST.
 * @param runInSameThread boolean to run the request on the calling thread.
 * @param headers extra headers to add to the request.
 * @return the response as a string.
 */
@JvmOverloads
@Throws(Exception::class)
internal fun makeRequest(urlString: String,
                textToUpload: String = "",
                doPost: Boolean = false,
                runInSameThread: Boolean = false,
                headers: Map<String, String> = emptyMap()): String {
    if (urlString.isEmpty()) {
        throw Exception("$TAG_NAME.getNetworkData: urlString is empty" )
    }
    if (!urlString.startsWith(HTTP) && !urlString.startsWith(HTTPS)) {
        throw Exception("$TAG_NAME.getNetworkData: urlString does not start with HTTP prefix")
    }

    var result = ""
    if (runInSameThread) {
        result = internalGet(urlString, textToUpload, headers, doPost)
    } else {
        // create a callable that runs in a new thread
        val netCallable = NetCallable(urlString, textToUpload, headers, doPost)

        // Execute the tasks and send the response over
        val futureTask = FutureTask<String>(netCallable)
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        // If internalGet throws, get() wraps it in ExecutionException, which is not caught here
        // and reaches the caller.
        try {
            executor.execute(futureTask)
            executor.shutdown()
            // wait for the thread to finish and get the result to be returned
            result = futureTask.get()
            // block while receive the result
            try {
                // get() has already returned, so the task is done. The 3-second wait only bounds
                // the pool thread's exit.
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                // interrupted while waiting when shutting down the executor
                executor.shutdownNow()
                Thread.currentThread().interrupt()
            }
        } catch (e: InterruptedException) {
            // Interrupted while waiting for the task to finish on get()
            // cancel the work and clean up resources
            executor.shutdownNow()
            // The exception is swallowed, so the interrupt flag is restored for the caller, and
            // result stays "".
            Thread.currentThread().interrupt()
        }
    }

    return result
}

/**
 * Performs the request on the calling thread.
 *
 * @param urlString the url of the server in a form of "protocol//url:port"
 * @param textToUpload the text to upload to the server(e.g. JSON data).
 * @param headers extra headers to add to the request.
 * @param doPost boolean to enable POST.
 * @return the response contents
 */
private fun internalGet(urlString: String, textToUpload: String, headers: Map<String, String>, doPost: Boolean): String {
    val output = StringBuilder()
    var line: String?
    val u = URL(urlString)
    val con = u.openConnection() as HttpURLConnection

    try {
        // This instance method sets the default for connections opened afterwards too, not only
        // for con.
        con.setDefaultUseCaches(false)

        if (doPost) {
            // doOutput must be set before connect(). It also makes HttpURLConnection send a POST.
            con.doOutput = doPost
        }

        if (!headers.isEmpty()) {
            for (headerKey in headers.keys) {
                con.setRequestProperty(headerKey, headers[headerKey])
            }
        }

        // Only the connect phase is bounded. Reads use the connection's default timeout.
        con.setConnectTimeout(3000)
        con.connect()
        if (doPost) {
            val wr = OutputStreamWriter(con.outputStream)
            wr.write(textToUpload)
            wr.flush()
            wr.close()
        }

        // For redirections.
        if(con.responseCode == 307) {
            // A 307 is followed by recursing with the same method, body and headers, and this
            // connection is closed first.
            val headerRedirectURLString = con.getHeaderField("Location")
            con.disconnect()
            return internalGet(headerRedirectURLString, textToUpload, headers, doPost)
        }

        // A newline is appended to every line, so the result always ends with '\n' and CRLF
        // endings become LF.
        val reader = BufferedReader(InputStreamReader(con.inputStream))
        line = reader.readLine()
        while (line != null) {
            output.append(line)
            output.append('\n')
            line = reader.readLine()
        }
        reader.close()
        con.disconnect()
        return output.toString()
    } catch (e: Exception) {
        val c:Int = con.responseCode  // Don't remove this
        val reader = BufferedReader(InputStreamReader(con.errorStream))
        val rOutput = StringBuilder()
        line = reader.readLine()
        while (line != null) {
            rOutput.append(line)
            rOutput.append('\n')
            line = reader.readLine()
        }
        reader.close()
        // The thrown message combines the original message, the status code and the error body.
        val message = "Network error ${e.message} response: $c error:$rOutput"
        con.disconnect()
        throw Exception(message)
    }
}

/**
 * Runs [internalGet] for makeRequest on its executor.
 */
private class NetCallable(private val urlString: String,
                          private val textToUpload: String,
                          private val headers: Map<String, String>,
                          private val doPost: Boolean) : Callable<String> {
    override fun call(): String = internalGet(urlString, textToUpload, headers, doPost)
}
