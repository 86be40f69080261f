/*
 * Shared helpers for the tests: a lazily built local Spark session, a plain client and the options
 * that aim a read at one set on a local port. The read helper passes the schema explicitly, since
 * the format can't infer one.
 */
package com.aerospike.spark

import com.aerospike.client.{AerospikeClient, Host}
import com.aerospike.client.policy.ClientPolicy
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.types.StructType

object TestSupport {
  /**
   * Lazy initialisation means the first test to read creates the session, and later tests reuse
   * it. Two shuffle partitions keep sorts cheap.
   */
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").appName("tests")
    .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
    .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "2").getOrCreate()

  def client(port: Int): AerospikeClient = new AerospikeClient(new ClientPolicy, new Host("127.0.0.1", port))

  def options(port: Int, set: String): Map[String, String] = Map("aerospike.seedhost" -> "127.0.0.1",
    "aerospike.port" -> port.toString, "aerospike.namespace" -> "test", "aerospike.set" -> set)

  def read(schema: StructType, port: Int, set: String, more: (String, String)*): DataFrame =
    // Extra options are merged last, so they override the base options with the same key.
    spark.read.format("aerospike").schema(schema).options(options(port, set) ++ more).load()
}
