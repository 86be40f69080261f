/*
 * Stand-in for the database client's filter expressions (see stubs/ in the README). An Exp only
 * names its operation and operands; standin.StandInServer evaluates it on every record.
 */
package com.aerospike.client.exp

import com.aerospike.client.Value

/**
 * Exp.build only wraps this tree of operation names and operands, while the public client packs
 * the expression into bytes when it is built.
 */
class Exp private (val op: String, val args: Any*)

class Expression(val exp: Exp)

object Exp {
  object Type extends Enumeration {
    val NIL, BOOL, INT, STRING, LIST, MAP, BLOB, FLOAT, GEO = Value
  }

  def build(exp: Exp): Expression = new Expression(exp)

  def bin(name: String, binType: Type.Value): Exp = new Exp("bin", name, binType)
  def intBin(name: String): Exp = bin(name, Type.INT)
  def floatBin(name: String): Exp = bin(name, Type.FLOAT)
  def stringBin(name: String): Exp = bin(name, Type.STRING)
  def blobBin(name: String): Exp = bin(name, Type.BLOB)
  def geoBin(name: String): Exp = bin(name, Type.GEO)
  def listBin(name: String): Exp = bin(name, Type.LIST)
  def mapBin(name: String): Exp = bin(name, Type.MAP)
  def binExists(name: String): Exp = new Exp("binExists", name)
  def digestModulo(mod: Int): Exp = new Exp("digestModulo", mod)

  def `val`(value: Boolean): Exp = new Exp("val", value)
  def `val`(value: Long): Exp = new Exp("val", value)
  def `val`(value: Double): Exp = new Exp("val", value)
  def `val`(value: String): Exp = new Exp("val", value)
  def `val`(value: Array[Byte]): Exp = new Exp("val", value)
  def `val`(value: java.util.List[_]): Exp = new Exp("val", value)
  def `val`(value: java.util.Map[_, _]): Exp = new Exp("val", value)
  def geo(value: String): Exp = new Exp("val", Value.getAsGeoJSON(value))
  def nil(): Exp = new Exp("val", null)

  def eq(left: Exp, right: Exp): Exp = new Exp("eq", left, right)
  def gt(left: Exp, right: Exp): Exp = new Exp("gt", left, right)
  def ge(left: Exp, right: Exp): Exp = new Exp("ge", left, right)
  def lt(left: Exp, right: Exp): Exp = new Exp("lt", left, right)
  def le(left: Exp, right: Exp): Exp = new Exp("le", left, right)
  def and(exps: Exp*): Exp = new Exp("and", exps: _*)
  def or(exps: Exp*): Exp = new Exp("or", exps: _*)
  def not(exp: Exp): Exp = new Exp("not", exp)
  def regexCompare(regex: String, flags: Int, bin: Exp): Exp = new Exp("regex", regex, flags, bin)
}
