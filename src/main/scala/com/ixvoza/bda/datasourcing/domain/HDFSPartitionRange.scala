package com.ixvoza.bda.datasourcing.domain

import java.util.regex.Pattern

import com.ixvoza.bda.datasourcing.domain.PartitionValuesKey.PartitionValuesKey
import com.ixvoza.bda.datasourcing.exception.{InvalidHDFSPartitionDefinition, InvalidHDFSPartitionStringDefinition}
import org.joda.time.{DateTime, LocalDate}

/**
  * Used to specify a range of file system partitions within which to limit the partitions
  * against which the data sourcing is supposed to happen.
  * Specifying a lower bound (inclusive) and/or an upper bound (exclusive) is optional.
  * By default, HDFSPartitionRange is unbounded.
  * As the current requirement is to limit the search range up to hour-level granularity at most,
  * lower- and upper bounds are (":" used to simulate dictionary in scala):
  * minPartitionValues     = {"YEAR" : lowestBound.getYear, "MONTH" : lowestBound.getMonthOfYear,
  *               "DAY" : lowestBound.getDayOfMonth, "HOUR" : FIRST_HOUR_OF_DAY}
  * maxPartitionValues     = {"YEAR" : highestBound.getYear, "MONTH" : highestBound.getMonthOfYear,
  *               "DAY" : highestBound.getDayOfMonth, "HOUR" : LAST_HOUR_OF_DAY}
  * Where:
  * lowestBound               = new DateTime(0)
  * highestBound              = new DateTime(Long.MaxValue)
  * FIRST_HOUR_OF_DAY         = 0
  *
  * Note:
  * Filtering of raw data in HDFS against HDFSPartitionRange only happens at the time of
  * partition discovery. It will have no effect when reading the data from already sourced partitions.
  */
case class HDFSPartitionRange(lowerBound: Map[PartitionValuesKey.PartitionValuesKey, Int] = HDFSPartitionRange.minPartitionValues,
                              upperBound: Map[PartitionValuesKey.PartitionValuesKey, Int] = HDFSPartitionRange.maxPartitionValues) {
  // Forces both lazy bounds. As plain vals they would still be null here, because the constructor
  // body runs top to bottom. Equal bounds also fail with IllegalArgumentException.
  require(this.lowerBoundAsDateTime.isBefore(this.upperBoundAsDateTime))

  lazy val lowerBoundAsDateTime: DateTime = {
    if(lowerBound.contains(PartitionValuesKey.YEAR)){
      val year = lowerBound(PartitionValuesKey.YEAR)
      val monthOfYear = lowerBound.getOrElse(PartitionValuesKey.MONTH, HDFSPartitionRange.FIRST_MONTH_OF_YEAR)
      val dayOfMonth = lowerBound.getOrElse(PartitionValuesKey.DAY, HDFSPartitionRange.FIRST_DAY_OF_MONTH)
      val hourOfDay = lowerBound.getOrElse(PartitionValuesKey.HOUR, HDFSPartitionRange.FIRST_HOUR_OF_DAY)
      // Joda rejects out-of-range fields such as month 13 or day 31 in April, so a bad bound fails
      // at construction. The date is built in the default time zone.
      new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, HDFSPartitionRange.FIRST_MINUTE_OF_HOUR)
    }else{
      HDFSPartitionRange.lowestBound
    }
  }

  lazy val upperBoundAsDateTime: DateTime = {
    if(upperBound.contains(PartitionValuesKey.YEAR)){
      val year = upperBound(PartitionValuesKey.YEAR)
      // Missing fields are filled to the end of the period. For example, (year#2016;month#2) gives
      // 2016-02-29 23:59, so the whole month stays below the bound.
      val monthOfYear = upperBound.getOrElse(PartitionValuesKey.MONTH, 12)
      // last day of the month in the bound's own year
      val dayOfMonth = upperBound.getOrElse(PartitionValuesKey.DAY,
        new LocalDate(year, monthOfYear, HDFSPartitionRange.FIRST_DAY_OF_MONTH).dayOfMonth.withMaximumValue().getDayOfMonth)
      val hourOfDay = upperBound.getOrElse(PartitionValuesKey.HOUR, HDFSPartitionRange.LAST_HOUR_OF_DAY)
      new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, HDFSPartitionRange.LAST_MINUTE_OF_HOUR)
    }else{
      HDFSPartitionRange.highestBound
    }
  }

}

object HDFSPartitionRange{

