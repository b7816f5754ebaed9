/*
 * Guesses whether the app runs on an emulator by checking the build product name and a few system
 * properties in turn, answering true at the first match.
 */
package com.f5.versafe

import android.os.Build

private const val SDK = "sdk"
private const val SDK_PREFIX = "sdk_"
private const val SDK_SUFFIX = "_sdk"
private const val TAG_NAME = "EmulatorDetection"

fun isAndroidEmulator(): Boolean {
    return when {
        isSDKProduct() -> true
        hasFakeCameras() -> true
        isGenymotion() -> true
        isQEMU() -> true
        else -> false
    }
}

fun isSDKProduct(): Boolean {
        // android sdk emulator
        val product = Build.PRODUCT
        return if (!product.isNullOrEmpty()) {
            // For example, sdk_gphone_x86 matches the prefix and google_sdk matches the suffix; a
            // null or empty product counts as no match.
            product == SDK || product.contains(SDK_PREFIX) || product.contains(SDK_SUFFIX)
        } else false

}

fun hasFakeCameras(): Boolean {
    return getProperty("qemu.sf.fake_camera") == "both"
}

fun isGenymotion(): Boolean {
    // Any non-empty version string counts as a match, and a null property gives false.
    return getProperty("ro.genymotion.version")?.run { count() > 0 } ?: false
}

fun isQEMU(): Boolean {
      return getProperty("ro.kernel.qemu") == "1"
}
