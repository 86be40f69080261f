/*
 * Stand-in for the database client's predicate expressions (see stubs/ in the README). A PredExp
 * only names its operation; standin.StandInServer evaluates the postfix list on every record.
 */
package com.aerospike.client.query

import com.aerospike.client.{Key, Record}

/**
 * Integer and string forms of a comparison or variable build identical PredExp objects here, while
 * the public client gives each form its own operation code.
 */
class KeyRecord(val key: Key, val record: Record)

class PredExp private (val op: String, val arg: Any)

object PredExp {
  private def p(op: String, arg: Any = null) = new PredExp(op, arg)
  def integerBin(name: String): PredExp = p("bin", name)
  def stringBin(name: String): PredExp = p("bin", name)
  def listBin(name: String): PredExp = p("bin", name)
  def mapBin(name: String): PredExp = p("bin", name)
  def integerValue(value: Long): PredExp = p("val", value)
  def stringValue(value: String): PredExp = p("val", value)
  def integerVar(name: String): PredExp = p("var", name)
  def stringVar(name: String): PredExp = p("var", name)
  def recDigestModulo(mod: Int): PredExp = p("digestModulo", mod)
  def integerEqual(): PredExp = p("eq")
  def integerUnequal(): PredExp = p("ne")
  def integerGreater(): PredExp = p("gt")
  def integerGreaterEq(): PredExp = p("ge")
  def integerLess(): PredExp = p("lt")
  def integerLessEq(): PredExp = p("le")
  def stringEqual(): PredExp = p("eq")
  def stringUnequal(): PredExp = p("ne")
  def stringRegex(flags: Int): PredExp = p("regex", flags)
  def and(count: Int): PredExp = p("and", count)
  def or(count: Int): PredExp = p("or", count)
  def listIterateOr(varName: String): PredExp = p("listIterateOr", varName)
  def mapValIterateOr(varName: String): PredExp = p("mapValIterateOr", varName)
}
