/*
 * Holds a screen name with an x and y position as doubles.
 */
package app.zalritia.ui

data class Spot(val screen: String, val x: Double, val y: Double)
