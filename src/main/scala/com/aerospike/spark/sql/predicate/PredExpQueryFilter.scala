/*
 * Translates Spark pushdown filters into Aerospike predicate expressions and installs them on the
 * client's default scan policy for one partition. setPolicyFilter builds a list of blocks: first
 * the partition's modulus block, if any, then one block per filter from filterToPredicates.
 * filterToPredicates recurses through And, Or and In and hands scalar equality to
 * equalFilterToPredicates. Expressions are laid out in postfix order, so each block's operands
 * come before its operator, and the blocks are joined by one trailing and. Filters that yield no
 * expressions add nothing to the pushed predicate.
 */
package com.aerospike.spark.sql.predicate

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.sources.And
import org.apache.spark.sql.sources.EqualTo
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.sources.GreaterThan
import org.apache.spark.sql.sources.GreaterThanOrEqual
import org.apache.spark.sql.sources.In
import org.apache.spark.sql.sources.IsNotNull
import org.apache.spark.sql.sources.LessThan
import org.apache.spark.sql.sources.LessThanOrEqual
import org.apache.spark.sql.sources.Not
import org.apache.spark.sql.sources.Or
import org.apache.spark.sql.sources.StringEndsWith
import org.apache.spark.sql.sources.StringStartsWith
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.ArrayType
import org.apache.spark.sql.types.MapType
import com.aerospike.client.query.PredExp
import org.apache.spark.internal.Logging

import com.aerospike.spark.sql.AerospikeConfig
import com.aerospike.spark.sql.TypeConverter
import com.aerospike.spark.sql.sources.v2.AerospikePartition
import com.aerospike.spark.utility.PredicateUtilities

/**
 * The schema decides which expression type each attribute gets, and the partition supplies the
 * modulus block.
 */
