package com.f5.versafe

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val TAG_NAME = "ProcUtils"

/** check the command is exists or not
 * @param command The array contains cmd or cmd with arguments
 * @return return true if the command exec successfully
 */
internal fun checkCommandExist(command: Array<String>): Boolean {
    // Existence is inferred only from exec() not throwing. The started process is then destroyed,
    // which closes its streams.
    try {
        Runtime.getRuntime().exec(command).destroy()
        return true
    } catch (e: Exception) {
        return false
    }
}

/** execute command
 * @param cmd The array contains cmd or cmd with arguments
 * @return return Pair with
 *  first: the command result
 *  second: the error output of the command
 */
internal fun executeCommand(cmd: Array<String>): Pair<String, String> {
    try {
        val proc = Runtime.getRuntime().exec(cmd)
        // stdout is read to EOF before stderr is read at all.
        val result = readOutput(proc.inputStream)
        val error = readOutput(proc.errorStream)
        proc.waitFor()
        return Pair(result, error)
    } catch (e: Exception) {
        // Any failure, including a missing command, gives two empty strings, indistinguishable
        // from a command with no output.
        return Pair("", "")
    }
}

/** execute command executeCommandWithTimeOut
 * @param cmd The array contains cmd or cmd with arguments
 * @param timeoutMS The timeout in milliseconds
 * @return return Pair with
 *  first: the command result
 *  second: the error output of the command, or a timeout message
 */
internal fun executeCommandWithTimeOut(cmd: Array<String>, timeoutMS: Long): Pair<String, String> {
    val threadPool = Executors.newCachedThreadPool()
    val future = threadPool.submit(Callable {
        return@Callable executeCommand(cmd)
    })
    return try {
        future.get(timeoutMS, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
        Pair("","error : execute command exit with timeOut")
    } finally {
        // cancel(true) interrupts the worker if it is still running. After completion it has no
        // effect. The pool's thread ends once the worker returns.
        future.cancel(true)
        threadPool.shutdown()
    }
}

/**
 *  read process output
 *  @param stream input stream
 *  @return process output
 */
internal fun readOutput(stream: InputStream): String {
    val reader = BufferedReader(InputStreamReader(stream))
    val result = StringBuilder()
    var line: String? = ""
    // Each line gets a trailing "\n", so output "a\nb" is returned as "a\nb\n".
    while (reader.readLine().also { line = it } != null) {
        result.append(line + "\n")
    }
    reader.close()
    return result.toString()
}
