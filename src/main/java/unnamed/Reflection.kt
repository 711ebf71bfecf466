package unnamed

/** A class as a view model's type: its canonical name is null for local and anonymous classes. */
class KClassRef(@JvmField val jClass: Class<*>) : ModelClassRef {
    override fun qualifiedName(): String? = jClass.canonicalName
}

object Reflection {
    @JvmStatic
    fun kClassOf(type: Class<*>) = KClassRef(type)
}
