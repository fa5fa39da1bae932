package unnamed

// An entry tied to a connection.
class TypedSourceEntry(name: String, val icon: IConnectionProvider) : SourceEntry(name)
