package com.aerospike.spark.sql

import com.aerospike.client.{AerospikeClient, Host}
import com.aerospike.client.policy.ClientPolicy

object AerospikeConnection {
  /**
   * A new client on each call: the filter classes set their filter on the client's default scan
   * policy, so partitions read in parallel must never share one.
   */
  def getClient(config: AerospikeConfig): AerospikeClient = {
    val policy = new ClientPolicy
    new AerospikeClient(policy, new Host(config.seedHost, config.port))
  }
}
