package unnamed

// An entry tied to a connection.
class TypedSourceEntry(name: String, val connection: IConnectionProvider) : SourceEntry(name)
