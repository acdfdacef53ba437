/*
 * Holds shared formatting helpers and a contract for types that render themselves as a single
 * string.
 */
package com.ixvoza.bda.datasourcing.domain

import java.text.SimpleDateFormat

import org.joda.time.DateTime

object FormattedResponse {
  val dateFormatter: SimpleDateFormat = new SimpleDateFormat()
  def fieldSeparator = ";"
  def formattedClassName(clazz: Class[_]): String = clazz.getSimpleName.replace("$", "")
  def formatDate(date: DateTime) = date.getMillis
  /**
   * Inverse of formatDate: the string "0" yields the epoch instant, and non-numeric text throws
   * NumberFormatException from toLong.
   */
  def parseDate(date: String) = {
    new DateTime(date.toLong)
  }
}

trait FormattedResponse{
  def format(): String
}
