package com.github.Fennotia.circularslider.clock_arms.models

/** Tells the long hour ticks of the dial from its short minute ticks. */
enum class ClockLineType {
    Hours,
    Minutes
}
