/*
 * The in-memory stand-in for the database server (see stubs/ in the README). Tests and the
 * example start it at a host and port in their own JVM; the stand-in client reaches it there. It
 * stores what a client puts (generation, TTL, digest), scans a set for the requested bins,
 * evaluates the scan policy's filter expression or PredExp on every record and sends back only the
 * records that match. Filter expressions need a build of 5.2 or newer; PredExp is gone from 6.0.
 * Started with a TLS name, it refuses a client without an SSL context or with another TLS name.
 */
package standin

import java.nio.ByteBuffer
import java.util.regex.Pattern

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap

import com.aerospike.client._
import com.aerospike.client.exp.Exp
import com.aerospike.client.policy.{ClientPolicy, ScanPolicy}
import com.aerospike.client.query.{KeyRecord, PredExp}

object StandInServer {
  private val running = TrieMap[String, StandInServer]()

  /** Starts a server at host:port that reports the given build; with a TLS name, it wants TLS. */
  def start(host: String, port: Int, build: String = "6.1.0", tlsName: String = null): StandInServer = {
    val server = new StandInServer(s"$host:$port", build, tlsName)
    running(server.address) = server
    server
  }

  def connect(policy: ClientPolicy, host: Host): StandInServer = {
    val server = running.getOrElse(s"${host.name}:${host.port}",
      throw new AerospikeException(s"no server at ${host.name}:${host.port}"))
    if (server.tlsName != null && (policy.tlsPolicy == null || policy.tlsPolicy.context == null))
      throw new AerospikeException(s"${server.address} wants TLS: the client has no SSL context")
    if (server.tlsName != null && server.tlsName != host.tlsName)
      throw new AerospikeException(s"${server.address} answers to TLS name ${server.tlsName}, not ${host.tlsName}")
    server
  }

  /** The value of an expression that reads a missing bin, or a bin of another type. */
  private object Unknown
}

class StandInServer private (val address: String, build: String, val tlsName: String) {
  import StandInServer.Unknown

  private case class Stored(key: Key, bins: Map[String, AnyRef], generation: Int, expiration: Int)
  private val sets = TrieMap[(String, String), TrieMap[Seq[Byte], Stored]]()

  def stop(): Unit = StandInServer.running.remove(address)

  def info(name: String): String = if (name == "build") build else ""

  private def atLeast(major: Int, minor: Int): Boolean = {
    val v = build.split('.').map(_.toInt)
    v(0) > major || (v(0) == major && v(1) >= minor)
  }

  def put(key: Key, bins: Seq[Bin], ttl: Int): Unit = synchronized {
    val set = sets.getOrElseUpdate((key.namespace, key.setName), TrieMap())
    val old = set.get(key.digest.toSeq)
    val merged = old.map(_.bins).getOrElse(Map()) ++ bins.map(b => b.name -> store(b.value))
    val expiration = if (ttl <= 0) 0 else (System.currentTimeMillis / 1000).toInt + ttl
    set(key.digest.toSeq) = Stored(key, merged.filter(_._2 != null),
      old.map(_.generation).getOrElse(0) + 1, expiration)
  }

  /** Integers are kept as Long and floats as Double, in lists and maps too. */
  private def store(value: Any): AnyRef = value match {
    case n @ (_: Integer | _: java.lang.Short | _: java.lang.Byte) => Long.box(n.asInstanceOf[Number].longValue)
    case f: java.lang.Float => Double.box(f.doubleValue)
    case l: java.util.List[_] => l.asScala.map(store).asJava
    case m: java.util.Map[_, _] => m.asScala.map { case (k, v) => store(k) -> store(v) }.asJava
    case other => other.asInstanceOf[AnyRef]
  }

  def scan(policy: ScanPolicy, namespace: String, setName: String, binNames: Seq[String]): Seq[KeyRecord] = {
    val filterExp = Option(policy.filterExp)
    val predExp = Option(policy.predExp)
    if (filterExp.isDefined && !atLeast(5, 2))
      throw new AerospikeException(s"build $build has no filter expressions: they need 5.2 or newer")
    if (predExp.isDefined && atLeast(6, 0))
      throw new AerospikeException(s"build $build has no PredExp: it is gone from 6.0")
    val now = (System.currentTimeMillis / 1000).toInt
    sets.getOrElse((namespace, setName), TrieMap()).values.toSeq
      .filter(r => r.expiration == 0 || r.expiration > now)
      .filter(r => filterExp.forall(e => eval(e.exp, r) == true) && predExp.forall(matches(_, r)))
      .map(r => new KeyRecord(r.key, new Record(
        r.bins.filter(b => binNames.isEmpty || binNames.contains(b._1)).asJava, r.generation, r.expiration)))
  }

  private def digestModulo(r: Stored, mod: Any): Long =
    (ByteBuffer.wrap(r.key.digest, 0, 4).getInt & 0xffffffffL) % mod.asInstanceOf[Int]

