/*
 * Enumerates the partition keys, year down to hour plus a job id, and maps their lowercase names
 * back to values, rejecting any other name.
 */
package com.ixvoza.bda.datasourcing.domain

import com.ixvoza.bda.datasourcing.exception.InvalidPartitionException

/**
  * Enumerator holding valid partitions.
  */
object PartitionValuesKey extends Enumeration {

  type PartitionValuesKey = Value

  val YEAR = Value("year")
  val MONTH = Value("month")
  val DAY = Value("day")
  val HOUR = Value("hour")
  val JOB_ID = Value("jobid")

  /**
   * Matching is exact and case-sensitive: "Year" or "job_id" throws InvalidPartitionException
   * instead of returning a value.
   */
  def fromString(partition: String): PartitionValuesKey = {
    partition match {
      case "year" => YEAR
      case "month" => MONTH
      case "day" => DAY
      case "hour" => HOUR
      case "jobid" => JOB_ID
      case _ => throw new InvalidPartitionException(s"Undefined partition key $partition.")
    }
  }
}
