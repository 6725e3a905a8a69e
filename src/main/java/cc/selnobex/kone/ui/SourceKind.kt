/*
 * Names the three kinds a source can be, with no other data or behaviour.
 */
package cc.selnobex.kone.ui

enum class SourceKind {
    Managed,
    Imported,
    Subscription,
}
