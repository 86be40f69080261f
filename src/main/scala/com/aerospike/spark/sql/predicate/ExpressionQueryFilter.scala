package com.aerospike.spark.sql.predicate

import java.sql.Timestamp

import com.aerospike.spark.sql.{AerospikeConfig, TypeConverter}
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.PredicateUtilities
import com.aerospike.client.Value
import com.aerospike.client.exp.Exp
import org.apache.spark.internal.Logging
import org.apache.spark.sql.Row
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._
import scala.collection.mutable

class ExpressionQueryFilter(config: AerospikeConfig, partition: AerospikePartition, schema: StructType)
  extends AerospikePolicyFilter(config, partition, schema) with Logging {

  /**
   * Converts the spark filters (together with the partition modulus expression) into a single
   * Aerospike filter expression and sets it on the client's default scan policy.
   */
  override def setPolicyFilter(sparkFilters: Traversable[Filter]): Unit = {
    val moduloExpression = getModulusPredicate(partition) match {
      // A Left result gives no modulus term, and the scan is then limited only by the spark
      // filters.
      case Left(exp) => None
      case Right(value) => value
    }

    val expressions = mutable.ArrayBuffer[Exp]()
    if (moduloExpression.isDefined) expressions+=moduloExpression.get

    // With null or empty filters, only the modulus term (if any) is pushed.
    if (sparkFilters != null && sparkFilters.nonEmpty) {
      logInfo(" received filters : " + sparkFilters.mkString(" |"))
      val convertedFilters = reorderFilters(sparkFilters)
        .map {sFilter => filterToExpression(sFilter)}
        .filter(_.nonEmpty)
        .toSeq
      // Filters that could not be converted were removed above, so get cannot fail here.
      convertedFilters.foreach(exp => expressions += exp.get)
    }

    // With no terms, the policy is left untouched. A single term is built on its own. Several
    // terms are and-ed, so the modulus plus two filters gives and(mod, f1, f2).
    val finalExpression = expressions.size match {
      case 0 => None
      case 1 => Some(Exp.build(expressions(0)))
      case _ => Some(Exp.build(Exp.and(expressions.toArray:_*)))
    }

    // Nothing is written when there are no terms, so the default scan policy keeps whatever
    // filterExp it already has.
    if (finalExpression.isDefined)
      // This sets the client's default scan policy, so every scan that uses that default gets this
      // expression.
      client.scanPolicyDefault.filterExp = finalExpression.get
  }

  private def filterToExpression(filter: Filter): Option[Exp] = {
    def dt(attribute: String): DataType = {
      // StructType.apply throws IllegalArgumentException when the column is not in the schema.
      schema(attribute).dataType
    }
    logInfo(s" Processing spark filter ${filter}")
    filter match {
      case EqualTo(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        // The comparison is pushed only when both the column type and the value can be converted.
        // Otherwise the filter is dropped.
        if (binType.isDefined && expressionValue.isDefined) Some(Exp.eq(binType.get, expressionValue.get))
        else None
      }
      case EqualNullSafe(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined)
          // Null-safe equality also requires the bin to exist.
          Some(Exp.and(Exp.eq(binType.get, expressionValue.get), Exp.binExists(attribute)))
        else None
      }
      case GreaterThanOrEqual(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined) Some(Exp.ge(binType.get, expressionValue.get))
        else None
      }
      case GreaterThan(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined) Some(Exp.gt(binType.get, expressionValue.get))
        else None
      }
      case LessThanOrEqual(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined) Some(Exp.le(binType.get, expressionValue.get))
        else None
      }
      case LessThan(attribute, value) => {
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        val expressionValue = sparkValueToExpressionValue(value, schema(attribute).dataType)
        if (binType.isDefined && expressionValue.isDefined) Some(Exp.lt(binType.get, expressionValue.get))
        else None
      }
      case StringStartsWith(attribute, value) =>
        // Prefix, suffix and contains matching are pushed only for string columns.
        if (dt(attribute).equals(StringType)) {
          sparkValueToExpressionValue(value, dt(attribute)) match {
            case Some(exp) =>
              val startsWithRegex = PredicateUtilities.getStartsWith(value)
              Some(Exp.regexCompare(startsWithRegex, 2, Exp.stringBin(attribute)))
            // If the value cannot be converted, only the presence of the bin is checked.
            case None => Some(Exp.binExists(attribute))
          }
        }
        else None
      case StringEndsWith(attribute, value) =>
        if (dt(attribute).equals(StringType)) {
          sparkValueToExpressionValue(value, dt(attribute)) match {
            case Some(exp) =>
              val endsWith: String = PredicateUtilities.getEndsWith(value)
              Some(Exp.regexCompare(endsWith, 2, Exp.stringBin(attribute)))
            case None => Some(Exp.binExists(attribute))
          }
        }
        else None
      case StringContains(attribute, value) =>
        if (schema(attribute).dataType.equals(StringType)) {
          sparkValueToExpressionValue(value, schema(attribute).dataType) match {
            case Some(exp) =>
              val contains = PredicateUtilities.getContains(value)
              Some(Exp.regexCompare(contains, 2,Exp.stringBin(attribute)))
            case None => Some(Exp.binExists(attribute))
          }
        }
        else None
      case IsNotNull(attribute) => Some(Exp.binExists(attribute))
      // A null column is treated as a missing bin.
      case IsNull(attribute) => Some(Exp.not(Exp.binExists(attribute)))

      // Both sides must convert. If either cannot, the whole conjunction is dropped and never
      // half-applied, so a filter like And(a = 1, unsupported) pushes nothing.
      case And(left, right) =>
        val leftQualifiers = filterToExpression(left)
        val rightQualifiers = filterToExpression(right)
        if (leftQualifiers.nonEmpty && rightQualifiers.nonEmpty)
          Some(Exp.and(leftQualifiers.get, rightQualifiers.get))
        else None
      case Or(left, right) =>
        val leftQualifiers = filterToExpression(left)
        val rightQualifiers = filterToExpression(right)
        (leftQualifiers, rightQualifiers) match {
          case (Some(l), Some(r)) => Some(Exp.or(l, r))
          // Both sides must convert: one side alone would lose the rows that match only the other.
          case _ => None
        }

      case In(attribute, value) =>
        // In values that cannot be converted are discarded one by one. With no values left, the
        // filter is dropped. One value becomes a plain eq, and several become an or of eqs, so
        // In(a, [1, 2, 3]) gives or(eq(a, 1), eq(a, 2), eq(a, 3)).
        val expressions = value.toList.map(x => sparkValueToExpressionValue(x, dt(attribute))).filter(_.nonEmpty)
          .map(_.get)
        val binType = sparkColumnToExpressionBinType(dt(attribute), attribute)
        if (binType.isDefined) {
          expressions.size match {
            case 0 => None
            case 1 => Some(Exp.eq(binType.get,expressions.head))
            case _ => Some(Exp.or(expressions.map(exp => Exp.eq(binType.get,exp)).toArray:_*))
          }
        }
        else None

      case Not(filter) =>
        val childExpression = filterToExpression(filter)
        if (childExpression.nonEmpty) Some(Exp.not(childExpression.get))
        else None
      // Filter kinds that are not listed are never pushed down.
      case _ => None
    }
  }

  /**
   * Map spark data types to Aerospike expression Values
   * Expression Data Types	 Value
   * Exp.Type.NIL	         Unknown value. Usually returned if the bin does not exists.
   * Exp.Type.BOOL	       java.lang.Boolean
   * Exp.Type.INT	         java.lang.Short, java.lang.Integer, java.lang.Long
   * Exp.Type.STRING	     java.lang.String
   * Exp.Type.LIST	       java.util.List
   * Exp.Type.MAP	         java.util.Map
   * Exp.Type.BLOB	       byte[]
   * Exp.Type.FLOAT	       java.lang.Float, java.lang.Double
   * Exp.Type.GEO	         com.aerospike.client.query.Filter.Geo
   *
   * @param value     Any value that Spark passes in as part of the pushdown
   * @param sparkType The Spark data type for that value, passed in to assist conversion
   * @return the expression value, or None if the type can't be converted
   */
  private def sparkValueToExpressionValue(value: Any, sparkType: DataType): Option[Exp] = {
    //We allow nulls for filtering in this converter
    if (Option(value).isEmpty) if (sparkType != NullType) return Some(Exp.nil)
    // A null value only gets past the early return when the type is NullType, and that case also
    // yields nil.
    sparkType match {
      case BinaryType => Some(Exp.`val`(value.asInstanceOf[Array[Byte]]))
      case NullType => Some(Exp.nil)
      case BooleanType => Some(Exp.`val`(value.asInstanceOf[Boolean]))
      // Short and int values are widened to long, to match the int bin used for these types.
      case ShortType | IntegerType | LongType => Some(Exp.`val`(value.asInstanceOf[Number].longValue()))
      case FloatType | DoubleType => Some(Exp.`val`(value.asInstanceOf[Number].doubleValue()))
      // Timestamps are compared as epoch milliseconds against an int bin, and dates are handled
      // the same way.
      case TimestampType => Some(Exp.`val`(value.asInstanceOf[Timestamp].getTime))
      case DateType => Some(Exp.`val`(value.asInstanceOf[java.sql.Date].getTime))
      case StringType => Some(Exp.`val`(value.toString))
      case GeoJSONType => Some(Exp.geo(value.toString))
      case at: ArrayType =>
        val elementType = at.elementType
        // Spark hands an array value as a Seq.
        val arrayValue = value.asInstanceOf[Seq[Any]]
        val result = new Array[Any](arrayValue.size)
        // A nested element that cannot be converted makes get throw NoSuchElementException. It is
        // not skipped.
        arrayValue.zipWithIndex.foreach { case (e, i) => result(i) = sparkValueToLiteral(e,elementType).get }
        Some(Exp.`val`(result.toList.asJava))
      case st: StructType =>
        // Encode a struct as a map
        // Spark hands a struct value as a Row.
        val row = value.asInstanceOf[Row]
        val kvPairs = for {i <- 0 until row.length} yield {
          // Null struct fields are encoded as null rather than converted.
          if (row.get(i) == null) (st.fields(i).name, null)
          else (st.fields(i).name, sparkValueToLiteral(row.get(i), st.fields(i).dataType).get)
        }
        // A struct becomes a map keyed by field name, which matches the mapBin used for StructType
        // columns.
        Some(Exp.`val`(Map(kvPairs: _*).asJava))

      case mt: MapType =>
        val keyType = mt.keyType
        val valueType = mt.valueType
        // Spark hands a map value as a Scala Map.
        val mapValue = value.asInstanceOf[scala.collection.Map[Any, Any]]
        val keys = mapValue.keys.toArray
        val values = mapValue.values.toArray
        val convertedKeys = keys.map(sparkValueToLiteral(_,keyType).get )
        val convertedValues = values.map(sparkValueToLiteral(_,valueType).get)
        // Keys and values are paired by index, as keys and values of the same Map iterate in one
        // order.
        val m = for ((k, v) <- convertedKeys.zip(convertedValues)) yield k -> v
        // If two keys convert to equal values, toMap keeps only the last pair.
        Some(Exp.`val`(m.toMap.asJava))

      case _ =>
        logWarning(s"Not able to push ${sparkType} with value ${value}  to database.")
        None
    }
  }

  /**
   * Converts a value nested in an array, struct or map filter value to the plain value that a list
   * or map literal holds: an expression can't be packed into one.
   */
  private def sparkValueToLiteral(value: Any, sparkType: DataType): Option[Any] = (value, sparkType) match {
    case (null, _) => Some(null)
    // Dates and timestamps as epoch milliseconds, as for an int bin.
    case (_, ShortType | IntegerType | LongType | TimestampType | DateType) => Some(TypeConverter.convertToLong(value))
    case (_, FloatType | DoubleType) => Some(value.asInstanceOf[Number].doubleValue())
    case (_, StringType) => Some(value.toString)
    case (_, GeoJSONType) => Some(Value.getAsGeoJSON(value.toString))
    case (_, BinaryType | BooleanType) => Some(value)
    case (_, at: ArrayType) => Some(value.asInstanceOf[Seq[Any]].map(sparkValueToLiteral(_, at.elementType).get).asJava)
    case (_, st: StructType) => val row = value.asInstanceOf[Row]
      Some(st.fields.indices.map(i => st.fields(i).name -> sparkValueToLiteral(row.get(i), st.fields(i).dataType).get).toMap.asJava)
    case (_, mt: MapType) => Some(value.asInstanceOf[scala.collection.Map[Any, Any]].map { case (k, v) =>
      sparkValueToLiteral(k, mt.keyType).get -> sparkValueToLiteral(v, mt.valueType).get }.asJava)
    case _ => logWarning(s"Not able to push ${sparkType} with value ${value}  to database."); None
  }

  /**
   * Map Spark SQL DataTypes to Aerospike bin types
   *
   * Aerospike bin types
   *
   * Exp.Type.NIL	Unknown value. Usually returned if the bin does not exists.
   * Exp.Type.BOOL	boolean
   * Exp.Type.INT	long
   * Exp.Type.STRING	string
   * Exp.Type.LIST	java.util.List
   * Exp.Type.MAP	java.util.Map
   * Exp.Type.BLOB	byte[]
   * Exp.Type.FLOAT	double
   * Exp.Type.GEO	java.lang.String
   *
   * @return if translation exists, a valid Aerospike Bin type
   *         else None
   */
  private def sparkColumnToExpressionBinType(sparkType: DataType, binName: String): Option[Exp] = {
    sparkType match {
      case BinaryType => Some(Exp.blobBin(binName))
      case BooleanType => Some(Exp.bin(binName,Exp.Type.BOOL))
      case ShortType | IntegerType | LongType => Some(Exp.intBin(binName))
      case FloatType | DoubleType => Some(Exp.floatBin(binName))
      case TimestampType => Some(Exp.intBin(binName))
      case DateType => Some(Exp.intBin(binName))
      case StringType => Some(Exp.stringBin(binName))
      case GeoJSONType => Some(Exp.geoBin(binName))
      case a: ArrayType => Some(Exp.listBin(binName))
      case m: StructType => Some(Exp.mapBin(binName))
      case m: MapType => Some(Exp.mapBin(binName))
      // An unmapped column type makes every comparison on that column drop out.
      case _ => logWarning(s"Couldn't convert spark column ${binName} with datatype ${sparkType} to Aerospike bin type"); None
    }
  }
}
