/*
 * Supplies pass-through defaults for a DataFrame transformation step: the data is returned
 * unchanged, no metrics function is offered, and every given file is kept, ignoring the size
 * range.
 */
package com.ixvoza.bda.datasourcing.conversion.operation.transformation

import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.file._
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.utils.StringUtils
import org.apache.spark.sql.DataFrame

trait Transformation {

  // Underscored simple class name, without the "$" of Scala objects
  def name: String = StringUtils
    .fromCamelCaseToUnderscore(this.getClass.getSimpleName)
    .replace("$", "")

  def getTransformation: DataFrame => DataFrame = identity

  /**
   * Defaults to None; an override returns a function from the paired original and transformed
   * frames to metrics.
   */
  def getMetrics(spark: Spark): Option[TransformedDataFrame => List[DataMetric]] = None

  def getFilesToProcess(fileSizeRange: FileSizeRange, fileProperties: Set[FileProperties]): Set[FileProperties] = fileProperties

  def getFilesInPartitionNumber(fileSizeRange: FileSizeRange, fileProperties: Set[FileProperties]): Int = fileProperties.size

}
