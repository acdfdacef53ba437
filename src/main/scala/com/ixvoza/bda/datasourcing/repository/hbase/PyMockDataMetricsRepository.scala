/*
 * Implements DataMetricRepository with no storage behind it, so both lookups answer None whatever
 * key or fields they are given.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.repository.DataMetricRepository

class PyMockDataMetricsRepository extends DataMetricRepository {
  /**
   * Discards the metric, so nothing written here can be read back through either get.
   */
  override def insert(conversionMetric: DataMetric): Unit = {
    //do nothing
  }

  override def get(rowKey: String): Option[DataMetric] = None

  override def get(metricName: String, dataSource: String, interface: String, year: Int, month: Int, day: Int, fileId: Option[String], createdOn: Long): Option[DataMetric] = None
}
