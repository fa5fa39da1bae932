package unnamed

/** The formats a result is copied in. */
enum class ExportFormat { CSVComma, CSVTab, CSVPipe, JSON, MD, XML }
