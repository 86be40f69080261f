package com.aerospike.spark.utility

import com.aerospike.client.{AerospikeClient, Info}

object ServerConfigProbeUtil {
  /** Filter expressions need a server build of 5.2 or newer; older ones take PredExp. */
  def isFilterExpressionSupported(client: AerospikeClient): Boolean = {
    val version = Info.request(client.getNodes.head, "build").split('.').map(_.toInt)
    version(0) > 5 || (version(0) == 5 && version(1) >= 2)
  }
}
