/*
 * Stand-in for the app runtime's relocated Kotlin stdlib: hands antb_kotlin's names on to the
 * real kotlin package.
 */
package antb_kotlin

typealias Pair<A, B> = kotlin.Pair<A, B>
