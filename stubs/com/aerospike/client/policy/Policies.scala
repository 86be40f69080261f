/*
 * Stand-in for the database client's policies (see stubs/ in the README): only the members that
 * the project's code calls.
 */
package com.aerospike.client.policy

import com.aerospike.client.exp.Expression
import com.aerospike.client.query.PredExp

class ClientPolicy

class WritePolicy {
  /** The time to live in seconds; 0 means the record never expires. */
  var expiration: Int = 0
}

class ScanPolicy {
  var filterExp: Expression = _
  var predExp: Array[PredExp] = _
  def setPredExp(predExp: PredExp*): Unit = this.predExp = predExp.toArray
}
