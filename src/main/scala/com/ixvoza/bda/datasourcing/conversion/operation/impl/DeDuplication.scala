/*
 * Removes duplicate rows from a DataFrame and reports, for each source file, how many of its rows
 * were removed. The transformation deduplicates on the data columns only. The metric function
 * receives both the original and the transformed frames, counts rows per file id in each, and
 * joins the two counts. It then collects the result to the driver and emits a metric only for
 * files whose count went down.
 */
package com.ixvoza.bda.datasourcing.conversion.operation.impl

import com.ixvoza.bda.datasourcing.conversion.operation.transformation.{Transformation, TransformedDataFrame}
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.metric.MetricName
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.MetricBuilder
import com.ixvoza.bda.datasourcing.utils.Constants.ConversionSchemaStaticFields
import org.apache.spark.sql.DataFrame

import scala.util.Try

object DeDuplication extends Transformation {
  // Duplicates are detected on all columns except the service columns (file id and processing time)
  override def getTransformation: (DataFrame) => DataFrame = { inputDataFrame =>
    val sourceColumnsExclService = inputDataFrame.columns.toList.diff(List(ConversionSchemaStaticFields.FileId, ConversionSchemaStaticFields.ProcessedAt)).toArray
    // One row survives per set of equal data values, and this code does not choose which
    // duplicate's file id is kept, so a row repeated across two files is counted as removed from
    // only one of them.
    inputDataFrame.dropDuplicates(sourceColumnsExclService)
  }

  override def getMetrics(spark: Spark): Option[(TransformedDataFrame) => List[DataMetric]] =
    Some(
      { transformedDataFrame: TransformedDataFrame =>
        val metricName: String = MetricName.duplicatesRemovedCount
        val initialFileCountFieldName = "initialFileCount"
        val finalFileCountFieldName = "finalFileCount"
        val finalFileIdFieldName = "finalFileId"
        val initialFileCount = transformedDataFrame
          .originalDataFrame
          .select(ConversionSchemaStaticFields.FileId)
          .groupBy(ConversionSchemaStaticFields.FileId)
          .count()
          .withColumnRenamed("count", initialFileCountFieldName)
        // The file id column is renamed so the join condition does not see two columns with the
        // same name.
        val finalFileCount = transformedDataFrame
          .transformedDataFrame
          .select(ConversionSchemaStaticFields.FileId)
          .groupBy(ConversionSchemaStaticFields.FileId)
          .count()
          .withColumnRenamed(ConversionSchemaStaticFields.FileId, finalFileIdFieldName)
          .withColumnRenamed("count", finalFileCountFieldName)

        // A left outer join keeps every original file, even one whose rows all survived only under
        // another file's id.
        val joinedFileCount = initialFileCount.join(finalFileCount,
          initialFileCount.col(ConversionSchemaStaticFields.FileId) === finalFileCount.col(finalFileIdFieldName),
          "left_outer")

        // Each collected row holds one file id with its two counts.
        joinedFileCount
          .collect()
          .flatMap { fileIdCount =>
            // A file without remaining rows has no final count after the outer join
            val finalFileCount: Long = Try(fileIdCount.getAs[Long](finalFileCountFieldName)).getOrElse(0L)
            val initialFileCount = fileIdCount.getAs[Long](initialFileCountFieldName)

            // For example, 10 initial rows and 7 final rows give 3.0, and a file with no final
            // count gives its full initial count.
            val metricValue: Double = initialFileCount - finalFileCount
            if (metricValue > 0) {
              Some(
                MetricBuilder.buildMetric(
                  metricName = metricName,
                  metricType = None,
                  metricColumnName = None,
                  metricColumnType = None,
                  metricValue = Some(metricValue),
                  metricValueString = metricValue.toString,
                  fileId = Some(fileIdCount.getAs[String](ConversionSchemaStaticFields.FileId)),
                  dataConversion = transformedDataFrame.configurationConversion
                )
              )
            }
            else
              None
          }.toList
      }
    )
}
