package com.aerospike.spark.sql.sources.v2

import org.apache.spark.sql.connector.read.InputPartition

/** Reads the records whose digest modulo bucketSize is bucketId; bucketSize -1 reads them all. */
case class AerospikePartition(bucketSize: Int, bucketId: Int) extends InputPartition
