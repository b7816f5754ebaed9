package com.f5.versafe

/**
 * File-private, so only declarations in this file can refer to it.
 */
private const val NAME = "ss_pref_key"
