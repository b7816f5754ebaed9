package com.f5.versafe

import antb_okhttp3.Interceptor
import runtime.ADUtils.ADCookieManager
import java.net.CookieManager
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

/**
 * Manager class that shares cookies between the OkHttp client's cookie store, the SDK's cookie store
 * and an optional apache.http cookie store. Cookies added through addCookieToCookieStore are copied
 * for each of the domains supplied to init.
 */
internal object CookieStoreManager {

    private var domains: Array<String>? = null
    /**
     * Reference to the static CookieManager obtained via ADCookieManager.  Used in retrieval and persist
     * of server-provided cookies from the OkHttp client.
     */
    private val cookieManager: CookieManager = if(ADCookieManager.getSdkCookieManager() == null) {
        val manager = CookieManager()
        ADCookieManager.setSdkCookieManager(manager)
        manager
    } else
        ADCookieManager.getSdkCookieManager() as CookieManager
    /**
     * Reference to the native CookieStore to be used initially for retrieving and persisting cookies from
     * the OkHttp client.  This store is replaced when a java.net CookieStore is passed to setCookieStore.
     */
    private var appCookieStore: CookieStore = ADCookieManager.getSdkCookieStore(cookieManager)

    /**
     * Reference to the apache.http cookie store.  It is set when an apache.http or WorkLight cookie store
     * is passed to setCookieStore and then also receives the cookies of the OkHttp client.
     */
    private var apacheCookieStore: Any? = null

    private val okCookieStore: CookieStore = ADCookieManager.getSdkCookieStore(CookieManager())

    /**
     * Adds the existing Cookie header and the cookies stored for the request's URI to the outgoing request.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val cookieHeader = StringBuilder()
        val existingCookies = request.header("Cookie")
        if (existingCookies != null && existingCookies.isNotEmpty()) {
            cookieHeader.append(if (!existingCookies.endsWith(";")) "$existingCookies;" else existingCookies)
        }
        for (cookie in okCookieStore.get(request.url().uri())) {
            cookieHeader.append(cookie.toString())
            cookieHeader.append(";")
        }
        val requestBuilder = request.newBuilder()
        requestBuilder.header("Cookie", cookieHeader.toString())
        chain.proceed(requestBuilder.build())
    }

    @JvmName("init")
    fun init( domains: Array<String>) {
        this.domains = domains
    }

    /**
     * Set the CookieStore to which the cookies of the OkHttp client are copied.
     * This is either a CookieStore that extends java.net.CookieStore, which replaces the
     * app cookie store, or an apache.http / WorkLight cookie store, which is kept as an
     * additional store.
     *
     * @param customCookieStore The custom CookieStore
     */
    @JvmName("setCookieStore")
    fun setCookieStore(customCookieStore: Any) {
        synchronized(okCookieStore) {
            if (customCookieStore is CookieStore) {
                appCookieStore = customCookieStore
                for (cookie in okCookieStore.cookies) {
                    val newCookie = cookie.clone() as HttpCookie
                    appCookieStore.add(null, newCookie)
                }
            }
            else if (customCookieStore.javaClass.getName().equals("antb_org.apache.http.client.CookieStore") ||
                customCookieStore.javaClass.getName().equals("com.worklight.wlclient.WLPersistentCookieStore") ||
                customCookieStore.javaClass.getName().equals("antb_org.apache.http.impl.client.BasicCookieStore") ) {
                    apacheCookieStore = customCookieStore
                for (cookie in okCookieStore.cookies) {
                    addCookieToApacheCookieStore(apacheCookieStore!!, cookie)
                }
            }
        }
    }



    /**
     * Adds a cookie to the internal CookieStores used by the OkHttp client, the app CookieStore,
     * the local apache.http CookieStore if it has been set via setCookieStore,
     * and for each of the provided domains.  The domain is used to create the URI under which
     * the cookie is stored for the OkHttp client.
     *
     * @param cookie    The cookie to be added
     */
    @JvmName("addCookieToCookieStore")
     fun addCookieToCookieStore(cookie:HttpCookie) {
         domains?.let {
             synchronized(okCookieStore) {
                 for (domain in it) {
                     val newCookie = cookie.clone() as HttpCookie
                     newCookie.domain = domain
                     appCookieStore.add(null, newCookie)
                     okCookieStore.add(URI(domain), newCookie)
                     if (apacheCookieStore != null) {
                         addCookieToApacheCookieStore(apacheCookieStore!!, newCookie)
                     }
                 }
             }
         }
    }


    /**
     * Creates an apache.http BasicClientCookie via reflection and populates it with the HttpCookie
     * values.  This value is then injected into the provided CookieStore via its addCookie method.
     *
     * @param store     The apache.http CookieStore to which the cookie will be added
     * @param cookie    The HttpCookie used to populate the apache.http cookie
     */
    private fun addCookieToApacheCookieStore(store: Any, cookie: HttpCookie) {
        try {

            val cookieClass = Class.forName("antb_org.apache.http.impl.cookie.BasicClientCookie")
            val constructor = cookieClass.getDeclaredConstructor(String::class.java, String::class.java)
            val basicClientCookie = constructor.newInstance(cookie.name, cookie.value)

            var field = basicClientCookie.javaClass.getDeclaredField("cookieVersion")
            field.isAccessible = true
            field.setInt(basicClientCookie,cookie.version)

            field = basicClientCookie.javaClass.getDeclaredField("cookiePath")
            field.isAccessible = true
            field.set(basicClientCookie,cookie.path)

            field = basicClientCookie.javaClass.getDeclaredField("cookieDomain")
            field.isAccessible = true
            field.set(basicClientCookie,cookie.domain)

            val basicCookieClass = Class.forName("antb_org.apache.http.cookie.Cookie")

            val addCookieMethod = store.javaClass.getDeclaredMethod("addCookie", basicCookieClass)
            addCookieMethod.invoke(store, basicClientCookie)

        } catch (e: Exception) {
        }
    }
}
