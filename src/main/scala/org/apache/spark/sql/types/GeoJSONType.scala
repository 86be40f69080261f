package org.apache.spark.sql.types

import org.apache.spark.unsafe.types.UTF8String

/** A GeoJSON column: Catalyst holds its values as strings, and they read back as the GeoJSON text. */
class GeoJSONType extends UserDefinedType[GeoJSON] {
  override def sqlType: DataType = StringType
  override def serialize(obj: GeoJSON): Any = UTF8String.fromString(obj.json)
  override def deserialize(datum: Any): GeoJSON = GeoJSON(datum.toString)
  override def userClass: Class[GeoJSON] = classOf[GeoJSON]
}

object GeoJSONType extends GeoJSONType

/** A GeoJSON value of a row: its text. */
@SQLUserDefinedType(udt = classOf[GeoJSONType])
case class GeoJSON(json: String) {
  override def toString: String = json
}
