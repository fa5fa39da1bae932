package unnamed

/** Whether the dialog may close after its input was taken. */
enum class DialogResult { CLOSE, DO_NOT_CLOSE }
