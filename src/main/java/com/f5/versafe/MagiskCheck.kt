package com.f5.versafe

internal fun isMagiskInstalled() = isMagiskInstalled(DEFAULT_FILTER)

// Looks for unix sockets in netstat output whose names match the filter.
internal fun isMagiskInstalled(filter: String): Boolean = executeCommandWithTimeOut(arrayOf("sh", "-c", "/system/bin/netstat -x | grep $filter"), 1000L).first.isNotEmpty()

/**
 * Matches an @ followed by exactly 32 alphanumeric characters.
 */
private const val DEFAULT_FILTER = "'@[[:alnum:]]\\{32\\}'"
private const val TAG_NAME = "RootCheck"
