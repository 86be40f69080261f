/*
 * Checks JavaConverter.convertRowValue on one Catalyst row of seven columns. The columns cover an
 * array, a map with GeoJSON values, a struct with a null field, a date, a timestamp, a GeoJSON
 * string and a null long. Each column's expected Java value is listed in the same order.
 */
package com.aerospike.spark

import java.sql.{Date, Timestamp}

import scala.collection.JavaConverters._

import com.aerospike.spark.catalyst.JavaConverter
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, ArrayData, DateTimeUtils}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.Assert._
import org.junit.Test

class JavaConverterTest {
  @Test def convertsARowToJavaValues(): Unit = {
    def text(s: String) = UTF8String.fromString(s)
    val geo = """{"type":"Point","coordinates":[1.5,2.5]}"""
    val date = Date.valueOf("2024-05-06")
    // The timestamp has sub-millisecond digits, but the expected value is ts.getTime, so the test
    // expects those microseconds to be dropped.
    val ts = Timestamp.valueOf("2024-05-06 07:08:09.123456")
    val types = Seq(ArrayType(StringType), MapType(StringType, GeoJSONType), StructType.fromDDL("x STRING, n LONG"),
      DateType, TimestampType, GeoJSONType, LongType)
    val row = InternalRow(ArrayData.toArrayData(Array(text("a"), text("b"))),
      ArrayBasedMapData(Array(text("k")), Array(text(geo))), InternalRow(text("y"), null),
      DateTimeUtils.fromJavaDate(date), DateTimeUtils.fromJavaTimestamp(ts), text(geo), null)

    val values = types.indices.map(i => JavaConverter.convertRowValue(row, i, types(i)))
    // The struct comes back as a name-keyed map with its null field kept, and dates and timestamps
    // come back as epoch milliseconds.
    assertEquals(Seq(Seq("a", "b").asJava, Map("k" -> geo).asJava, Map("x" -> "y", "n" -> null).asJava,
      date.getTime, ts.getTime, geo, null), values)
  }
}
