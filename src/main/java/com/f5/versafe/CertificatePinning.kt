package com.f5.versafe

import android.content.Context
import runtime.ADUtils.ADCookieManager
import java.net.CookieManager
import java.net.CookieStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

const val CERT_PINNING = "CertificatePinning"

const val CERT_PINNING_HASH_ALIAS = "CERT_PINNING_HASH_ALIAS"

/**
 * Checks for a list of hashes against the hash of the certificate from the target server.
 * If the server provides the certificate which hash is within the given list, returns a boolean as true.
 * If not, returns false, and provides the hash.
 * When checkForUpdate is set, stored hash updates are applied before the check and a new update
 * is read from the cookies after a successful check.
 */
fun checkCertificate(context: Context, host: String, hashesString: String, checkForUpdate: Boolean = false): Pair<Boolean, String> {

    var checkPassed = false
    var hash = "Unknown"
    //Changing to a mutableList to allow changes
    val hashes = hashesString.split(PIPE_DELIMITER).toMutableList()
    // Only apply stored hash updates when requested
    if (checkForUpdate) {
        updateHashes(context, hashes)
    }

    try {
        val x509Callable = X509Callable(host)
        val executorService = Executors.newSingleThreadExecutor()
        val future = executorService.submit(x509Callable)
        val certificate = future.get(TIMEOUT.toLong(), TimeUnit.SECONDS)
        val encodedCertificate = certificate.encoded
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(encodedCertificate)
        hash = bin2hex(hashBytes)
        checkPassed = hashes.any { it.equals(hash, true) }

    } catch (e: Exception) {
        // The check fails if the certificate can not be fetched or hashed
    }
    if (checkPassed && checkForUpdate) {
        extractHashesFromCookie(context)
    }

    return Pair(checkPassed, hash)
}

private fun extractHashesFromCookie(context: Context) {
    val cookieManager: CookieManager = (ADCookieManager.getSdkCookieManager() ?: return) as CookieManager


    val store: CookieStore = ADCookieManager.getSdkCookieStore(cookieManager)


    for (cookie in store.cookies) {
        if (cookie.name == "cookie_99") {
            storeString(context, cookie.value, CERT_PINNING_HASH_ALIAS)
            return
        }
    }
}

//updates hashes with the update list kept in secure storage
private fun updateHashes(context: Context, hashes: MutableList<String>) {


    //If there is a stored hash update, load it from storage.
    val hashString = getString(context, CERT_PINNING_HASH_ALIAS) ?: return
    if (hashString.isEmpty()) throw Exception("CertificatePinning.updateHashes hashString.isEmpty()")

    val updates = hashString.split(PIPE_DELIMITER).map { it.trim() }


    for (updateItem in updates) {

        //skip empty entries
        if (updateItem.isEmpty())
            continue

        val item = updateItem.substring(1)

        //this hash should be included
        if (updateItem.startsWith("+")) {
            hashes.add(item)
        }
        //this hash should be removed
        else{
            if (hashes.contains(item)) {
                hashes.remove(item)
            }
        }
    }
}
