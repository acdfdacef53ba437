/*
 * Contract for mapping one Spark Row to another, serializable so it can run in Spark tasks.
 */
package com.ixvoza.bda.datasourcing.conversion.row

import org.apache.spark.sql.Row

trait RowConverter extends Serializable {
  def convert(row: Row): Row
}
