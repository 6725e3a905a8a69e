/*
 * A closed set of two values, Key and Dashboard, carrying no data.
 */
package cc.selnobex.kone.app

enum class Screen { Key, Dashboard }
