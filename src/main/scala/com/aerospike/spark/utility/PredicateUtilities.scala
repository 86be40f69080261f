package com.aerospike.spark.utility

import com.aerospike.client.query.PredExp
import com.aerospike.spark.sql.TypeConverter
import org.apache.spark.sql.types._

object PredicateUtilities {
  // The variables that list and map iterate-or bind to each element in turn.
  val listIterVar = "listIterVar"
  val mapIterVar = "mapIterVar"

  /** The value with its regex characters escaped, so that it matches only itself. */
  private def escape(value: String): String = value.replaceAll("""([\\.\[\]{}()*+?^$|])""", """\\$1""")

  def getStartsWith(value: String): String = "^" + escape(value)
  def getEndsWith(value: String): String = escape(value) + "$"
  def getContains(value: String): String = escape(value)
  def getStringEquals(value: String): String = "^" + escape(value) + "$"

  /** The bin of the attribute, read as the value's type. */
  def getFieldExpr(attribute: String, value: Any): Option[PredExp] = value match {
    case _: String => Some(PredExp.stringBin(attribute))
    case _: Int | _: Long | _: Short | _: java.util.Date => Some(PredExp.integerBin(attribute))
    case _ => None
  }

  /** The bin and the value for the column's type; nothing for a type that PredExp can't compare. */
  def valToPredicateExp(attribute: String, value: Any, schema: StructType): Seq[PredExp] =
    schema(attribute).dataType match {
      case ShortType | IntegerType | LongType | TimestampType | DateType =>
        Seq(PredExp.integerBin(attribute), PredExp.integerValue(TypeConverter.convertToLong(value)))
      case StringType => Seq(PredExp.stringBin(attribute), PredExp.stringValue(value.toString))
      case _ => Seq.empty
    }
}
