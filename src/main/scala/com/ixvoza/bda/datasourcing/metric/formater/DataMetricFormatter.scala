/*
 * Turns a DataMetric into one comma-separated line of 21 fields in a fixed order. The single
 * format method collects the fields into an array and joins them with commas, writing any absent
 * optional field as the text null.
 */
package com.ixvoza.bda.datasourcing.metric.formater

import com.ixvoza.bda.datasourcing.metric.entity.DataMetric

object DataMetricFormatter {

  /**
   * Values are joined as they stand, with no quoting. metricValue is stringified only when
   * present, so Some(3.5) gives 3.5 and None gives null.
   */
  def format(dataMetric: DataMetric): String = {
    Array(
      dataMetric.metricName,
      dataMetric.metricType,
      dataMetric.metricColumnName.getOrElse("null"),
      dataMetric.metricColumnType.getOrElse("null"),
      dataMetric.metricValue.map(_.toString()).getOrElse("null"),
      dataMetric.metricValueString,
      dataMetric.dataSource,
      dataMetric.interface,
      dataMetric.technologyVersion,
      dataMetric.country.getOrElse("null"),
      dataMetric.fileId.getOrElse("null"),
      dataMetric.timeAgg.getOrElse("null"),
      dataMetric.nodeName.getOrElse("null"),
      dataMetric.nodeTypeKey.getOrElse("null"),
      dataMetric.nodeSubTypeKey.getOrElse("null"),
      dataMetric.beginTime.getOrElse("null"),
      dataMetric.endTime.getOrElse("null"),
      dataMetric.createdOn,
      dataMetric.year,
      dataMetric.month,
      dataMetric.day).mkString(",")
  }

}
