/*
 * Resolves configured partitions into name=value pairs and joins them into a slash-separated path,
 * or looks up one value by name. Each value comes from the partition's source: the position text
 * itself, a numeric slice of the file name, the current clock, a run-wide job id, or a named file
 * property. The list is resolved again on every call.
 */
package com.ixvoza.bda.datasourcing.partition

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationPartition
import org.joda.time.DateTime
import scala.util.Try

class PartitionBuilder(partitions: List[ConfigurationPartition], ingestionFile: Option[IngestionFile] = None) {

  def getPartitionPath(partitions: List[ConfigurationPartition]): String = {
    getPartitions
      .map { partition =>
        s"${partition.partitionName}=${partition.partitionValue}"
      }
      .mkString("/")
  }

  private def getPartitions = {
    partitions
      .map(parsePartitions)
  }

  /**
   * Returns the value of the first partition with a matching name, or None if no partition has
   * that name.
   */
  def getPartition(partitionName: String): Option[String] = {
    if (getPartitions.exists(_.partitionName == partitionName)) {
      Some(getPartitions.find(_.partitionName == partitionName).get.partitionValue)
    } else {
      None
    }
  }

  private def parsePartitions: ConfigurationPartition => PartitionItem =
    (partition: ConfigurationPartition) => {
      var value = ""

      // A source not listed here throws a MatchError.
      partition.source match {
        case "constant" =>
          value = partition.position
        case "filename" =>
          // Without a file, the filename and property sources leave the value as an empty string.
          if (ingestionFile.isDefined) {
            // A position such as 4:8 takes characters 4 to 7. The int round trip strips leading
            // zeros, so 0042 becomes 42.
            val startIndex       = partition.position.split(":")(0).toInt
            val endIndex         = partition.position.split(":")(1).toInt
            def tryPartitionPart = Try(ingestionFile.get.filename.substring(startIndex, endIndex).toInt)

            if (tryPartitionPart.isFailure) {
              val message = "Invalid partition position or value " +
                s"[($startIndex, $endIndex)] on file [${ingestionFile.get.filename}]"
              throw new IllegalArgumentException(message)
            }

            value = ingestionFile.get.filename.substring(startIndex, endIndex).toInt.toString
          }
        case "datetime_now" => value = getDateTimeNowValue(partition)
        case "jobid_generator" =>
          value = PartitionBuilder.jobId
        case "property" =>
          if (ingestionFile.isDefined) {
            val propertyValue = ingestionFile.get.getProperties.find(_.propertyName == partition.position)
            // A property name missing on the file makes get throw NoSuchElementException.
            value = propertyValue.get.propertyValue
          }
      }

      PartitionItem(partition.name, value)
    }

  /**
   * Values are unpadded, so March gives 3. Names other than these four give an empty string.
   */
  private def getDateTimeNowValue(partition: ConfigurationPartition) = {
    partition.name match {
      case "year"  => new DateTime().getYear.toString
      case "month" => new DateTime().getMonthOfYear.toString
      case "day"   => new DateTime().getDayOfMonth.toString
      case "hour"  => new DateTime().getHourOfDay.toString
      case _       => ""
    }
  }

}

object PartitionBuilder {
  // One job id for every builder of the run, so a file's landing, archive and metadata partitions agree: the start
  // time in seconds, an integer as retention reads it
  private lazy val jobId = (System.currentTimeMillis() / 1000).toString
}
