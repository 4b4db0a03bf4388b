package app.core

/**
 * One button of the TV choice dialog: its label and what a click runs.
 */
class DialogButton(@JvmField val label: Int, @JvmField val callback: Function0<*>)
