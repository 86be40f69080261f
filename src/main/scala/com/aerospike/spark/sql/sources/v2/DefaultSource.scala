package com.aerospike.spark.sql.sources.v2

import java.util

import scala.collection.JavaConverters._

import com.aerospike.spark.sql.AerospikeConfig
import org.apache.spark.sql.connector.catalog.{SupportsRead, Table, TableCapability, TableProvider}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.connector.read._
import org.apache.spark.sql.sources.{DataSourceRegister, Filter}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap

/** The data source that Spark loads by spark.read.format("aerospike"), with the schema the caller gives. */
class DefaultSource extends TableProvider with DataSourceRegister {
  override def shortName(): String = "aerospike"

  override def supportsExternalMetadata(): Boolean = true

  override def inferSchema(options: CaseInsensitiveStringMap): StructType =
    throw new IllegalArgumentException("a read of format aerospike needs a schema: .schema(...)")

  override def getTable(schema: StructType, partitioning: Array[Transform],
                        properties: util.Map[String, String]): Table =
    new AerospikeTable(schema, new AerospikeConfig(properties.asScala.toMap))
}

class AerospikeTable(tableSchema: StructType, conf: AerospikeConfig) extends Table with SupportsRead {
  override def name(): String = s"${conf.namespace}.${conf.set}"
  override def schema(): StructType = tableSchema
  override def capabilities(): util.Set[TableCapability] = Set(TableCapability.BATCH_READ).asJava
  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder =
    new AerospikeScan(tableSchema, conf)
}

/** The scan builder, its scan and their batch, of the columns and filters that Spark hands over. */
class AerospikeScan(tableSchema: StructType, conf: AerospikeConfig) extends ScanBuilder
  with SupportsPushDownRequiredColumns with SupportsPushDownFilters with Scan with Batch {
  private var requiredSchema = tableSchema
  private var filters = Array.empty[Filter]

  /**
   * Hands the database the filters on bins only: the metadata columns, and nested fields, are no
   * bins. All go back to Spark too, which checks the rows after the scan.
   */
  override def pushFilters(filters: Array[Filter]): Array[Filter] = {
    val bins = tableSchema.fieldNames.toSet -- Set(conf.digestColumn, conf.ttlColumn, conf.generationColumn)
    this.filters = filters.filter(_.references.forall(bins))
    filters
  }

  override def pushedFilters(): Array[Filter] = filters

  override def pruneColumns(requiredSchema: StructType): Unit = this.requiredSchema = requiredSchema
  override def build(): Scan = this
  override def readSchema(): StructType = requiredSchema
  override def toBatch: Batch = this

  /** One partition a digest-modulo bucket; without buckets, one that reads all. */
  override def planInputPartitions(): Array[InputPartition] = conf.buckets match {
    case Some(n) => Array.tabulate[InputPartition](n)(AerospikePartition(n, _))
    case None => Array(AerospikePartition(-1, 0))
  }

  override def createReaderFactory(): PartitionReaderFactory =
    new AerospikeReaderFactory(conf, tableSchema, filters, requiredSchema.fieldNames)
}
