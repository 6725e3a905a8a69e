/*
 * Defines the three reach values that each ReachCheck carries in reach.
 */
package cc.selnobex.kone.core

enum class Reach { Open, SignIn, Offline }
