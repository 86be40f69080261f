/*
 * Stand-in for the database client's policies (see stubs/ in the README): only the members that
 * the project's code calls.
 */
package com.aerospike.client.policy

import java.math.BigInteger
import javax.net.ssl.SSLContext

import com.aerospike.client.exp.Expression
import com.aerospike.client.query.PredExp

object AuthMode extends Enumeration {
  val INTERNAL, EXTERNAL, EXTERNAL_INSECURE, PKI = Value
}

class ClientPolicy {
  var tlsPolicy: TlsPolicy = _
  var authMode: AuthMode.Value = AuthMode.INTERNAL
}

class TlsPolicy {
  var context: SSLContext = _
  var protocols: Array[String] = _
  var ciphers: Array[String] = _
  var revokeCertificates: Array[BigInteger] = _
  var forLoginOnly: Boolean = false
}

class WritePolicy {
  /** The time to live in seconds; 0 means the record never expires. */
  var expiration: Int = 0
}

class ScanPolicy {
  var filterExp: Expression = _
  var predExp: Array[PredExp] = _
  def setPredExp(predExp: PredExp*): Unit = this.predExp = predExp.toArray
}
