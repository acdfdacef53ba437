/*
 * Works out the value of one configured partition, choosing by the partition's source: a substring
 * of the file name or a row column, the value after "column=" in the file's partition path, or a
 * number from the clock or from partitions already computed. The "day" datetime cases read the
 * month from the elements passed in, so those must be computed before the day.
 */
package com.ixvoza.bda.datasourcing.conversion.partition

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ ConfigurationConversionField, ConfigurationConversionPartition }
import com.ixvoza.bda.datasourcing.domain.{ FileMetadata, HDFSPartitionRange, PartitionValuesKey }
import com.ixvoza.bda.datasourcing.exception.InvalidPartitionException
import org.apache.spark.sql.Row
import org.joda.time.DateTime
import org.slf4j.{ Logger, LoggerFactory }

object PartitionValueFactory {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  /**
   * Substring end is exclusive and out-of-range positions throw; with start 2, end 4 and fieldType
   * "integer", "ab1234" yields 12.
   */
  private def getByPosition(partition: ConfigurationConversionPartition, partitionSegment: String): Any = {
    val startPosition = partition.getStartPosition
    val endPosition = partition.getEndPosition
    val partitionValue = partitionSegment.substring(startPosition, endPosition)
    convertToInt(partitionValue, partition)
  }

  /**
   * Year is the two-digit year of century; "current" day is clamped to the partition month's
   * length, so day 31 in a 30-day month gives 30, and any other name and position pair throws.
   */
  private def getByParseDatetime(partition: ConfigurationConversionPartition, partitionValues: List[PartitionElement]): Any = {
    val currentTime = new DateTime()
    (partition.partitionName, partition.position) match {
      case ("day", "last")     => createPartitionDateTime(partitionValues).dayOfMonth().withMaximumValue().getDayOfMonth
      case ("year", "current") => currentTime.getYearOfCentury
      case ("month", "current") => currentTime.getMonthOfYear
      case ("day", "current") => {
        val maximumPartitionDayOfMonth = createPartitionDateTime(partitionValues).dayOfMonth().withMaximumValue().getDayOfMonth
        val currentDayOfMonth = currentTime.getDayOfMonth
        if (currentDayOfMonth <= maximumPartitionDayOfMonth) {
          currentDayOfMonth
        } else {
          logger.warn(s"The current day $currentDayOfMonth is greater than maximum day of month $maximumPartitionDayOfMonth in partition." +
            s" The day for partition value will be set to: $maximumPartitionDayOfMonth")
          maximumPartitionDayOfMonth
        }
      }
      case _ => throw new InvalidPartitionException(s"Could not extract partition value for partition name ${partition.partitionName}, " +
        s"source ${partition.source} and position ${partition.position}")
    }
  }

  /**
   * Returns an Int only for fieldType "integer"; any other type keeps the raw string.
   */
  private def convertToInt(partitionValue: String, partition: ConfigurationConversionPartition): Any = {
    if ("integer".equals(partition.fieldType)) convertInt(partitionValue) else partitionValue
  }

  private def createPartitionDateTime(partitionValues: List[PartitionElement]): DateTime = {
    // Every earlier element's value must read as an integer, or toInt throws.
    val partitionMap = partitionValues.map(value => PartitionValuesKey.fromString(value.key.partitionName) -> value.value.toString.toInt).toMap
    HDFSPartitionRange.toDateTime(partitionMap)
  }

  private def convertInt(value: String): Int = {
    // An empty value becomes 0; other non-numeric text throws.
    if (!value.isEmpty) value.toInt else 0
  }

  def getPartitionValue(
    partitionElements:  List[PartitionElement],
    partition:          ConfigurationConversionPartition,
    row:                Row, partitionField: Option[ConfigurationConversionField],
    fileMetadata:       Option[FileMetadata]
  ): Option[PartitionElement] = {

    val partitionSource = partition.getPartitionSource
    partitionSource match {
      case "filename" => {
        // Both file sources need metadata; a None here throws on get.
        val partitionSegment = fileMetadata.get.fileName
        Some(PartitionElement(partition, getByPosition(partition, partitionSegment)))
      }
      case "filepath" => {
        val partitionSegment: String = fileMetadata.get.filePartitions
        val splitString = partition.getPartitionColumn + "="
        // For "year=5/month=03/day=7" and column "month", the text after "month=" is cut at the
        // next "/", giving 3; a column absent from the path throws on index 1.
        Some(PartitionElement(partition, convertInt(partitionSegment.split(splitString)(1).split("/")(0))))
      }
      case "column" => {
        // No configured field gives None rather than an element.
        partitionField.map { field =>
          {
            val partitionSegment = row(field.order).toString
            PartitionElement(partition, getByPosition(partition, partitionSegment))
          }
        }
      }
      case "datetime" => {
        Some(PartitionElement(partition, getByParseDatetime(partition, partitionElements)))
      }
      // Any source other than the four above is rejected.
      case _ => {
        throw new InvalidPartitionException("Partitions parsed are different than the partitions configured.")
      }
    }
  }

}
