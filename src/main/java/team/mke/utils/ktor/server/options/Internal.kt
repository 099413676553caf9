/*
 * Defines the shared string constant OptionTag, whose value is "Options".
 */
package team.mke.utils.ktor.server.options

const val OptionTag = "Options"
