/*
 * Runs a fixed list of root-detection probes and reports which of them fired. isDeviceRooted walks
 * CHECK_LIST in order and sends each name to its probe function. For every probe that returns
 * true, it calls rootDetected, which appends the name to a builder and sets the file-level flag.
 * The probes look at build tags, file existence and access rights, installed packages and
 * activities, shell command output, the current stack trace, and a separate installed-tool helper.
 * Any exception a probe throws is caught inside the loop, so that probe counts as not detected and
 * the remaining probes still run.
 */
package com.f5.versafe

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Pair
import java.io.File

private const val TAG_NAME = "RootCheck"

/**
 * Unlike the other check names this one is not private, so code outside this file can look for it
 * in the returned name string.
 */
const val HAS_MAGISK_INSTALLED = "Magisk installed"
private const val CHECK_SU = "Su check"
private const val IS_INVALID_BUILD_TAGS = "Invalid build tags"
private const val IS_INVALID_CERT_FILE = "Invalid cert file"
private const val HAS_MALICIOUS_FILES = "Malicious files"
private const val HAS_MALICIOUS_PACKAGES_INSTALLED = "Malicious packages"
private const val HAS_MALICIOUS_ACTIVITIES = "Malicious activities"
private const val HAS_EXTENDED_PERMISSIONS = "Extended permissions"
private const val HAS_ROOT_PERMISSION = "Root permissions"
private const val HAS_BUSY_BOX_INSTALLED = "BusyBox installed"
private const val HAS_ROOT_CLOAK_FILE_MODIFIED = "Ex1"
private const val HAS_ROOT_CLOAK_FILE_MODIFIED_OS_ACCESS = "Ex2"
private const val CHECK_XPOSED_ON_STACK_TRACE = "Ex3"
private const val SU_SEARCH_IN_WILD_CARD1 = "SU search in wild card"

/**
 * isDeviceRooted clears this at its start, and rootDetected sets it to true. It lives at file
 * level, so isDeviceRooted is synchronized.
 */
private var rootCheckResult = false

/**
 * The order here is the order in which probes run and in which names appear in the result string.
 * Each entry needs its own branch in isDeviceRooted's when, or it falls to else and silently
 * counts as not detected.
 */
private val CHECK_LIST: List<String> = listOf(
    CHECK_SU,
    IS_INVALID_BUILD_TAGS,
    IS_INVALID_CERT_FILE,
    HAS_MALICIOUS_FILES,
    HAS_MALICIOUS_PACKAGES_INSTALLED,
    HAS_MALICIOUS_ACTIVITIES,
    HAS_EXTENDED_PERMISSIONS,
    HAS_ROOT_PERMISSION,
    HAS_BUSY_BOX_INSTALLED,
    HAS_ROOT_CLOAK_FILE_MODIFIED,
    HAS_ROOT_CLOAK_FILE_MODIFIED_OS_ACCESS,
    CHECK_XPOSED_ON_STACK_TRACE,
    SU_SEARCH_IN_WILD_CARD1,
    HAS_MAGISK_INSTALLED
)

/**
 * RootCheck.kt
 *
 * Checks Root applied.
 *
 * @return A Pair object which stored detected results and its name:
 *         Boolean value that stored detected result,
 *         String value that stored detected function name
 */
