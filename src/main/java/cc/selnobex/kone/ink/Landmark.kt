package cc.selnobex.kone.ink

/** 可在画中摆放的地标。 */
enum class Landmark { Liberty, GoldenGate, EmpireState, Skyline, Capitol, Rushmore, Niagara }
