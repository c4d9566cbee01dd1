/*
 * Ranks log levels DEBUG through NONE by an integer value.
 */
package tech.velvivan.libcmsn

enum class CrimsonLogLevel(val value: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
    NONE(4);

    companion object {
        /**
         * Throws NoSuchElementException for any value outside 0 to 4.
         */
        fun fromInt(value: Int): CrimsonLogLevel = CrimsonLogLevel.values().first { it.value == value }
    }
}
