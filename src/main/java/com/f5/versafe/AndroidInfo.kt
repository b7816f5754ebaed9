package com.f5.versafe

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale

private val TAG = "AndroidInfo"

@SuppressLint("HardwareIds")
fun appIdentifier(appContext: Context): String {
    // The fallback keeps the result non-null when no ID is available.
    return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "NO_IDENTIFIER_AVAILABLE"
}

fun isMocked(location: Location) : Boolean {
    // isFromMockProvider needs API 18, so older devices always report false.
    if (Build.VERSION.SDK_INT >= 18) {
        return location.isFromMockProvider
    }

    return false
}

/**
 * Get the IMEI or the SIM serial number from the device
 */
@SuppressLint("HardwareIds", "MissingPermission")
fun hardwareID(appContext: Context, id: HardwareID) : String {
    try {
        val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Missing permissions throw here, and every exception yields "".
        return when (id) {
            HardwareID.IMEI -> telephonyManager.deviceId
            HardwareID.IMSI -> telephonyManager.simSerialNumber
        }
    }
    catch (e: Exception) {
        return ""
    }
}

/**
 * Get the vendor from the device
 */
@SuppressLint("DefaultLocale")
fun deviceVendor() : String {
    val manufacturer = Build.MANUFACTURER
    return manufacturer.capitalize()
}

/**
 * Get the model from the device
 */
@SuppressLint("DefaultLocale")
fun deviceModel() : String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // If the model already starts with the manufacturer, it is not repeated, e.g. "Google" and
    // "Pixel 4" give "Google Pixel 4".
    if (model.startsWith(manufacturer)) {
        return model.capitalize()
    } else {
        return manufacturer.capitalize() + " " + model
    }
}

/**
 * Determines if app is installed from store or side loaded
 */
fun sideloaded(context: Context) : Sideload {
    try {
        when (Settings.Global.getString(context.contentResolver, Settings.Global.INSTALL_NON_MARKET_APPS)) {
            "1" -> return Sideload.TRUE
            "0" -> return Sideload.FALSE
            Settings.Global.INSTALL_NON_MARKET_APPS -> return Sideload.FORBIDDEN
            else -> return Sideload.OTHER
        }
    } catch (e: Exception) {
        return Sideload.ERROR
    }
}

/**
 * Gets the SHA-256 hash of the package signature certificate
 */
@SuppressLint("PackageManagerGetSignatures")
fun getPackageSignatureHash(context : Context, packageName: String): String {
    val pm : PackageManager = context.getPackageManager()
    val packageInfo: PackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
    // Only the first signer's certificate is hashed.
    val signature = packageInfo.signatures[0].toByteArray()

    // Locale.US keeps lowercasing independent of the device locale.
    return signature.sha256().hex().toLowerCase(Locale.US)
}

/**
 * Wraps a value in single quotes so the shell treats it as one literal argument
 */
private fun shellQuote(value: String): String {
    // Each embedded single quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
    // 'a'\''b' and the shell sees one literal argument with no expansion.
    return "'" + value.replace("'", "'\\''") + "'"
}

/**
 * List files in a given directory path
 */
fun listFiles(path: String): List<String> {
    // The path passes through sh -c, so it must stay quoted to avoid being split or expanded.
    val output = executeCommand(arrayOf("sh","-c", "/system/bin/ls ${shellQuote(path)}"))
    // Dropping trailing empty entries removes the one after the final newline, and empty output
    // yields an empty list.
    val outList = output.first.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
    return outList.toList()
}

/**
 * Get the permissions for a file from a given directory path
 */
fun getPermissions(path: String) : String {
    val output = executeCommand(arrayOf("sh", "-c", "/system/bin/ls -ld ${shellQuote(path)}"))
    return output.first
}

/**
 * Get list of permissions given an array of paths
 */
fun getPermissionsArray(paths: List<String>) : List<String> {
    val result = mutableListOf<String>()
    for (path in paths) {
        result.add(getPermissions(path))
    }
    return result
}

/**
 * Determines if app was signed in debug mode
 */
@SuppressLint("PackageManagerGetSignatures")
fun checkDebugCert(context: Context) : Boolean {
    try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signature = packageInfo.signatures[0]
        val certFactory = CertificateFactory.getInstance("X.509")
        val cert = certFactory.generateCertificate(ByteArrayInputStream(signature.toByteArray())) as X509Certificate
        val subject = cert.subjectX500Principal.toString()

        // Any failure counts as not debug-signed.
        return subject.contains("CN=Android Debug")
    }
    catch (e: Exception) {
        return false
    }
}


private fun internalGetDiskSpace(option: DiskSpaceOption): Long {
    try {
        // This measures the system root directory, and any failure returns -1.
        val root = Environment.getRootDirectory()
        val stat = StatFs(root.absolutePath)

        // Long getters exist only from API 18. The older branch widens to Long before multiplying,
        // because 1,000,000 blocks × 4096 bytes exceeds Int range.
        if (Build.VERSION.SDK_INT >= 18) {
            return when (option) {
                DiskSpaceOption.FREE -> stat.availableBlocksLong * stat.blockSizeLong
                DiskSpaceOption.TOTAL -> stat.blockCountLong * stat.blockSizeLong
            }
        }
        return when (option) {
            DiskSpaceOption.FREE -> stat.availableBlocks.toLong() * stat.blockSize
            DiskSpaceOption.TOTAL -> stat.blockCount.toLong() * stat.blockSize
        }
    }
    catch (e: Exception) {
        return -1
    }
}

/**
 * Gets phone free disk space in bytes
 */
fun getFreeDiskSpace(): Long {
    return internalGetDiskSpace(DiskSpaceOption.FREE)
}

/**
 * Gets phone total disk space in bytes
 */
fun getTotalDiskSpace() : Long {
    return internalGetDiskSpace(DiskSpaceOption.TOTAL)
}

/**
 * Gets device boot time via elapsedRealtime
 */
fun getBootTime(): Long {
    // Wall-clock millis minus the time since boot, deep sleep included, gives the boot instant,
    // e.g. now 1,000,000 and 400,000 since boot gives 600,000.
    return Date().time - SystemClock.elapsedRealtime()
}

/**
 * Gets the app first install time
 */
fun getInstallTime(context : Context) : Long {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return packageInfo.firstInstallTime
}

/**
 * Gets device last known location
 */
@SuppressLint("MissingPermission")
fun getLocation(context : Context) : Location {
    try {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val criteria = Criteria()
        // A null provider makes the cast below throw, which falls back to an empty passive
        // Location.
        val bestProvider = locationManager.getBestProvider(criteria, true)
        return locationManager.getLastKnownLocation(bestProvider as String) as Location
    }
    catch (e: Exception) {
        return Location("passive")
    }
}

enum class HardwareID { IMEI, IMSI }

enum class Sideload { TRUE, FALSE, FORBIDDEN, OTHER, ERROR }

enum class DiskSpaceOption { FREE, TOTAL }
