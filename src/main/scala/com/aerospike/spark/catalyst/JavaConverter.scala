/*
 * Turns Spark Catalyst internal values into plain Java values for Aerospike: Java lists for
 * arrays, Java maps for maps and structs, Java strings for string and GeoJSON data, and
 * epoch-millisecond longs for dates and timestamps. convertRowValue picks a branch from the
 * column's Catalyst type. For nested types it calls convertArray, convertMap or convertStruct, and
 * these call each other and convertRowValue again to any depth. convertMapToSortedMap stands
 * apart: it turns an existing Java map into a list of entries ordered by key.
 */
package com.aerospike.spark.catalyst

import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.catalyst.util.MapData
import org.apache.spark.sql.catalyst.util.DateTimeUtils._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types._
import org.apache.spark.internal.Logging
import org.apache.spark.unsafe.types.UTF8String
import java.util.AbstractMap.SimpleEntry

import scala.collection.JavaConverters._

object JavaConverter extends Logging {

  def convertRowValue(row: InternalRow, index: Int, catalystType: DataType): Any = {

    // The null check runs before any typed getter, so a null cell gives null instead of a default
    // primitive such as 0.
    if (row.isNullAt(index)) {
      null
    }
    else {
      catalystType match {
        case ArrayType(elementType, _) => convertArray(row.getArray(index).
          copy(), elementType)
        case MapType(keyType, valueType, _) => convertMap(row.getMap(index).
          copy(), keyType, valueType)
        case s @ StructType(_) => convertStruct(row.getStruct(index, s.fields.
          length).copy(), s.fields)
        // String and GeoJSON are serialized the same way
        case StringType | GeoJSONType => row.getString(index)
        // Aerospike does not support Date or Timestmap types so default to long
        // Return as epoch as longs
        case DateType => toJavaDate(row.getInt(index)).getTime()
        // Catalyst timestamps are microseconds, and getTime gives milliseconds, so sub-millisecond
        // precision is dropped: 1,500,000 µs becomes 1500.
        case TimestampType => toJavaTimestamp(row.getLong(index)).getTime()
        // Any type not matched above is returned as Spark's row getter gives it, with no
        // conversion.
        case _ => row.get(index, catalystType)
      }
    }
  }

  def convertStringArray(array: ArrayData): Seq[String] = {
    // Each UTF8String is turned into a Java String so no Spark-internal string type reaches the
    // output.
    array.toSeq[UTF8String](StringType).map(element => element.toString())
  }

  def convertToAerospikeDate(catalystDate: SQLDate): Long = {
    toJavaDate(catalystDate).getTime()
  }

  def convertDateArray(array: ArrayData): Seq[Long] = {
    array.toSeq[SQLDate](DateType).map(element => convertToAerospikeDate(element))
  }

  def convertToAerospikeTimeStamp(catalystTimestamp: SQLTimestamp): Long = {
    toJavaTimestamp(catalystTimestamp).getTime()
  }

  def convertTimestampArray(array: ArrayData): Seq[Long] = {
    array.toSeq[SQLTimestamp](TimestampType).map(element =>
      convertToAerospikeTimeStamp(element))
  }

  /**
   * The result is a java.util.List for every element type, and nested arrays, maps and structs are
   * converted element by element through recursion.
   */
  def convertArray(array: ArrayData, elementType: DataType): Any = {
    elementType match {
      case ArrayType(innerType, _) => array.toSeq[ArrayData](elementType).
        map(element => convertArray(element, innerType)).asJava
      case MapType(keyType, valueType, _) => array.toSeq[MapData](elementType).
        map(element => convertMap(element, keyType, valueType)).asJava
      case s @ StructType(_) => array.toSeq[InternalRow](elementType).
        map(element => convertStruct(element, s.fields)).asJava
      // handled specially for efficiency
      case StringType | GeoJSONType => convertStringArray(array).asJava
      case DateType => convertDateArray(array).asJava
      case TimestampType => convertTimestampArray(array).asJava
      // All the rest
      case _ => array.toSeq[AnyRef](elementType).asJava
    }

  }

  /**
   * The entries are copied into a TreeMap, which orders them by the keys' natural ordering, so all
   * keys must be mutually Comparable. For example, {b->2, a->1} comes out as the list [a=1, b=2].
   */
  def convertMapToSortedMap[U, V](
    map:        java.util.Map[U, V]): java.util.List[java.util.Map.Entry[Object, Object]] = {
    val sortedMap = new java.util.TreeMap[U, V]()
    map.entrySet().forEach(item => sortedMap.put(item.getKey, item.getValue))

    val list = new java.util.ArrayList[java.util.Map.Entry[Object, Object]]()
    sortedMap.entrySet().forEach(item =>
      list.add(new SimpleEntry(item.getKey, item.getValue).
        asInstanceOf[java.util.Map.Entry[Object, Object]]))
    list
  }

  def convertMap(map: MapData, keyType: DataType, valueType: DataType): java.util.Map[Any, Any] = {
    // First get the appropriately typed sequence for keys and values.
    val keys: Seq[Any] = keyType match {
      case ArrayType(innerType, _) => map.keyArray().toSeq[ArrayData](keyType).
        map(element => convertArray(element, innerType))
      case MapType(innerKeyType, innerValueType, _) => map.keyArray().
        toSeq[MapData](keyType).map(element => convertMap(element,
        innerKeyType, innerValueType))
      case s @ StructType(_) => map.keyArray().toSeq[InternalRow](s).
        map(element => convertStruct(element, s.fields))
      // handled specially for efficiency
      case StringType | GeoJSONType => convertStringArray(map.keyArray())
      case DateType => convertDateArray(map.keyArray())
      case TimestampType => convertTimestampArray(map.keyArray())
      // All the rest
      case _ => map.keyArray().toSeq[AnyRef](keyType)
    }

    val values: Seq[Any] = valueType match {
      case ArrayType(innerType, _) => map.valueArray().toSeq[ArrayData](valueType).
        map(element => convertArray(element, innerType))
      case MapType(innerKeyType, innerValueType, _) => map.valueArray().
        toSeq[MapData](valueType).map(element => convertMap(element,
        innerKeyType, innerValueType))
      case s @ StructType(_) => map.valueArray().toSeq[InternalRow](s).
        map(element => convertStruct(element, s.fields))
      // handled specially for efficiency
      case StringType | GeoJSONType => convertStringArray(map.valueArray())
      case DateType => convertDateArray(map.valueArray())
      case TimestampType => convertTimestampArray(map.valueArray())
      // All the rest
      case _ => map.valueArray().toSeq[AnyRef](valueType)
    }

    // Pairs are zipped by index up to numElements. If two converted keys are equal, the later pair
    // replaces the earlier one in the Map.
    val kvPairs = for(i <- 0 until map.numElements()) yield {
      keys(i) -> values(i)
    }
    Map(kvPairs: _*).asJava

  }

  def convertStruct(row: InternalRow, fields: Seq[StructField]): java.util.Map[String, Any] = {
    // Field i describes row position i, so fields must have at least numFields entries. The map is
    // keyed by field name, so a repeated name keeps only its last value.
    val kvPairs = for(i <- 0 until row.numFields) yield {
      if (row.isNullAt(i)) fields(i).name -> null
      else fields(i).name -> convertRowValue(row, i, fields(i).dataType)
    }
    Map(kvPairs: _*).asJava
  }

}
