/*
 * Turns a partition's key-records into Catalyst rows, one row per next(). Each row has a value for
 * every required column, in requiredBins order. Metadata columns come from the key or record, and
 * other columns from the bins. Every value passes through TypeConverter.toCatalyst with its schema
 * type, and get() returns the row that the last next() built.
 */
package com.aerospike.spark.sql

import com.aerospike.client.query.KeyRecord
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.connector.read.PartitionReader
import org.apache.spark.sql.types.StructType

/** Turns key-records into rows of the required columns, with the types that the schema gives. */
class RowIterator(keyRecords: Iterator[KeyRecord], schema: StructType, conf: AerospikeConfig,
                  requiredBins: Array[String]) extends PartitionReader[InternalRow] {
  private var row: InternalRow = _

  /**
   * Once the records run out, next returns false and leaves the previous row in place.
   */
  override def next(): Boolean = keyRecords.hasNext && {
    val keyRecord = keyRecords.next()
    row = InternalRow.fromSeq(requiredBins.map { name =>
      val value = name match {
        case conf.digestColumn => keyRecord.key.digest
        case conf.ttlColumn => keyRecord.record.getTimeToLive
        case conf.generationColumn => keyRecord.record.generation
        // A bin the record lacks reads as null, and toCatalyst keeps it null.
        case _ => keyRecord.record.bins.get(name)
      }
      TypeConverter.toCatalyst(value, schema(name).dataType)
    })
    true
  }

  override def get(): InternalRow = row

  override def close(): Unit = ()
}
