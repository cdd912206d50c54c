/*
 * Defines the project stages, each carrying an id, a display label, a Crew value, an icon name and
 * a one-line summary.
 */
package app.zalritia.ui

/**
 * The six stages, in order.
 */
enum class Stage(val id: String, val label: String, val crew: Crew, val icon: String, val line: String) {
    /**
     * Declaration order is the stage order, so ordinal and entries follow it.
     */
    Brief("brief", "Brief", Crew.Juno, "sticky-note", "Say what it is; swipe to find how it feels"),
    Wireframes("wireframes", "Wireframes", Crew.Atlas, "layout-template", "Pages and sections, walked like a visitor"),
    Visual("visual", "Visual", Crew.Hue, "palette", "The look, tuned by feel and checked for everyone"),
    Motion("motion", "Motion", Crew.Hue, "clapperboard", "How it moves, kind to every visitor"),
    Code("code", "Code", Crew.Byte, "code-xml", "Clean code you can read, change and take away"),
    Publish("publish", "Publish", Crew.Skye, "rocket", "A name, a launch, and every version kept");

    companion object {
        /**
         * Finds a stage by its id string; a null or unknown id gives null.
         */
        fun of(id: String?): Stage? = entries.find { it.id == id }
    }
}
