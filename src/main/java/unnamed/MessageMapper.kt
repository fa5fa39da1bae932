/*
 * Turns data-source states and unbound placeholders into message keys with string arguments. A
 * wrapped source is handed on to the placeholder mapping. In the nested unbound case, the inner
 * message is formatted at once with the same formatter and passed in as one finished argument.
 * Missing optional values become empty strings.
 */
package unnamed

/**
 * Die Meldung zu einem Zustand der Datenquelle.
 */
fun ChangeEvent.toLocalizedMessage(formatter : MessageFormatter) : LocalizedMessage = when (this) {
    is NoSourceState -> LocalizedMessage("noSource")
    is SourceKindLater -> LocalizedMessage("sourceKindLater", kind.kind())
    is BuilderEmpty -> LocalizedMessage("builderEmpty")
    is NoQuery -> LocalizedMessage("noQuery", query.text)
    is SourceWrapper -> source.toLocalizedMessage(formatter)
    is SourceRefused -> LocalizedMessage("refused")
    is SourceFailed -> LocalizedMessage("failed", cause.message ?: ThrowableText.describe(cause))
}

/**
 * Die Meldung zu einem Platzhalter, der nicht gebunden werden konnte.
 */
fun NamedSource.toLocalizedMessage(formatter : MessageFormatter) : LocalizedMessage {
    // A name such as city becomes {{city}}. Every case but the nested one passes this as its first
    // argument; the nested case uses the reference text instead.
    val placeholder = "{{$name}}"
    // This `when` has no else branch, so every new kind of target needs its own branch here before
    // the code compiles.
    return when (val reference = target) {
        is UnboundNotHeld -> LocalizedMessage("unbound.notHeld", placeholder)
        is ConditionRef -> LocalizedMessage("unbound.noReader", placeholder, reference.condition.text)
        is NodeRef -> LocalizedMessage("unbound.declaredVariable", placeholder)
        is SourceRef -> LocalizedMessage(
            "unbound.defaultNotParsed", placeholder, reference.source.defaultValue ?: "",
            reference.source.expression ?: ""
        )
        is UnboundTypeNotBound -> LocalizedMessage(
            "unbound.typeNotBound", placeholder, reference.type.boundName ?: ""
        )
        is LabelRef -> LocalizedMessage("unbound.qualified", placeholder, reference.label)
        is LeafNode -> LocalizedMessage("unbound.sourceFailed", placeholder, reference.node.text)
        is UnboundSourceUnbound -> LocalizedMessage(
            "unbound.sourceUnbound", reference.ref.text,
            reference.inner.toLocalizedMessage(formatter).format(formatter)
        )
    }
}
