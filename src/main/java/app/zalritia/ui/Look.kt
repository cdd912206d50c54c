/*
 * Lists four named styles as plain enum constants with no attached data.
 */
package app.zalritia.ui

enum class Look { Primary, Secondary, Quiet, Danger }
