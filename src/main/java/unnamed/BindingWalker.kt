package unnamed

/**
 * Loest den Platzhalter [name] von [source] auf und meldet das Ergebnis an
 * [complete].
 */
fun resolveReference(
    source : DataSource,
    name : String,
    context : BackgroundExecutor,
    complete : (ResolvedQuery) -> Unit
) {
    // Each call gets a fresh resolver, so its cache of loaded sources does not outlive one
    // resolution.
    ReferenceResolver(context).resolve(source, name, complete)
}