  /**
   * An empty string leaves that side unbounded, because it parses to an empty map and the defaults
   * apply.
   */
  def apply(lowerBound: String, upperBound: String): HDFSPartitionRange = {
    val lowerBoundAsMap = stringToPartitionValues(lowerBound)
    val upperBoundAsMap = stringToPartitionValues(upperBound)
    if(lowerBoundAsMap.nonEmpty && upperBound.nonEmpty){
      new HDFSPartitionRange(lowerBoundAsMap, upperBoundAsMap)
    } else if (lowerBoundAsMap.nonEmpty) {
      new HDFSPartitionRange(lowerBound = lowerBoundAsMap)
    }
    else if (upperBoundAsMap.nonEmpty) {
      new HDFSPartitionRange(upperBound = upperBoundAsMap)
    }
    else {
      new HDFSPartitionRange()
    }
  }

  // Accepted syntax for partitions defined as string
  private val STRING_PARTITION_DEFINITION_REGEX = "\\(year#\\d{4}(?!\\d)(;month#\\d{1,2}(?!\\d)(;day#\\d{1,2}(?!\\d)(;hour#\\d{1,2}(?!\\d))?)?)?\\)"
  private val FIRST_MONTH_OF_YEAR = 1
  private val FIRST_HOUR_OF_DAY = 0
  private val FIRST_MINUTE_OF_HOUR = 0
  private val FIRST_DAY_OF_MONTH = 1
  private val LAST_HOUR_OF_DAY = 23
  private val LAST_MINUTE_OF_HOUR = 59

  /**
   * @return true if the partition is within the specified range or the range is undefined;
   *         false otherwise.
   */
  def isPartitionWithinRange(hdfsPartition: FileSystemPartition, range: HDFSPartitionRange): Boolean = {
    val partitionAsDateTime = this.toDateTime(hdfsPartition.partitionValues)
    val lowerBoundAsDateTime = range.lowerBoundAsDateTime
    val upperBoundAsDateTime = range.upperBoundAsDateTime
    // The lower bound is inclusive and the upper bound exclusive. Partitions sit at minute 0 and
    // upper bounds at minute 59, so an upper bound of hour#7 still admits the 07:00 partition.
    !partitionAsDateTime.isBefore(lowerBoundAsDateTime) && partitionAsDateTime.isBefore(upperBoundAsDateTime)
  }

  def lastDayOfMonth(monthOfYear: Int): Int = {
    new DateTime().withMonthOfYear(monthOfYear).dayOfMonth.withMaximumValue().getDayOfMonth
  }

  def firstHourOfDay() : Int = FIRST_HOUR_OF_DAY

  /**
   * The output is unpadded and ordered year, month, day, hour, so it satisfies the string syntax
   * that stringToPartitionValues accepts. A lower level without every higher level is rejected.
   */
  def partitionValuesToString(partitionValues: Map[PartitionValuesKey,Int]): String = {
    val partitionValuesAsStringBuilder = StringBuilder.newBuilder

    if(partitionValues.contains(PartitionValuesKey.YEAR)){
      val year = partitionValues(PartitionValuesKey.YEAR)
      if(partitionValues.contains(PartitionValuesKey.MONTH)){
        val month = partitionValues(PartitionValuesKey.MONTH)
        if(partitionValues.contains(PartitionValuesKey.DAY)){
          val day = partitionValues(PartitionValuesKey.DAY)
          if(partitionValues.contains(PartitionValuesKey.HOUR)){
            val hour = partitionValues(PartitionValuesKey.HOUR)
            partitionValuesAsStringBuilder ++= s"(year#$year;month#$month;day#$day;hour#$hour)"
          }else{
            partitionValuesAsStringBuilder ++= s"(year#$year;month#$month;day#$day)"
          }
        }else if(partitionValues.contains(PartitionValuesKey.HOUR)){
          throw new InvalidHDFSPartitionDefinition(s"Partition with values $partitionValues is not a valid " +
            s"partition as it contains HOUR but not DAY!")
        }else{
          partitionValuesAsStringBuilder ++= s"(year#$year;month#$month)"
        }
      }else if (partitionValues.contains(PartitionValuesKey.DAY) || partitionValues.contains(PartitionValuesKey.HOUR)){
        throw new InvalidHDFSPartitionDefinition(s"Partition with values $partitionValues is not a valid " +
          s"partition as it contains DAY or HOUR but not MONTH!")
      }else{
        partitionValuesAsStringBuilder ++= s"(year#$year)"
      }
    }else{
      throw new InvalidHDFSPartitionDefinition(s"Partition with values $partitionValues is not a valid partition " +
        s"as it contains no YEAR!")
    }

    partitionValuesAsStringBuilder.toString()
  }

