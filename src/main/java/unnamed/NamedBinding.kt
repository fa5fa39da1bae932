package unnamed

/** Ein Platzhaltername mit seinem Bindungsziel. */
class NamedBinding(val name : String, val target : BindingTarget)
