/*
 * The results a diagnostic check can show: running, pass, warn or fail.
 */
package cc.selnobex.kone.shared

// 诊断体检的结论。

enum class Outcome {
    Running,
    Pass,
    Warn,
    Fail,
}
