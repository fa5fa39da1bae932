package unnamed

/** The executor the canvas's edit dialogs get: what the canvas does. */
typealias DialogHost = BackgroundExecutor
