package com.f5.versafe

/**
 * bScore plus cScore exactly reaches threshold 4.
 */
private val queueSize = 100
private val aScore = 1
private val bScore = 2
private val cScore = 2
private val threshold = 4