  def stringToPartitionValues(partitionValuesAsString: String): Map[PartitionValuesKey, Int] = {
    // An empty string means "no bound" rather than a syntax error.
    if(partitionValuesAsString.isEmpty) {
      Map[PartitionValuesKey, Int]()
    }
    else {
      val pattern = Pattern.compile(STRING_PARTITION_DEFINITION_REGEX)
      // matches() requires the whole string to fit. Keys must therefore come in year, month, day,
      // hour order, and only trailing levels may be dropped.
      if(!pattern.matcher(partitionValuesAsString).matches()){
        throw new InvalidHDFSPartitionStringDefinition(s"Invalid syntax for defining hdfs partition as string: $partitionValuesAsString! " +
          s"Valid syntax is (year#yyyy;month#mm;day#dd;hour#hh), (year#yyyy;month#mm;day#dd), (year#yyyy;month#mm) " +
          s"or (year#yyyy). Month, day and hour should not be prepended by 0 if they're made up of a single digit.")
      }
      /*
      Processing the following sample input:
      (year#2016;month#8;day#6;hour#7)
       */
      partitionValuesAsString
        //removing parentheses: year#2016;month#8;day#6;hour#7
        .replaceAll("\\(", "").replaceAll("\\)", "")
        //splitting by semicolon:
        //Array("year#2016", "month#8", "day#6", "hour#7")
        .split(";")
        //turning each element into a key-value pair:
        //Array(PartitionValuesKey.YEAR -> 2016, PartitionValuesKey.MONTH -> 8, PartitionValuesKey.DAY -> 6, PartitionValuesKey.HOUR -> 7)
        .map { partition =>
        // withName looks the key up by exact name and throws NoSuchElementException if no
        // enumeration value has that name.
        PartitionValuesKey.withName(partition.split("#").head) -> partition.split("#").last.toInt
      }
        //Map(PartitionValuesKey.YEAR -> 2016, PartitionValuesKey.MONTH -> 8, PartitionValuesKey.DAY -> 6, PartitionValuesKey.HOUR -> 7)
        .toMap
    }
  }

  def toDateTime(partitionValues: Map[PartitionValuesKey, Int]): DateTime = {
    if(partitionValues.contains(PartitionValuesKey.YEAR)){
      val year = partitionValues(PartitionValuesKey.YEAR)
      // Missing levels default to the first month, day and hour. A (year#2016) partition is
      // therefore compared as 2016-01-01 00:00.
      val monthOfYear = if(partitionValues.get(PartitionValuesKey.MONTH).isDefined) partitionValues(PartitionValuesKey.MONTH) else FIRST_MONTH_OF_YEAR
      val dayOfMonth = if(partitionValues.get(PartitionValuesKey.DAY).isDefined) partitionValues(PartitionValuesKey.DAY) else FIRST_DAY_OF_MONTH
      val hourOfDay = if(partitionValues.get(PartitionValuesKey.HOUR).isDefined) partitionValues(PartitionValuesKey.HOUR) else FIRST_HOUR_OF_DAY
      new DateTime(year, monthOfYear, dayOfMonth, hourOfDay, FIRST_MINUTE_OF_HOUR)
    }else{
      throw new InvalidHDFSPartitionDefinition(s"Partition with values $partitionValues is not a valid partition!")
    }
  }

  /**
   * Only HOUR is fixed rather than taken from the epoch, so this map and lowestBound can differ in
   * zones where the epoch hour is not 0.
   */
  private def minPartitionValues(): Map[PartitionValuesKey, Int] = {
    Map(
      PartitionValuesKey.YEAR -> lowestBound.getYear,
      PartitionValuesKey.MONTH -> lowestBound.getMonthOfYear,
      PartitionValuesKey.DAY -> lowestBound.getDayOfMonth,
      PartitionValuesKey.HOUR -> FIRST_HOUR_OF_DAY
    )
  }

  /**
   * HOUR is fixed to 23 rather than taken from highestBound.
   */
  private def maxPartitionValues(): Map[PartitionValuesKey, Int] = {
    Map(
      PartitionValuesKey.YEAR -> highestBound.getYear,
      PartitionValuesKey.MONTH -> highestBound.getMonthOfYear,
      PartitionValuesKey.DAY -> highestBound.getDayOfMonth,
      PartitionValuesKey.HOUR -> LAST_HOUR_OF_DAY
    )
  }

  /**
   * A new instance is created on every call. The date fields depend on the default time zone.
   */
  private def lowestBound: DateTime = {
    new DateTime(0L)
  }

  private def highestBound: DateTime = {
    new DateTime(Long.MaxValue)
  }

}
