package unnamed

/** The query text a builder source named [name] starts with. */
fun builderText(name: String): String = "%builder $name"

/** A source in [space] derived from [base], named after "source". */
fun sourceFrom(space: ContainerSpace, base: BiDataSource?, target: BindingTarget): BiDataSource =
    build(space, base, space.uniqueName("source"), target)

/** A root source in [space] with exactly [name]. */
fun sourceNamed(space: ContainerSpace, name: String, target: BindingTarget): BiDataSource =
    build(space, null, name, target)

/** A source of [BindingTarget.BUILDER] starts with the builder text. */
private fun build(space: ContainerSpace, base: BiDataSource?, name: String, target: BindingTarget): BiDataSource =
    NameValidator.create(
        space, base, name,
        suffix = if (target == BindingTarget.BUILDER) builderText(name) else "",
    )
