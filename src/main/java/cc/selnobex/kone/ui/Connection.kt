/*
 * Three connection states; DashboardState defaults to Idle.
 */
package cc.selnobex.kone.ui

enum class Connection { Idle, Connecting, Online }
