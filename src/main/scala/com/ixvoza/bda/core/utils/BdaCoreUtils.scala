/*
 * Helpers shared by the core code for printing times and for reading raw values into Options. The
 * three Joda formatters are fixed to UTC, so printed text does not depend on the JVM's default
 * zone. The parse and option helpers turn null into None, and parseString also turns empty text
 * into None.
 */
package com.ixvoza.bda.core.utils

import org.joda.time.DateTimeZone
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

import scala.util.Try

object BdaCoreUtils extends Serializable {

  val KiloByte: Int = 1024

  val FmtDateUtc: DateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd").withZone(DateTimeZone.UTC)
  val FmtUtc: DateTimeFormatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss").withZone(DateTimeZone.UTC)
  // begin_time and end_time are compared as text, so the fields run from the largest unit down
  val ViewFmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC)

  /**
   * The timestamp is taken as milliseconds since the epoch and printed in UTC through FmtUtc.
   */
  def parseTimestampToUtcDate(timestamp: Long): String = FmtUtc.print(timestamp)

  def parseString(text: String): Option[String] = Option(text).filter(_.nonEmpty)

  def parseDouble(text: String): Option[Double] = parseString(text).flatMap(t => Try(t.toDouble).toOption)

  def stringOption(value: Any): Option[String] = Option(value).map(_.toString)

  def doubleOption(value: Any): Option[Double] = Option(value).map(_.toString.toDouble)

  def longOption(value: Any): Option[Long] = Option(value).map(_.toString.toLong)

  /**
   * Null gives None, and so does 0.0; -0.0 also equals 0d, so it is dropped too.
   */
  def toDoubleWithoutZeros(value: java.lang.Double): Option[Double] = Option(value).map(_.doubleValue).filter(_ != 0d)
}
