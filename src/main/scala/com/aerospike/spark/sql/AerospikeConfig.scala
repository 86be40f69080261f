package com.aerospike.spark.sql

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap

/**
 * The data source's options, whatever their case. It is serializable, so the executors that read
 * the partitions get it with the reader factory.
 */
class AerospikeConfig(options: Map[String, String]) extends Serializable {
  private val properties = CaseInsensitiveMap(options)

  def get(key: String): Option[String] = properties.get(key)

  def seedHost: String = properties("aerospike.seedhost")
  def port: Int = properties.getOrElse("aerospike.port", "3000").toInt
  def namespace: String = properties("aerospike.namespace")
  def set: String = properties("aerospike.set")
  /** The number of digest-modulo buckets the set is read in, one partition each. */
  def buckets: Option[Int] = properties.get("aerospike.buckets").map(_.toInt)

  // The columns that hold a record's metadata rather than a bin.
  val digestColumn = "__digest"
  val ttlColumn = "__ttl"
  val generationColumn = "__generation"
}
