package unnamed

// An entry with only a name.
class PlainSourceEntry(name: String) : SourceEntry(name)
