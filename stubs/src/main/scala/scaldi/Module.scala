/*
 * Stand-in for the scaldi dependency-injection library (no Scala 2.12 build of it is served).
 * Only the members this project calls: Module with bind[T] (identifiedBy 'id) to value, Injector,
 * Injectable with inject[T], inject[T]('id) and inject[T](identified by 'id), and InjectException.
 * A binding's value is created on its first injection and then reused (one per module). A binding
 * matches when its bound type is a subtype of the requested one and it carries every requested
 * identifier; where several match, the last one declared wins.
 */
package scaldi

import scala.reflect.ClassTag

class InjectException(message: String) extends RuntimeException(message)

trait Injector {
  def getBinding(requested: Class[_], identifiers: Seq[Symbol]): Option[() => Any]
}

class Identifiers(val symbols: Seq[Symbol])

class IdentifiedWord {
  def by(symbols: Symbol*): Identifiers = new Identifiers(symbols)
}

trait Injectable {
  protected val identified = new IdentifiedWord

  protected def inject[T](implicit injector: Injector, tag: ClassTag[T]): T = injectIdentified[T](Nil)

  protected def inject[T](identifiers: Identifiers)(implicit injector: Injector, tag: ClassTag[T]): T =
    injectIdentified[T](identifiers.symbols)

  protected def inject[T](identifier: Symbol)(implicit injector: Injector, tag: ClassTag[T]): T =
    injectIdentified[T](Seq(identifier))

  private def injectIdentified[T](identifiers: Seq[Symbol])(implicit injector: Injector, tag: ClassTag[T]): T =
    injector.getBinding(tag.runtimeClass, identifiers) match {
      case Some(value) => value().asInstanceOf[T]
      case None => throw new InjectException(
        s"No binding found for ${tag.runtimeClass.getName} identified by [${identifiers.map(_.name).mkString(", ")}]")
    }
}

trait Module extends Injector with Injectable {

  implicit def injector: Injector = this

  class Binding(val boundType: Class[_], var identifiers: Seq[Symbol]) {
    private var create: () => Any = () => throw new InjectException(s"${boundType.getName} is bound to nothing")
    private var created: Option[Any] = None

    def to[V](value: => V): Unit = create = () => value

    def identifiedBy(symbols: Symbol*): Binding = { identifiers = identifiers ++ symbols; this }

    def get: Any = synchronized {
      if (created.isEmpty) created = Some(create())
      created.get
    }

    def matches(requested: Class[_], requestedIdentifiers: Seq[Symbol]): Boolean =
      boxed(requested).isAssignableFrom(boxed(boundType)) && requestedIdentifiers.forall(identifiers.contains)
  }

  private var bindings: List[Binding] = Nil

  protected def bind[T](implicit tag: ClassTag[T]): Binding = {
    val binding = new Binding(tag.runtimeClass, Nil)
    bindings = binding :: bindings
    binding
  }

  // bindings is kept newest first, so the first match is the last one declared
  override def getBinding(requested: Class[_], identifiers: Seq[Symbol]): Option[() => Any] =
    bindings.find(_.matches(requested, identifiers)).map(binding => () => binding.get)

  private def boxed(c: Class[_]): Class[_] =
    if (c.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(c, 1), 0).getClass else c
}
