// Stand-in for the rate picker library io.passportlabs.ui.ratepicker (not served).
package io.passportlabs.ui.ratepicker

/** [steps] in increasing duration, each with its total cost; [shortcuts] are preset durations. Minutes throughout. */
class PickerRate(val steps: List<Step>, val shortcuts: List<Shortcut> = emptyList()) {
  data class Step(val durationMinutes: Long, val total: Float)

  data class Shortcut(val duration: Long, val total: Float)
}

/** The rate to pick from and the increment to start on (null: the start, no time). */
class RateState(val rate: PickerRate, val selected: Increment?)

/** One position of the picker: [value] counts steps from 0 (no time chosen); [shortcuts] are those with this duration. */
data class Increment(val value: Long, val durationMinutes: Long, val total: Float, val shortcuts: List<PickerRate.Shortcut>)

enum class LogLevel { NONE, VERBOSE }
