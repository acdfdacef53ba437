package com.ixvoza.bda.datasourcing.repository

import com.ixvoza.bda.datasourcing.metric.entity.DataMetric

/**
  * DataMetricRepository handles operations on the data_metric table.
  *
  */
trait DataMetricRepository {

  /**
    * Inserts a data metric into the database.
    *
    * @param conversionMetric to be inserted.
    */
  def insert(conversionMetric: DataMetric): Unit

  /**
    * Get a data metric from the database.
    *
    * @param rowKey metric id to be retrieved.
    * @return Some(DataMetric) if found, or None if not found.
    */
  def get(rowKey: String): Option[DataMetric]

  /**
    * Get a data metric from the database.
    *
    * @param metricName metric name to be retrieved.
    * @param dataSource data source to be retrieved.
    * @param interface interface to be retrieved.
    * @param year year to be retrieved.
    * @param month month to be retrieved.
    * @param day day to be retrieved.
    * @param fileId file id to be retrieved.
    * @param createdOn created on to be retrieved.
    * @return Some(DataMetric) if found, or None if not found.
    */
  def get(metricName: String, dataSource: String, interface: String, year: Int, month: Int, day: Int,
          fileId: Option[String], createdOn: Long): Option[DataMetric]

}
