/*
 * Helpers for parsed Spark rows, where each element is either an error on the left or a parsed Row
 * on the right.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.entity.{ErrorRow, ParsedRow}
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.RddType
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.storage.StorageLevel

object ConversionActionOperations extends Serializable {

  /**
   * The same RDD is filtered twice, so without caching the upstream parsing runs once per branch.
   * Errors are returned first and rows second.
   */
  def splitParsedAndErrorRows(data: RDD[ParsedRow[Row]]): (RDD[ErrorRow], RDD[Row]) = {
    val parsedRows = data
      .filter(_.isRight)
      .map(_.right.get)
    val rowsWithErrors = data
      .filter(_.isLeft)
      .map(_.left.get)
    (rowsWithErrors, parsedRows)
  }

  def cacheParsedRowToAvoidDoubleRecomputation(requestContext: RequestContext, data: RDD[ParsedRow[Row]]): RDD[ParsedRow[Row]] = {
    val persistedData = data.persist(StorageLevel.DISK_ONLY_2)
    // The RDD is registered to be unpersisted at the end of the session; with no conversion
    // session it stays persisted.
    if (requestContext.conversionSession.isDefined) requestContext.conversionSession.get.addSparkDataToUnpersistAtTheEnd(new RddType(persistedData))
    persistedData
  }
}
