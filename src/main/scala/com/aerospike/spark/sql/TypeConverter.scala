/*
 * Converts values between the database's Java types and Spark Catalyst's internal forms.
 * convertToLong feeds numeric filters, and toCatalyst builds row values. Lists, maps and structs
 * are converted recursively, element by element.
 */
package com.aerospike.spark.sql

import scala.collection.JavaConverters._

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, DateTimeUtils, GenericArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

object TypeConverter {
  /** Integers as they are; dates and timestamps as epoch milliseconds, as JavaConverter stores them. */
  def convertToLong(value: Any): Long = value match {
    case d: java.util.Date => d.getTime
    case n: Number => n.longValue
  }

  /** A bin's value as Catalyst holds its column's type; a value of another type reads as null. */
  def toCatalyst(value: Any, dataType: DataType): Any = (value, dataType) match {
    // Narrowing follows Java rules, so Long 70000 read as ShortType gives 4464.
    case (n: Number, LongType) => n.longValue
    case (n: Number, IntegerType) => n.intValue
    case (n: Number, ShortType) => n.shortValue
    case (n: Number, DoubleType) => n.doubleValue
    case (n: Number, FloatType) => n.floatValue
    case (b: java.lang.Boolean, BooleanType) => b
    case (b: Array[Byte], BinaryType) => b
    case (s: String, StringType) => UTF8String.fromString(s)
    // Any non-null value is stored as its toString text, which is the JSON for a GeoJSON value.
    case (g, GeoJSONType) if g != null => UTF8String.fromString(g.toString)
    // The number is taken as epoch milliseconds. DateTimeUtils turns it into Catalyst's
    // microseconds.
    case (n: Number, TimestampType) => DateTimeUtils.fromJavaTimestamp(new java.sql.Timestamp(n.longValue))
    case (n: Number, DateType) => DateTimeUtils.fromJavaDate(new java.sql.Date(n.longValue))
    // An element that doesn't match elementType becomes null, and the rest of the list is kept.
    case (l: java.util.List[_], ArrayType(elementType, _)) =>
      new GenericArrayData(l.asScala.map(toCatalyst(_, elementType)))
    case (m: java.util.Map[_, _], MapType(keyType, valueType, _)) =>
      ArrayBasedMapData(m, toCatalyst(_, keyType), toCatalyst(_, valueType))
    // Struct fields are looked up by name, so a missing key gives a null field.
    case (m: java.util.Map[_, _], s: StructType) =>
      InternalRow.fromSeq(s.fields.map(f => toCatalyst(m.get(f.name), f.dataType)))
    // Null values and mismatched pairs, such as a String under LongType, end up here.
    case _ => null
  }
}
