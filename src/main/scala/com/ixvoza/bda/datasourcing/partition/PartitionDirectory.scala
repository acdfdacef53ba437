/*
 * Picks year, month, day and hour name=value segments out of a slash-separated path, returning
 * them as name/value items or rejoined into a path.
 */
package com.ixvoza.bda.datasourcing.partition

object PartitionDirectory {

  val PARTITIONS: Array[String] = Array("year", "month", "day", "hour")

  def parsePartitionsFromDirectory(directoryPath: String): List[PartitionItem] = {
    val directorySegments: Array[String] = directoryPath.split("/")
    // The match is on prefix, so "hourly=x" also passes; path order is kept, e.g.
    // "a/year=7/x=1/day=3" gives (year,7),(day,3).
    val partitions = directorySegments
      .filter(_.contains("="))
      .filter(segment => PARTITIONS.exists(partition => segment.startsWith(partition)))
      .map { partition =>
        val partitionName: String = partition.substring(0, partition.indexOf("="))
        // Splits at the first "=", so "day=1=2" yields value "1=2".
        val partitionValue: String = partition.substring(partition.indexOf("=") + 1, partition.length)
        PartitionItem(partitionName, partitionValue)
      }
    partitions.toList
  }

  /**
   * Uses the same filters; with no match the result is "".
   */
  def getPartitionDirectories(directoryPath: String): String = {
    directoryPath
      .split("/")
      .filter(_.contains("="))
      .filter(segment => PARTITIONS.exists(partition => segment.startsWith(partition)))
      .mkString("/")
  }

}
