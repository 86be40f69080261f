/*
 * Writes three records directly with a client, then reads them through the aerospike format with
 * an explicit schema. The filter age > 30 keeps Cid and Ann, and the output is ordered by name.
 * The schema includes the __generation metadata column, which is filled from each record's
 * generation.
 */
package com.aerospike.spark

import com.aerospike.client.{AerospikeClient, Bin, Host, Key}
import com.aerospike.client.policy.ClientPolicy
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import standin.StandInServer

/** Puts a few records into the stand-in server and reads them back through Spark with a filter. */
object Example {
  def main(args: Array[String]): Unit = {
    val server = StandInServer.start("127.0.0.1", 3000)
    val client = new AerospikeClient(new ClientPolicy, new Host("127.0.0.1", 3000))
    Seq(("Ann", 34L), ("Bob", 27L), ("Cid", 45L)).foreach { case (name, age) =>
      client.put(null, new Key("test", "people", name), new Bin("name", name), new Bin("age", age))
    }
    val spark = SparkSession.builder().master("local[2]").appName("example")
      .config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.ui.enabled", "false").getOrCreate()
    val schema = StructType(Seq(StructField("name", StringType), StructField("age", LongType),
      StructField("__generation", IntegerType)))
    spark.read.format("aerospike").schema(schema)
      .option("aerospike.seedhost", "127.0.0.1").option("aerospike.port", "3000")
      .option("aerospike.namespace", "test").option("aerospike.set", "people")
      .load().filter("age > 30").orderBy("name").show()
    // Spark stops before the server, since the session may still hold connections to it.
    spark.stop()
    server.stop()
  }
}
