package unnamed

/**
 * Loest den Platzhalter [name] von [source] auf und meldet das Ergebnis an
 * [complete].
 */
fun resolveReference(
    source : DataSource,
    name : String,
    executor : BackgroundExecutor,
    complete : (ResolvedQuery) -> Unit
) {
    // Each call gets a fresh resolver, so its cache of loaded sources does not outlive one
    // resolution.
    ReferenceResolver(executor).resolve(source, name, complete)
}
