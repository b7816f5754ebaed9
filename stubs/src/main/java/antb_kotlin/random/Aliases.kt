/*
 * Stand-in for the app runtime's relocated Kotlin stdlib: hands antb_kotlin.random on to
 * kotlin.random.
 */
package antb_kotlin.random

typealias Random = kotlin.random.Random
