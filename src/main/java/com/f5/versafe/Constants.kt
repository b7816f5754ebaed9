/*
 * Package-wide constants; checkCertificate reads TIMEOUT as seconds and splits hash lists on
 * PIPE_DELIMITER.
 */
package com.f5.versafe

internal const val TIMEOUT = 3

internal const val HTTPS = "https://"

internal const val HTTP = "http://"

internal const val PIPE_DELIMITER = "|"

internal const val MILLISECOND: Int = 1000
