/*
 * Stand-in for the app runtime's ADCookieManager: keeps the SDK's java.net.CookieManager and
 * installs it as the process's CookieHandler, so that HttpURLConnection sends and keeps its cookies.
 */
package runtime.ADUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;

public final class ADCookieManager {
    private static CookieHandler sdkCookieManager;

    private ADCookieManager() {
    }

    public static synchronized CookieHandler getSdkCookieManager() {
        return sdkCookieManager;
    }

    public static synchronized void setSdkCookieManager(CookieHandler manager) {
        sdkCookieManager = manager;
        CookieHandler.setDefault(manager);
    }

    public static CookieStore getSdkCookieStore(CookieManager manager) {
        return manager.getCookieStore();
    }

    public static boolean removeCookie(CookieStore store, URI uri, HttpCookie cookie) {
        return store.remove(uri, cookie);
    }
}