@Synchronized
internal fun isDeviceRooted(appContext: Context): Pair<Boolean, String> {
    // The flag survives between calls, so without this reset a positive result from an earlier run
    // would be reported again on a clean device.
    rootCheckResult = false
    // Each hit adds " name, ". For example, hits on CHECK_SU and IS_INVALID_BUILD_TAGS give " Su
    // check,  Invalid build tags, ", and no hits leave the string empty.
    val rootResultName = java.lang.StringBuilder()
    for (checkItem in CHECK_LIST) {
        try {
            val result: Boolean = when (checkItem) {
                CHECK_SU -> checkSU()
                IS_INVALID_BUILD_TAGS -> checkInvalidBuildTags()
                IS_INVALID_CERT_FILE -> checkInvalidCertFile()
                HAS_MALICIOUS_FILES -> hasMaliciousFiles()
                HAS_MALICIOUS_PACKAGES_INSTALLED -> hasMaliciousPackagesInstalled(appContext)
                HAS_MALICIOUS_ACTIVITIES -> hasMaliciousActivities(appContext)
                HAS_EXTENDED_PERMISSIONS -> hasExtendedPermissions()
                HAS_ROOT_PERMISSION -> hasRootPermission()
                HAS_BUSY_BOX_INSTALLED -> hasBusyBoxInstalled()
                HAS_ROOT_CLOAK_FILE_MODIFIED -> checkRootCloakFileModified()
                HAS_ROOT_CLOAK_FILE_MODIFIED_OS_ACCESS -> checkRootCloakFileModifiedOSAccess()
                CHECK_XPOSED_ON_STACK_TRACE -> checkXposedOnStackTrace()
                SU_SEARCH_IN_WILD_CARD1 -> checkSuSearchInWildCard1()
                HAS_MAGISK_INSTALLED -> hasMagiskInstalled()
                else -> false
            }

            if (result) {
                rootDetected(rootResultName, checkItem)
            }
        } catch (e: Exception) {
        }
    }

    // The flag is true exactly when at least one probe fired, which is also when the name string
    // is non-empty.
    return Pair(rootCheckResult, rootResultName.toString())
}

internal fun checkInvalidBuildTags(): Boolean {
    // Anything other than the exact value "release-keys" counts as invalid, including null,
    // "test-keys" and combined tag lists.
    return Build.TAGS == null || Build.TAGS != "release-keys"
}

internal fun checkInvalidCertFile(): Boolean {
    // A missing certificate archive counts as invalid, and so does any exception while checking
    // it, through the fallback return below.
    try {
        val certFile = File("/etc/security/otacerts.zip")
        return !certFile.exists()
    } catch (e: Exception) {
    }

    return true
}

private fun rootDetected(rootResultName: java.lang.StringBuilder, checkItem: String) {
    rootResultName.append(" ").append(checkItem).append(", ")
    rootCheckResult = true
}

private fun hasMaliciousFiles(): Boolean {
    val suPaths = arrayOf(
        "/system/app/Superuser.apk",
        "/system/bin/su",
        "/sbin/su",
        "/system/bin/.ext/.su",
        "/system/xbin/su",
        "/system/usr/we-need-root/su-backup",
        "/system/xbin/mu"
    )

    var result = false

    // Every path is examined. A path that throws is skipped, and a single existing path is enough
    // to make the result true.
    for (pathName in suPaths) {
        try {
            val file = File(pathName)
            if (file.exists()) {
                result = true
                continue
            }
        } catch (e: Exception) {
        }
    }

    return result
}


private fun hasMaliciousPackagesInstalled(context: Context): Boolean {
    val pkMgr = context.packageManager
    // Installed package names are compared by exact equality against the list below, and the loop
    // stops at the first match.
    val packages = pkMgr.getInstalledApplications(PackageManager.GET_META_DATA)
    val rootPackages = arrayOf(
        "com.noshufou.android.su",
        "com.thirdparty.superuser",
        "eu.chainfire.supersu",
        "com.koushikdutta.superuser",
        "com.zachspong.temprootremovejb",
        "com.ramdroid.appquarantine"
    )

    var result = false
    val listPackages = listOf(*rootPackages)

    for (packageInfo in packages) {
        if (listPackages.contains(packageInfo.packageName)) {
            result = true
            break
        }
    }

    return result
}

private fun hasMaliciousActivities(context: Context): Boolean {
    try {
        val pm: PackageManager = context.packageManager

        // Maps a package name to a substring searched for in that package's activity class names;
        // it currently holds one entry.
        val packageList: HashMap<String, String> = HashMap()
        packageList["com.android.settings"] = "cyanogenmod.superuser"

        var result = false

        for (packageName in packageList.keys) {
            // If the package is not installed or its activities array is null, the resulting
            // exception lands in the catch below and the method returns false.
            val info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

            val activities = info.activities
            for (activity in activities) {
                // This break only leaves the inner loop. The outer loop still visits the remaining
                // keys, but the result stays true.
                if (activity.name.contains(packageList[packageName].toString()))  {
                    result = true
                    break
                }
            }
        }

        return result
    } catch (e: Exception) {
    }

    return false
}