  private def typeOf(value: Any): Exp.Type.Value = value match {
    case _: java.lang.Long => Exp.Type.INT
    case _: java.lang.Double => Exp.Type.FLOAT
    case _: String => Exp.Type.STRING
    case _: java.lang.Boolean => Exp.Type.BOOL
    case _: Array[Byte] => Exp.Type.BLOB
    case _: java.util.List[_] => Exp.Type.LIST
    case _: java.util.Map[_, _] => Exp.Type.MAP
    case _: Value.GeoJSONValue => Exp.Type.GEO
    case _ => Exp.Type.NIL
  }

  /** POSIX regcomp flags: 2 ignores case; 8 lets ^ and $ match at newlines, and . not match them. */
  private def regex(pattern: Any, flags: Any): Pattern = {
    val f = flags.asInstanceOf[Int]
    Pattern.compile(pattern.toString, (if ((f & 2) != 0) Pattern.CASE_INSENSITIVE else 0) |
      (if ((f & 8) != 0) Pattern.MULTILINE else Pattern.DOTALL))
  }

  /** A value in a form that compares by content: lists, maps and blobs as Scala values. */
  private def plain(value: Any): Any = value match {
    case _: Exp => throw new AerospikeException("a list or map value holds an expression: it can't be packed")
    case l: java.util.List[_] => l.asScala.map(plain).toList
    case m: java.util.Map[_, _] => m.asScala.map { case (k, v) => plain(k) -> plain(v) }.toMap
    case b: Array[Byte] => b.toSeq
    case other => store(other)
  }

  private def compare(op: String, left: Any, right: Any): Any =
    (plain(left), plain(right)) match {
      case (Unknown, _) | (_, Unknown) => Unknown
      case (a, b) if op == "eq" => a == b
      case (a, b) if op == "ne" => a != b
      case (a: java.lang.Long, b: java.lang.Long) => order(op, a compareTo b)
      case (a: java.lang.Double, b: java.lang.Double) => order(op, a compareTo b)
      case (a: String, b: String) => order(op, a compareTo b)
      case _ => Unknown
    }

  private def order(op: String, c: Int): Boolean = op match {
    case "gt" => c > 0
    case "ge" => c >= 0
    case "lt" => c < 0
    case "le" => c <= 0
  }

  /** A filter expression's value on a record: true, false, Unknown or a bin's or a value's. */
  private def eval(e: Exp, r: Stored): Any = {
    def all = e.args.map(a => eval(a.asInstanceOf[Exp], r))
    e.op match {
      case "bin" => r.bins.get(e.args(0).toString).filter(typeOf(_) == e.args(1)).getOrElse(Unknown)
      case "binExists" => r.bins.contains(e.args(0).toString)
      case "digestModulo" => digestModulo(r, e.args(0))
      case "val" => e.args(0)
      case "and" => if (all.contains(false)) false else if (all.forall(_ == true)) true else Unknown
      case "or" => if (all.contains(true)) true else if (all.forall(_ == false)) false else Unknown
      case "not" => all.head match { case b: Boolean => !b case _ => Unknown }
      case "regex" => eval(e.args(2).asInstanceOf[Exp], r) match {
        case s: String => regex(e.args(0), e.args(1)).matcher(s).find()
        case _ => Unknown
      }
      case op => compare(op, all(0), all(1))
    }
  }

  /** PredExp is postfix: each operator takes the results of the operands before it. */
  private def matches(predExp: Array[PredExp], r: Stored): Boolean = {
    type Term = Map[String, Any] => Any
    var stack = List.empty[Term]
    def pop(n: Int): List[Term] = {
      if (stack.size < n) throw new AerospikeException("malformed PredExp: too few operands")
      val (top, rest) = stack.splitAt(n)
      stack = rest
      top.reverse
    }
    predExp.foreach { p =>
      val term: Term = p.op match {
        case "bin" => _ => r.bins.getOrElse(p.arg.toString, Unknown)
        case "val" => _ => p.arg
        case "var" => vars => vars.getOrElse(p.arg.toString, Unknown)
        case "digestModulo" => _ => digestModulo(r, p.arg)
        case "and" | "or" =>
          val terms = pop(p.arg.asInstanceOf[Int])
          vars => if (p.op == "and") terms.forall(_(vars) == true) else terms.exists(_(vars) == true)
        case "listIterateOr" | "mapValIterateOr" =>
          val List(test, bin) = pop(2)
          vars => (bin(vars), p.op) match {
            case (l: java.util.List[_], "listIterateOr") => l.asScala.exists(v => test(vars + (p.arg.toString -> v)) == true)
            case (m: java.util.Map[_, _], "mapValIterateOr") => m.values.asScala.exists(v => test(vars + (p.arg.toString -> v)) == true)
            case _ => false
          }
        case "regex" =>
          val List(value, pattern) = pop(2)
          vars => (value(vars), pattern(vars)) match {
            case (s: String, x: String) => regex(x, p.arg).matcher(s).find()
            case _ => false
          }
        case op =>
          val List(left, right) = pop(2)
          vars => compare(op, left(vars), right(vars)) == true
      }
      stack = term :: stack
    }
    if (stack.size != 1) throw new AerospikeException(s"malformed PredExp: ${stack.size} results")
    stack.head(Map()) == true
  }
}
