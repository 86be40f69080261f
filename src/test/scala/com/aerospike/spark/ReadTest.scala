/*
 * Writes two records covering every column type in the schema, plus the metadata columns, then
 * reads them back through Spark. Record 1 has every bin and a 600-second expiration. Record 2 is
 * written twice, each time with a different bin. The rows are sorted by l, which puts record 1
 * first. A final direct partition read checks that only the requested bins are fetched.
 */
package com.aerospike.spark

import java.sql.{Date, Timestamp}

import scala.collection.JavaConverters._

import com.aerospike.client.{Bin, Key, Value}
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.TestSupport._
import com.aerospike.spark.sql.{AerospikeConfig, KeyRecordRDD}
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.Assert._
import org.junit.Test
import standin.StandInServer

class ReadTest {
  /**
   * The geo column is added with add because DDL can't name GeoJSONType.
   */
  private val schema = StructType.fromDDL("l LONG, i INT, s STRING, d DOUBLE, b BOOLEAN, bytes BINARY, " +
    "list ARRAY<STRING>, map MAP<STRING, LONG>, struct STRUCT<x: STRING, n: SHORT>, ts TIMESTAMP, " +
    "date DATE, __digest BINARY, __ttl INT, __generation INT").add("geo", GeoJSONType)

  @Test def readsEachBinIntoItsColumn(): Unit = {
    val server = StandInServer.start("127.0.0.1", 3101)
    val c = client(3101)
    val ts = Timestamp.valueOf("2024-05-06 07:08:09.123")
    val date = Date.valueOf("2024-05-06")
    val geo = """{"type":"Point","coordinates":[1.5,2.5]}"""
    val ttl = new WritePolicy
    // With 600 seconds to live, the __ttl read back must lie between 1 and 600.
    ttl.expiration = 600
    c.put(ttl, new Key("test", "all", 1), new Bin("l", 7L), new Bin("i", 8), new Bin("s", "text"),
      new Bin("d", 1.5), new Bin("b", true), new Bin("bytes", Array[Byte](1, 2)),
      new Bin("list", Seq("a", "b").asJava), new Bin("map", Map("k" -> 1L).asJava),
      new Bin("struct", Map("x" -> "y", "n" -> 2).asJava), new Bin("ts", ts.getTime),
      new Bin("date", date.getTime), new Bin("geo", Value.getAsGeoJSON(geo)))
    // The second put adds s to the same record, so the generation becomes 2. The test expects l to
    // survive and i to stay null.
    c.put(null, new Key("test", "all", 2), new Bin("l", 9L))
    c.put(null, new Key("test", "all", 2), new Bin("s", "again"))

    val rows = read(schema, 3101, "all").orderBy("l").collect()
    assertEquals(Row(7L, 8, "text", 1.5, true), Row.fromSeq(rows(0).toSeq.take(5)))
    assertArrayEquals(Array[Byte](1, 2), rows(0).getAs[Array[Byte]]("bytes"))
    assertEquals(Seq("a", "b"), rows(0).getAs[Seq[String]]("list"))
    assertEquals(Map("k" -> 1L), rows(0).getAs[Map[String, Long]]("map"))
    assertEquals(Row("y", 2.toShort), rows(0).getAs[Row]("struct"))
    assertEquals(Seq(ts, date, geo), Seq(rows(0)(9), rows(0)(10), rows(0)(14).toString))
    // A digest is 20 bytes, the length of a SHA-1 hash.
    assertEquals(20, rows(0).getAs[Array[Byte]]("__digest").length)
    assertTrue((1 to 600).contains(rows(0).getAs[Int]("__ttl")))
    assertEquals(Seq(1, 2), rows.map(_.getAs[Int]("__generation")).toSeq)
    assertEquals(Row(9L, null, "again"), Row.fromSeq(rows(1).toSeq.take(3)))
    // A record written without an expiration reports a TTL of -1.
    assertEquals(-1, rows(1).getAs[Int]("__ttl"))

    // Only the bins of the required columns are fetched.
    val bins = new KeyRecordRDD(new AerospikeConfig(options(3101, "all")), schema, Array("s", "l"),
      Array()).compute(AerospikePartition(-1, 0)).map(_.record.bins.keySet.asScala).toSet
    // Each record yields the bin-name set {s, l}, so the whole result is a single set.
    assertEquals(Set(Set("s", "l")), bins)
    server.stop()
  }
}
