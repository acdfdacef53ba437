package com.ixvoza.bda.datasourcing.domain

import com.ixvoza.bda.datasourcing.domain.HDFSPartitionRange._
import com.ixvoza.bda.datasourcing.domain.PartitionValuesKey.PartitionValuesKey
import org.joda.time.DateTime

/**
 * HDFS Partition Information
 *
 * @param rootDirectory   Partition Location
 * @param partitionValues Partition values
 * @param partitionDirectories The partition directories as named on disk (e.g. "year=2026/month=03"), when known
 */

case class FileSystemPartition(rootDirectory: String, partitionValues: Map[PartitionValuesKey, Int], partitionDirectories: Option[String] = None) {

  override def toString(): String =
    s"PartitionRootDirectory=[$rootDirectory], " +
      s"PartitionValues=[${partitionValues.map(value => s"${value._1}=${value._2}").mkString(",")}]"

  /**
   * A missing year, month or day falls back to today's value. Minutes, seconds and millis are
   * always zeroed.
   */
  def getDateTime(): DateTime = {
    val timeNow = new DateTime()
    val year = partitionValues.getOrElse(PartitionValuesKey.YEAR, timeNow.getYear)
    val month = partitionValues.getOrElse(PartitionValuesKey.MONTH, timeNow.getMonthOfYear)
    val day = partitionValues.getOrElse(PartitionValuesKey.DAY, timeNow.getDayOfMonth)
    val hour = partitionValues.getOrElse(PartitionValuesKey.HOUR, firstHourOfDay())
    new DateTime()
      .withYear (year)
      .withMonthOfYear(month)
      .withDayOfMonth(getBoundedDayOfMonth(year, month, day))
      .withHourOfDay(hour)
      .withMinuteOfHour(0)
      .withSecondOfMinute(0)
      .withMillisOfSecond(0)
  }

  private def getBoundedDayOfMonth(year: Int, month: Int, currentDay: Int): Int = {
    val lastMonthDay = new DateTime()
      .withYear(year)
      .withMonthOfYear(month)
      .dayOfMonth()
      .withMaximumValue()
      .getDayOfMonth
    if (lastMonthDay <= currentDay)
      lastMonthDay
    else currentDay
  }

  /**
   * @return the partition path without root directory
   */
  def getPartitionPath: String =
    // The directories as named on disk keep values such as "month=03". Without them, segments
    // follow the map's own iteration order, so the Map type passed in decides their sequence.
    partitionDirectories.getOrElse(partitionValues.map { case (name, value) => s"$name=$value" }.mkString("/"))

  /**
   * @return the entire path (including root directory)
   */
  def getPath(): String = s"$rootDirectory/$getPartitionPath".replaceAll("[/]{2,}", "/")
}
