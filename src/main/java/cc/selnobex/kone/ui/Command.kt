/*
 * Holds a labelled action: a title, an optional detail that defaults to empty, and the callback
 * run.
 */
package cc.selnobex.kone.ui

class Command(val title: String, val detail: String = "", val run: () -> Unit)
