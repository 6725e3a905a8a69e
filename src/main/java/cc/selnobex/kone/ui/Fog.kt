package cc.selnobex.kone.ui

/** A fog setting: its drift, how thickly it blankets the scene, and a duration in milliseconds. */
internal class Fog(val drift: Float, val blanket: Float, val millis: Int)
