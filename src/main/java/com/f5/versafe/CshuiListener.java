package com.f5.versafe;

/**
 * Receives CSHUI state changes; botTimeout calls it on CSHUI's handler thread.
 */
interface CshuiListener {
    void cshuiState(CSHUI.CshuiState cshuiState);
}
