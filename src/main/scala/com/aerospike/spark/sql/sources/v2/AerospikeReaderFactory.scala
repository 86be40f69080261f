/*
 * Turns each Spark input partition into a row reader by building a KeyRecordRDD from the
 * planning-time config, schema, filters and bins, then wrapping its records in a RowIterator.
 */
package com.aerospike.spark.sql.sources.v2

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

import com.aerospike.spark.sql.{AerospikeConfig, KeyRecordRDD, RowIterator}

class AerospikeReaderFactory(
  conf: AerospikeConfig,
  schema: StructType,
  sparkFilters: Array[Filter],
  requiredBins: Array[String])
  extends PartitionReaderFactory {

  override def createReader(partition: InputPartition):
        PartitionReader[InternalRow] = {
    val rdd = new KeyRecordRDD(conf, schema, requiredBins, sparkFilters)
    // The RDD is never run as a job here; only its compute method is called, for this one
    // partition.
    val keyRecordIterator = rdd.compute(partition)
    new RowIterator(keyRecordIterator, schema, conf, requiredBins)
  }
}