private fun hasExtendedPermissions(): Boolean {
    // Maps each path to the access it must grant to count as a sign of root. The first path that
    // grants its access returns true. HashMap order is unspecified, so which path triggers first
    // can vary, but the outcome does not.
    val rootPathList: HashMap<String, Permissions> = HashMap()
    rootPathList["/data"] = Permissions.READ_WRITE
    rootPathList["/"] = Permissions.WRITE
    rootPathList["/system"] = Permissions.WRITE
    rootPathList["/system/bin"] = Permissions.WRITE
    rootPathList["/system/sbin"] = Permissions.WRITE
    rootPathList["/system/xbin"] = Permissions.WRITE
    rootPathList["/vendor/bin"] = Permissions.WRITE
    rootPathList["/sys"] = Permissions.WRITE
    rootPathList["/sbin"] = Permissions.WRITE
    rootPathList["/etc"] = Permissions.WRITE
    rootPathList["/proc"] = Permissions.WRITE
    rootPathList["/dev"] = Permissions.WRITE

    for ((key, value) in rootPathList) {
        val f = File("/$key")
        when (value) {
            Permissions.READ -> if (f.canRead()) return true
            Permissions.WRITE -> if (f.canWrite()) return true
            Permissions.READ_WRITE -> if (f.canRead() && f.canWrite()) return true
            else -> {}
        }
    }

    return false
}

internal fun hasRootPermission(): Boolean {
    val commands = arrayOf(
        "/system/xbin/which",
        "su"
    )

    // which runs whether or not su exists, so only a printed path counts.
    return executeCommand(commands).first.isNotEmpty()
}

internal fun hasBusyBoxInstalled(): Boolean {
    // Delegates to checkCommandExist with the single command name.
    val commands = arrayOf(
        "busybox"
    )

    return checkCommandExist(commands)
}

internal fun checkSU(): Boolean {
    val pathNames = arrayOf(
        "/system/bin/",
        "/system/xbin/",
        "/sbin/",
        "/system/bin/.ext/",
        "/system/usr/we-need-root/su-backup/"
    )

    val compareNames = arrayOf(
        "su",
        "mu",
        ".su",
        ".mu"
    )

    // Returns true as soon as the listing of any directory contains one of the compare names.
    // Directories are tried in order and names in order within each directory.
    for (pathName in pathNames) {
        val listFilesResult = listFiles(pathName)
        for (compareName in compareNames) {
            if (listFilesResult.contains(compareName)) {
                return true
            }
        }
    }

    return false
}

internal fun checkRootCloakFileModified() : Boolean{
    val rootCloak = File("/system/xbin/su")
    val rootCloakModelName = "/system/xbin/su"

    return rootCloak.toString() != rootCloakModelName
}

internal fun checkRootCloakFileModifiedOSAccess() : Boolean{
    // Os.access exists only from API 21, so older devices report false without probing.
    if (Build.VERSION.SDK_INT < 21) {
        return false
    }

    try {
        // Os.access throws when the path does not exist, and that lands in the catch, so a missing
        // file yields false rather than an exception.
        return Os.access("/system/xbin/su", OsConstants.F_OK)
    } catch (e: Exception) {
    }

    return false
}

private fun checkXposedOnStackTrace() : Boolean{
    try {
        // Forces an exception so the outermost stack frame can be inspected
        val i = 1 / 0
        return false
    } catch (e : java.lang.ArithmeticException) {
        // The last element of the trace is the outermost frame of the current thread. The check is
        // true when that frame's text contains the searched class name.
        val trace = e.stackTrace
        val traceString = trace[trace.size - 1].toString()

        return traceString.contains("XposedBridge")
    }
}

private fun checkSuSearchInWildCard1() : Boolean {

    // The shell expands the glob itself. It matches any two-letter name starting with s in
    // directories such as /system/bin, so /system/bin/sh matches too, which is why the output is
    // then searched for "su".
    val command = arrayOf("sh", "-c", "ls -la /s*m/*n/s?")
    val (outputReadResult, errorReadResult) = executeCommand(command)

    // The error text is checked because an unmatched glob is passed to ls literally, which then
    // reports the missing path on its error stream.
    return outputReadResult.contains("su") && !errorReadResult.contains("No such file or directory")
}

private fun hasMagiskInstalled() : Boolean {
    return isMagiskInstalled()
}

/**
 * Access kinds that hasExtendedPermissions requires per path. READ_WRITE needs both checks to
 * pass.
 */
internal enum class Permissions { READ, WRITE, READ_WRITE }