class PredExpQueryFilter(config: AerospikeConfig, partition: AerospikePartition, schema: StructType)
extends AerospikePolicyFilter(config, partition, schema)
with Logging {

  /**
   * Builds the predicate from scratch on each call; the modulus block counts as a block, so it is
   * included in the final and arity.
   */
  override def setPolicyFilter( sparkFilters: Traversable[Filter]) {

    val predicateBlocks = new ArrayBuffer[Seq[PredExp]]()
    //setup pushdown predicates for partition filter at front of joined predicate expression block
    val moduloBlock = getModulusPredicate(partition) match {
      // Left carries the modulus expressions; a Right result means no partition predicate is
      // pushed.
      case Left(a) => a
      case Right(_) => Seq.empty
    }
    if (!moduloBlock.isEmpty)
      predicateBlocks += moduloBlock

    val predicates = new ArrayBuffer[PredExp]

    // Modulus expressions go first in the flat postfix list, matching their place as the first
    // block.
    predicates ++= moduloBlock

    if (sparkFilters != null && !sparkFilters.isEmpty) {
      // Blocks follow the order reorderFilters returns, and empty results are removed so an
      // unconvertible filter neither adds operands nor raises the and arity.
      val filterPredicateBlocks = reorderFilters(sparkFilters)
          .map(filterToPredicates(_))
          .filterNot(_.isEmpty)

      /*
       *  At this point each filter predicate is in its own block. A filter on a 
       *  list or map can have multiple elements in the block.
       */
      filterPredicateBlocks.foreach { fpb =>
        logDebug(" previous size: "+predicateBlocks.length+" adding filterPredicateBlock element "
            +fpb.mkString(": ")+" to predicateBlocks")
        predicateBlocks+= fpb
      }

      //Now add all blocks to an overall predicate filter
      filterPredicateBlocks.foreach { block => predicates ++= block}

    }
    // if there is more than one filter block, and the predicate back together.
    if (predicateBlocks.length > 1) {
      // Example: a modulus block plus filters a = 5 and b > 3 gives three blocks laid out one
      // after another, then and(3), which combines the three results they leave. A single block
      // needs no and, because its own operator already yields one result.
      predicates += PredExp.and(predicateBlocks.length)
    }

    // Send the predicate to the Java client.
    if (!predicates.isEmpty) {
      // When there are no blocks nothing is set, so the scan policy's predicate is left as it was.
      client.scanPolicyDefault.setPredExp(predicates.toArray: _*)
    }
  }

  /**
   *    This function takes a push down filter from Spark and converts it to a sequence or predicate
   *    expressions that are used to push the filter down to the server.  For some compound filters
   *    the sequence will contain embedded "and" or "or" expressions.  
   */
  private def filterToPredicates(filter: Filter): Seq[PredExp] = {
    // A list of the qualifiers to return.  Each filter will be composed of one more 
    // predicate.  
    val rs = new ArrayBuffer[PredExp]()
    // Any case that leaves rs empty means this filter is not pushed down.
    filter match {
      case EqualTo(attribute, value) => {
        val dataType = schema(attribute).dataType
        dataType match {
          // For a map bin, the iterate-or expression binds each map value to the iteration
          // variable and is true when any value satisfies the comparison before it. So a = 'x'
          // matches a map holding 'x' as one of its values.
          case _: MapType => {
            value match {
              case a: String => {
                rs += PredExp.stringVar(PredicateUtilities.mapIterVar)
                rs += PredExp.stringValue(value.toString())
                rs += PredExp.stringEqual() 
                rs += PredExp.mapBin(attribute)
                rs += PredExp.mapValIterateOr(PredicateUtilities.mapIterVar)                    
              }
              case _: Int | _: Long | _: java.sql.Timestamp | _: java.sql.Date => {
                rs += PredExp.integerVar(PredicateUtilities.mapIterVar)
                // Timestamps and dates are compared as longs through TypeConverter, the same way
                // as scalar integer bins.
                rs += PredExp.integerValue(TypeConverter.convertToLong(value))
                rs += PredExp.integerEqual()
                rs += PredExp.mapBin(attribute)
                rs += PredExp.mapValIterateOr(PredicateUtilities.mapIterVar)
              }
              case _ => None
            }
          }
          // Lists work the same way and match when any element equals the value; unlike the map
          // case, Short values are accepted here.
          case _: ArrayType => {
            value match {
              case a: String => {
                rs += PredExp.stringVar(PredicateUtilities.listIterVar)
                rs += PredExp.stringValue(value.toString())
                rs += PredExp.stringEqual() 
                rs += PredExp.listBin(attribute)
                rs += PredExp.listIterateOr(PredicateUtilities.listIterVar)                    
              }
              case _: Int | _: Long | _: Short | _: java.sql.Timestamp | _: java.sql.Date => {
                rs += PredExp.integerVar(PredicateUtilities.listIterVar)
                rs += PredExp.integerValue(TypeConverter.convertToLong(value))
                rs += PredExp.integerEqual()
                rs += PredExp.listBin(attribute)
                rs += PredExp.listIterateOr(PredicateUtilities.listIterVar)
              }
              case _ =>
            }
          }
          case _ => {
            // Scalar bins fall back to equalFilterToPredicates, which returns None for types it
            // cannot compare.
            val x = equalFilterToPredicates(attribute, value)
            if (! x.isEmpty) {rs ++= x.get}
          }       
        }
      }
      case GreaterThanOrEqual(attribute, value) => {
        value match {
          case l: String => // Not supported 
          case f => {
            // All four range cases share this shape: the operand expressions from
            // valToPredicateExp, then an integer comparison operator. String values are skipped
            // because only integer ordering is built.
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.integerGreaterEq()
            }
          }
        }
      }
      case GreaterThan(attribute, value) => {
        value match {
          case l: String => // Not supported 
          case f => {
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.integerGreater()
            }
          }
        }
      }
      case LessThanOrEqual(attribute, value) => {
        value match {
          case l: String => // Not supported 
          case f => {
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.integerLessEq()
            }
          }
        }
      }
      case LessThan(attribute, value) => {
        value match {
          case l: String => // Not supported 
          case f => {
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.integerLess()
            }
          }
        }
      }
      case StringStartsWith(attribute, value) => {
        if (value.isInstanceOf[String]) {
          val exp = PredicateUtilities.getFieldExpr(attribute, value)
          // getStartsWith turns the prefix into a regular expression, which stringRegex matches
          // against the field expression from getFieldExpr.
          val startWithRegexp = PredicateUtilities.getStartsWith(value.toString())
          exp match {
            case Some(x) => {
              rs+= x
              rs+= PredExp.stringValue(startWithRegexp)
              rs+= PredExp.stringRegex(2)
            }
            case None =>  None// Spark will filter this.
          }
        }
      }
      case StringEndsWith(attribute, value) => {
        if (value.isInstanceOf[String]) {
          // Same layout as the prefix case, with the regex built by getEndsWith.
          val endWithRegexp = PredicateUtilities.getEndsWith(value.toString)
          val fieldExpr = PredicateUtilities.getFieldExpr(attribute, value)
          fieldExpr match {
            case Some(x) => {
              rs+= x
              rs+= PredExp.stringValue(endWithRegexp)
              rs+= PredExp.stringRegex(2)
            }
            case None =>  None// Spark will filter this.
          }
        }
      }
      case IsNotNull(attribute) => None //This filter does not push down 
      case f @ And(left, right) => {       
        // Both sides are converted recursively; if either side yields nothing, the whole And is
        // left unpushed.
        val leftQualifiers = filterToPredicates(left).filter { x => x!=null}
        val rightQualifiers = filterToPredicates(right).filter { x => x!=null}
        if ( !leftQualifiers.isEmpty && !rightQualifiers.isEmpty){
          rs ++= leftQualifiers
          rs ++= rightQualifiers
          rs += PredExp.and(2)
        }
      }
      case f @ Or(left, right) => {
        // An Or is pushed only when both sides convert, since pushing one side alone would exclude
        // rows that only the other side matches.
        val leftQualifiers = filterToPredicates(left).filter { x => x!=null}
        val rightQualifiers = filterToPredicates(right).filter { x => x!=null}
        if ( !leftQualifiers.isEmpty && !rightQualifiers.isEmpty){
          rs ++= leftQualifiers
          rs ++= rightQualifiers
          rs += PredExp.or(2) 
        }
      }
      case f @ In(attribute, values) => {
        // count tracks how many values produced an expression, so the or spans exactly those. For
        // x IN (1, 2) on an integer bin this gives two equality triples, then or(2).
        var count = 0
        values.toList.foreach { value => {
            val x = equalFilterToPredicates(attribute, value)
            if (! x.isEmpty) {
              count +=1
              rs ++= x.get
              }
          }
        } 
        if (!rs.isEmpty) rs += PredExp.or(count)
      }
         
      // Only negated equality is handled: integer-like values end with integerUnequal and strings
      // with stringUnequal, over the operands from valToPredicateExp.
      case f @ Not (EqualTo(attribute, value)) => {
        value match {
          case l @ (_:Int | _:Long | _: Short | _: java.sql.Timestamp | _: java.sql.Date) => {
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.integerUnequal()
            }
          }
          case l: String => {
            val predicates = PredicateUtilities.valToPredicateExp(attribute, value, schema)
            if (!predicates.isEmpty){
              rs ++= predicates
              rs += PredExp.stringUnequal()
            } 
          }
          case _              => None
        }
      }
      
      case _ => None
    }

    rs
  }

  /**
   * Returns operand, value and operator in postfix order for equality on a scalar bin, chosen by
   * the schema type rather than the value's runtime class. schema(attribute) throws if the
   * attribute is not in the schema.
   */
  private def equalFilterToPredicates(attribute: String, value: Any): Option[Seq[PredExp]] = {
    val result: Option[Seq[PredExp]] = {
      schema(attribute).dataType match {
        // Short and Int values are read through Number, so the value must be a java.lang.Number;
        // for example, 42 on an int bin becomes integerBin(attr), integerValue(42L), integerEqual.
        case DataTypes.ShortType => {
          Some(Seq(PredExp.integerBin(attribute), 
              PredExp.integerValue(value.asInstanceOf[Number].shortValue.toLong), 
              PredExp.integerEqual()))
        }
        case DataTypes.IntegerType => {
          Some(Seq(PredExp.integerBin(attribute),
              PredExp.integerValue(value.asInstanceOf[Number].intValue.toLong), 
              PredExp.integerEqual()))
        }
        case DataTypes.LongType | DataTypes.TimestampType | DataTypes.DateType => {
          Some(Seq(PredExp.integerBin(attribute), 
              PredExp.integerValue(TypeConverter.convertToLong(value)), 
              PredExp.integerEqual()))
        }
        case DataTypes.StringType => {
          // String equality is done as a regex match built by getStringEquals rather than as a
          // direct string comparison.
          val equalsRegexp = PredicateUtilities.getStringEquals(value.toString())
          Some(Seq( PredExp.stringBin(attribute),
              PredExp.stringValue(equalsRegexp),
              PredExp.stringRegex(2)))
        }
        case _ => None // unsupported type FloatType DoubleType DecimalType BinaryType
      }
    }
    logDebug("result after processing "+attribute+"  value: "
          +value.toString()+"    result was: "+result+"  type : "+schema(attribute).dataType)
    result
  }

}
