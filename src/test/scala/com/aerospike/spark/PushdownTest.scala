package com.aerospike.spark

import scala.collection.JavaConverters._

import com.aerospike.client.{Bin, Key}
import com.aerospike.spark.TestSupport._
import com.aerospike.spark.sql.{AerospikeConfig, KeyRecordRDD}
import com.aerospike.spark.sql.predicate.ExpressionQueryFilter
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.StructType
import org.junit.Assert._
import org.junit.Test
import standin.StandInServer

class PushdownTest {
  private val schema = StructType.fromDDL("n LONG, s STRING, d DOUBLE, f BOOLEAN, t TIMESTAMP, " +
    "tags ARRAY<STRING>, st STRUCT<a: LONG>, dec DECIMAL(5, 1)")
  private val all = (0L until 10L).toList

  /** Starts a server of the build with ten records, n from 0 to 9; three of them lack the bin s. */
  private def serve(port: Int, build: String): StandInServer = {
    val server = StandInServer.start("127.0.0.1", port, build)
    val c = client(port)
    all.foreach { n =>
      val bins = Seq(new Bin("n", n), new Bin("d", n * 0.5), new Bin("f", n % 2 == 0), new Bin("t", n * 1000),
        new Bin("tags", Seq("x" + n, "y").asJava), new Bin("st", Map("a" -> n).asJava)) ++
        (if (n % 4 == 0) None else Some(new Bin("s", Seq("apple", "b.nana", "bXnana")((n % 3).toInt) + n)))
      c.put(null, new Key("test", "rows", n), bins: _*)
    }
    server
  }

  /** The n of each record that the database sends back for the filters. */
  private def sent(port: Int, filters: Filter*): Seq[Long] = sentFrom(port, AerospikePartition(-1, 0), filters: _*)

  private def sentFrom(port: Int, partition: AerospikePartition, filters: Filter*): Seq[Long] =
    new KeyRecordRDD(new AerospikeConfig(options(port, "rows")), schema, Array("n"), filters.toArray)
      .compute(partition).map(_.record.bins.get("n").asInstanceOf[Long]).toList.sorted

  private def matchesSparkAlone(port: Int, build: String): Unit = {
    val server = serve(port, build)
    val df = read(schema, port, "rows")
    val alone = spark.createDataFrame(df.collectAsList(), schema)
    Seq("n = 3", "n < 3", "n <= 3", "n > 7", "n >= 7", "n IN (1, 4, 11)", "s LIKE 'b.n%'", "s LIKE '%a2'",
      "s LIKE '%Xna%'", "s = 'apple6'", "s IS NULL", "s IS NOT NULL", "n > 2 AND d < 3.5", "n = 1 OR s = 'apple6'",
      "NOT n = 4", "NOT (n < 5 OR f)", "t >= timestamp '1970-01-01 00:00:05'", "tags = array('x2', 'y')",
      "st = named_struct('a', 3L)", "d = 1.5").foreach { q =>
      assertEquals(q, alone.filter(q).collect().map(_.toString).sorted.toSeq,
        df.filter(q).collect().map(_.toString).sorted.toSeq)
    }
    // The database sends back only the records that match.
    assertEquals(Seq(8L, 9L), sent(port, GreaterThan("n", 7L)))
    assertEquals(Seq(1L, 6L), sent(port, Or(EqualTo("n", 1L), EqualTo("s", "apple6"))))
    assertEquals(Seq(1L, 7L), sent(port, StringStartsWith("s", "b.n")))
    server.stop()
  }

  @Test def filterExpressionsOnANewServer(): Unit = matchesSparkAlone(3201, "5.2.0")

  @Test def predExpOnAnOldServer(): Unit = matchesSparkAlone(3202, "5.1.1")

  @Test def pushdownRules(): Unit = {
    for ((port, build) <- Seq(3203 -> "6.1.0", 3204 -> "4.9.0")) {
      val server = serve(port, build)
      // A side that can't be converted drops the whole And or Or, and In on that column.
      val dec = EqualTo("dec", BigDecimal(2.5))
      assertEquals(all, sent(port, Or(EqualTo("n", 1L), dec)))
      assertEquals(all, sent(port, And(EqualTo("n", 1L), dec)))
      assertEquals(all, sent(port, In("dec", Array(BigDecimal(2.5), BigDecimal(1)))))
      assertEquals(Seq(2L, 4L), sent(port, In("n", Array(2L, 4L))))
      // Each bucket's modulus term joins the filters: every match comes back once.
      val buckets = (0 until 4).map(i => sentFrom(port, AerospikePartition(4, i), GreaterThan("n", 5L), LessThan("n", 9L)))
      assertEquals(Seq(6L, 7L, 8L), buckets.flatten.sorted)
      server.stop()
    }

    // Filters on the digest, TTL and generation columns come first, in that order; the rest keep theirs.
    StandInServer.start("127.0.0.1", 3205)
    val rule = new ExpressionQueryFilter(new AerospikeConfig(options(3205, "rows")), AerospikePartition(-1, 0), schema)
    val (n, gen, ttl, digest, s) = (EqualTo("n", 1L), EqualTo("__generation", 2), LessThan("__ttl", 9),
      IsNotNull("__digest"), IsNull("s"))
    val both = Or(EqualTo("__ttl", 1), IsNull("__digest"))
    assertEquals(Seq(both, digest, ttl, gen, n, s), rule.reorderFilters(Seq(n, gen, ttl, both, digest, s)).toSeq)
  }
}
