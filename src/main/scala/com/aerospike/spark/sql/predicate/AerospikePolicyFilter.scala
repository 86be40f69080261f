package com.aerospike.spark.sql.predicate

import com.aerospike.client.exp.Exp
import com.aerospike.client.query.PredExp
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.ServerConfigProbeUtil
import org.apache.spark.internal.Logging
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType

import scala.collection.mutable.ArrayBuffer

abstract class AerospikePolicyFilter(config: AerospikeConfig,
                                     partition: AerospikePartition,
                                     schema: StructType) extends Logging {

  val client = AerospikeConnection.getClient(config)

  /**
   * Convert and set the spark filters to whatever filters a subclass supports.
   * @param sparkFilters array of filters from catalyst
   */
  def setPolicyFilter(sparkFilters: Traversable[Filter])

  /**
   * Sort the filters such that filters that use the priority columns come first in the list,
   * in the order of the priority columns.
   */
  def reorderFilters(filters: Traversable[Filter], priorityColumns: Array[String] = Array(
    config.digestColumn,
    config.ttlColumn,
    config.generationColumn)): Array[Filter] = {
    // Move filters on the priority columns to the front of the line.
    logDebug(s"filters before reordering : ${filters.mkString(" | ")}")
    val orderedFilters = new ArrayBuffer[Filter]()
    val map = filters.map(f => { (f, f.references.toSet)}).toMap
    logDebug(s"map => $map")
    var workingSet = filters
    priorityColumns.foreach { col =>
      // partition keeps the input order. A filter that references several priority columns goes
      // with the first of them in priorityColumns, since it leaves workingSet once taken.
      val (withFilter, withoutFilter) = workingSet.partition(f => map(f).contains(col))
      orderedFilters.appendAll(withFilter)
      workingSet = withoutFilter
    }
    // append the remaining filters
    orderedFilters.appendAll(workingSet)
    logDebug(s"filters after reordering : ${orderedFilters.mkString(" | ")}")
    orderedFilters.toArray
  }

  def getModulusPredicate(partition: AerospikePartition): Either[Seq[PredExp], Option[Exp]] ={
    // Left carries PredExp for servers without filter expressions; Right carries an Exp otherwise.
    val filterSupported = ServerConfigProbeUtil.isFilterExpressionSupported(client)
      partition.bucketSize match {
        // -1 marks a partition without buckets, so every record matches.
        case -1 => // No bucket size, so no modulus predicate is set
          logInfo(s"partition $partition modulus predicate is empty")
          if (!filterSupported) Left(Seq.empty)
          else Right(None)

        case _ =>
          if (!filterSupported) {
            // PredExp is postfix: both operands come before integerEqual, so this order is
            // required. With bucketSize 4 and bucketId 2, only records whose digest modulo 4
            // equals 2 are read.
            Left(Seq(PredExp.recDigestModulo(partition.bucketSize),
              PredExp.integerValue(partition.bucketId),
              PredExp.integerEqual()))
          }
          else {
            val modulusExpression = Exp.eq(
                Exp.digestModulo(partition.bucketSize),
                Exp.`val`(partition.bucketId))
            Right(Some(modulusExpression))
          }
      }
    }
  }
