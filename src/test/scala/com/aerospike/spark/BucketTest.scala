/*
 * Checks the partitioning on two server builds, so that both filter paths are exercised. The test
 * writes 100 records and reads them in four buckets. Every bucket must be non-empty, and together
 * they must hold each n exactly once. Without the buckets option the read has one partition and
 * all 100 rows.
 */
package com.aerospike.spark

import com.aerospike.client.{Bin, Key}
import com.aerospike.spark.TestSupport._
import org.apache.spark.sql.types.StructType
import org.junit.Assert._
import org.junit.Test
import standin.StandInServer

class BucketTest {
  @Test def eachRecordComesBackOnceFromFourBuckets(): Unit = {
    // A new server takes the modulus as a filter expression, an old one as PredExp.
    for ((port, build) <- Seq(3102 -> "6.1.0", 3103 -> "4.9.0")) {
      val server = StandInServer.start("127.0.0.1", port, build)
      val c = client(port)
      (0L until 100L).foreach(n => c.put(null, new Key("test", "nums", n), new Bin("n", n)))
      val schema = StructType.fromDDL("n LONG")

      val buckets = read(schema, port, "nums", "aerospike.buckets" -> "4").rdd
      assertEquals(4, buckets.getNumPartitions)
      // Each partition collapses into one list, giving one list per bucket.
      val perBucket = buckets.mapPartitions(rows => Iterator(rows.map(_.getLong(0)).toList)).collect()
      assertTrue(perBucket.forall(_.nonEmpty))
      // Sorting the flattened lists and comparing them to 0..99 catches both lost and duplicated
      // records.
      assertEquals((0L until 100L).toList, perBucket.flatten.sorted.toList)

      assertEquals(1, read(schema, port, "nums").rdd.getNumPartitions)
      assertEquals(100, read(schema, port, "nums").count())
      server.stop()
    }
  }
}
