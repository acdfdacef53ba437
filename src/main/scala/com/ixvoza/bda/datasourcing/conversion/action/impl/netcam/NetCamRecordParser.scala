/*
 * Decodes fixed-layout binary records into Spark Rows for a nine-column schema. The first 22 bytes
 * of a record hold five numeric fields, read big-endian through ByteBuffer. The year, month, day
 * and hour columns are derived from the date field in UTC.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import java.nio.ByteBuffer

import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamDfService._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.joda.time.{DateTime, DateTimeZone}

import scala.language.postfixOps

object NetCamRecordParser {

  /**
   * This order sets the column order and must match the argument order in row. Each type must
   * match the Scala value produced: Int, Double or Short.
   */
  private val fieldTypes = Array(
    IdxMetricField -> IntegerType,
    IdxResourceField -> IntegerType,
    DateField -> IntegerType,
    ValueField -> DoubleType,
    PollIDField -> ShortType,
    YearField -> IntegerType,
    MonthField -> IntegerType,
    DayField -> IntegerType,
    HourField -> IntegerType
  )

  val schema = new StructType(
    fieldTypes map (ft => StructField(ft._1, ft._2))
  )

  def row(rowArray: Array[Byte]) =
    Row(
      idxMetric(rowArray),
      idxResource(rowArray),
      date(rowArray),
      value(rowArray),
      pollID(rowArray),
      year(rowArray),
      month(rowArray),
      day(rowArray),
      hour(rowArray)
    )

  /**
   * Byte layout: 0-3 metric index, 4-7 resource index, 8-11 date, 12-19 value and 20-21 poll ID.
   * Any bytes past 22 are ignored.
   */
  private def idxMetric(byteArray: Array[Byte]): Int = integer(byteArray, 0, 4)

  private def idxResource(byteArray: Array[Byte]): Int = integer(byteArray, 4, 8)

  private def date(byteArray: Array[Byte]): Int = integer(byteArray, 8, 12)

  private def value(byteArray: Array[Byte]): Double = double(byteArray, 12, 20)

  private def pollID(byteArray: Array[Byte]): Short = short(byteArray, 20, 22)

  private def year(byteArray: Array[Byte]): Int = dateTime(byteArray).year.get

  private def month(byteArray: Array[Byte]): Int = dateTime(byteArray).monthOfYear.get

  private def day(byteArray: Array[Byte]): Int = dateTime(byteArray).dayOfMonth.get

  private def hour(byteArray: Array[Byte]): Int = dateTime(byteArray).hourOfDay.get

  // The date field holds seconds since the epoch
  private def dateInMillis(byteArray: Array[Byte]): Long = date(byteArray) * 1000L

  /**
   * For example, a date of 86400 gives 86400000 ms, which is 1970-01-02 00:00 UTC, so year is
   * 1970, month 1, day 2 and hour 0.
   */
  private def dateTime(byteArray: Array[Byte]): DateTime = dateTimeInUTC(dateInMillis(byteArray))

  private def dateTimeInUTC(instant: Long): DateTime = new DateTime(instant, DateTimeZone.UTC)

  private def integer(byteArray: Array[Byte], start: Integer, end: Integer): Int =
    byteBuffer(byteArray, start, end) getInt

  private def double(byteArray: Array[Byte], start: Integer, end: Integer): Double =
    byteBuffer(byteArray, start, end) getDouble

  private def short(byteArray: Array[Byte], start: Integer, end: Integer): Short =
    byteBuffer(byteArray, start, end) getShort

  /**
   * ByteBuffer.wrap defaults to big-endian order. If the record is too short, slice returns fewer
   * bytes and the following get throws BufferUnderflowException.
   */
  private def byteBuffer(byteArray: Array[Byte], start: Integer, end: Integer): ByteBuffer =
    ByteBuffer.wrap(byteArray slice(start, end))
}
