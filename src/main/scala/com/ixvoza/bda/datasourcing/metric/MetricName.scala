/*
 * Holds the fixed string keys stored as metric names. Conversion metrics cover row counts, input
 * file size and count, per-partition counts, removed duplicates and execution times. Quality
 * metrics name per-column statistics such as min, max, mean, nulls and percentiles.
 */
package com.ixvoza.bda.datasourcing.metric

/**
  * Set of metric names
  */
object MetricName {

  //conversion metrics
  val inputRowCount             = "input_row_count"
  val outputRowCountErrors      = "output_row_count_errors"
  val outputRowCountParsed      = "output_row_count_parsed"
  val inputFileSize             = "input_file_size"
  val inputFileCount            = "input_file_count"
  /**
   * Unlike most keys here, this value is capitalised camel case, so lookups must match
   * "CountByPartition" exactly.
   */
  val countByPartition          = "CountByPartition"
  val duplicatesRemovedCount    = "duplicates_removed_count"
  val writeParquetExecutionTime = "write_parquet_execution_time"
  val writeErrorsExecutionTime  = "write_errors_execution_time"
  val metricsExecutionTime      = "metrics_execution_time"

  //quality metrics
  val countValueQuality      = "count"
  val minValueQuality        = "min_value"
  val maxValueQuality        = "max_value"
  val meanValueQuality       = "mean"
  val stdvValueQuality       = "stdv"
  val distinctValueQuality   = "distinct"
  val zeroCountValueQuality  = "zero_count"
  val nullCountValueQuality  = "null_count"
  val percentageValueQuality = "percentile"
  val topNValueQuality       = "topN"
}
