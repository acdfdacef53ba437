/*
 * Saves each data metric found in a set of file conversion metrics through a repository obtained
 * by injection, then returns the same set unchanged. The metrics are first grouped by file id, and
 * each group's metric collections are merged into one list before that list's entries are inserted
 * one by one.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.MetricsAction
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.{DataMetric, FileConversionMetric}
import java.util.UUID

import com.ixvoza.bda.datasourcing.repository.DataMetricRepository
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

class DefaultMetricsAction(implicit val inj: Injector) extends MetricsAction with Injectable {

  private val logger = LoggerFactory.getLogger(getClass)

  private val conversionMetricsRepository = inject[DataMetricRepository]

  override def action(commandLineParameters: Option[ConversionCommandLineParameters], configurationConversion: ConfigurationConversion, metrics: Set[FileConversionMetric]): Set[FileConversionMetric] = {
    val metricsByFile: Map[UUID, List[DataMetric]] =
      // fileMetrics is a Set, so flatMap yields a Set: equal metrics from entries of the same file
      // collapse to one and are inserted once.
      metrics.groupBy(_.fileMetadata.fileId)
        .map { case (fileId, fileMetrics) => fileId -> fileMetrics.flatMap(_.conversionMetricCollection).toList }

    metricsByFile.foreach {
      // The file id key is not used here; grouping only controls which inserts happen together.
      case (_, conversionMetricCollection) =>
        conversionMetricCollection.map(conversionMetric => {
          logger.debug(s"Persisting ConversionMetric=$conversionMetric")
          // If an insert throws, the exception leaves the loop and the metrics after it are not
          // saved.
          conversionMetricsRepository.insert(conversionMetric)
        })
      }

    metrics
  }

}
