/*
 * Adds two constant columns to a DataFrame: a processing timestamp and the given file id.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import java.sql.Timestamp

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.joda.time.DateTime

object NetCamMetadataService {

  def enhance(dataFrame: DataFrame, fileId: String): DataFrame = {
    dataFrame
      .withColumn("processed_at", lit(nowEpoch))
      .withColumn("file_id", lit(fileId))
  }

  /**
   * Evaluated once, when the object is first used, so every call in the same JVM stamps the same
   * time.
   */
  private val nowEpoch = {
    new Timestamp(new DateTime().getMillis)
  }

}
