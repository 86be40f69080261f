package com.aerospike.spark.sql

import scala.collection.mutable.ArrayBuffer

import com.aerospike.client.query.KeyRecord
import com.aerospike.spark.sql.predicate.{ExpressionQueryFilter, PredExpQueryFilter}
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.ServerConfigProbeUtil
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

/**
 * Reads the key-records of one partition. It is built on executors, where no SparkContext exists,
 * so it is no RDD of Spark's.
 */
class KeyRecordRDD(conf: AerospikeConfig, schema: StructType, requiredBins: Array[String],
                   sparkFilters: Array[Filter]) {

  def compute(partition: InputPartition): Iterator[KeyRecord] = {
    val part = partition.asInstanceOf[AerospikePartition]
    val probe = AerospikeConnection.getClient(conf)
    val expressions = try ServerConfigProbeUtil.isFilterExpressionSupported(probe) finally probe.close()
    val filter =
      if (expressions) new ExpressionQueryFilter(conf, part, schema)
      else new PredExpQueryFilter(conf, part, schema)
    filter.setPolicyFilter(sparkFilters)
    val records = ArrayBuffer[KeyRecord]()
    // The filter's own client scans with the policy that the filter set.
    try filter.client.scanAll(filter.client.scanPolicyDefault, conf.namespace, conf.set,
      (key, record) => records += new KeyRecord(key, record), requiredBins: _*)
    finally filter.client.close()
    records.iterator
  }
}
