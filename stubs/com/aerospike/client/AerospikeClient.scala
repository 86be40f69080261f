/*
 * Stand-in for the database's Java client (see stubs/ in the README): only the members that the
 * project's code, its tests and its example call. The client reaches the in-memory stand-in server
 * (standin.StandInServer) that was started in this JVM at its host and port.
 */
package com.aerospike.client

import java.nio.ByteBuffer
import java.security.MessageDigest

import com.aerospike.client.policy.{ClientPolicy, ScanPolicy, WritePolicy}
import com.aerospike.client.query.KeyRecord
import standin.StandInServer

class AerospikeException(message: String) extends RuntimeException(message)

class Host(val name: String, val tlsName: String, val port: Int) {
  def this(name: String, port: Int) = this(name, null, port)
}

/** A record's key: its digest is 20 bytes of the set name and the user key. */
class Key(val namespace: String, val setName: String, userKey: Any) {
  val digest: Array[Byte] = {
    val md = MessageDigest.getInstance("SHA-1")
    md.update(Option(setName).getOrElse("").getBytes("UTF-8"))
    md.update(userKey match {
      case n: Number => ByteBuffer.allocate(9).put(1.toByte).putLong(n.longValue).array
      case b: Array[Byte] => 4.toByte +: b
      case s => 3.toByte +: s.toString.getBytes("UTF-8")
    })
    md.digest()
  }
}

class Bin(val name: String, val value: Any)

object Value {
  case class GeoJSONValue(value: String) { override def toString: String = value }
  def getAsGeoJSON(value: String): GeoJSONValue = GeoJSONValue(value)
}

/** expiration is in seconds since the epoch; 0 means the record never expires. */
class Record(val bins: java.util.Map[String, AnyRef], val generation: Int, val expiration: Int) {
  def getTimeToLive: Int =
    if (expiration == 0) -1 else math.max(1, expiration - (System.currentTimeMillis / 1000).toInt)
}

trait ScanCallback {
  def scanCallback(key: Key, record: Record): Unit
}

class Node(private[client] val server: StandInServer)

object Info {
  def request(node: Node, name: String): String = node.server.info(name)
}

class AerospikeClient(policy: ClientPolicy, hosts: Host*) {
  private val server = StandInServer.connect(policy, hosts.head)
  val scanPolicyDefault = new ScanPolicy

  def put(policy: WritePolicy, key: Key, bins: Bin*): Unit =
    server.put(key, bins, Option(policy).map(_.expiration).getOrElse(0))

  def scanAll(policy: ScanPolicy, namespace: String, setName: String, callback: ScanCallback,
              binNames: String*): Unit =
    server.scan(policy, namespace, setName, binNames).foreach((kr: KeyRecord) =>
      callback.scanCallback(kr.key, kr.record))

  def getNodes: Array[Node] = Array(new Node(server))

  def close(): Unit = ()
}
