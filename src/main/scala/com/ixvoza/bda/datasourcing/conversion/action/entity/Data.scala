/*
 * Holds the outcome for one request context: either the Throwable that stopped it or the resulting
 * DataFrame, plus optional rows that could not be parsed. Companion overloads build a success with
 * or without error rows, or a failure.
 */
package com.ixvoza.bda.datasourcing.conversion.action.entity

import com.ixvoza.bda.datasourcing.conversion.entity.ErrorRow
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

case class Data(requestContext: RequestContext,
                result: Either[Throwable, DataFrame],
                rowsWithErrors: Option[RDD[ErrorRow]] = None) extends Serializable {

  def hasFailed : Boolean = result.isLeft
  def hasSucceeded : Boolean = result.isRight

  /**
   * Returns None for a failed result, so callers check hasSucceeded or match on the Option.
   */
  def parsedRows: Option[DataFrame] = if (result.isRight) Some(result.right.get) else None
  def failException: Option[Throwable] = if (result.isLeft) Some(result.left.get) else None
}
object Data {
  def apply(requestContext: RequestContext, dataFrame: DataFrame): Data =
    new Data(requestContext,Right(dataFrame))
  def apply(requestContext: RequestContext,
            dataFrame: DataFrame,
            rowsWithErrors: RDD[ErrorRow]) =
    new Data(requestContext,Right(dataFrame),Some(rowsWithErrors))

  def apply(requestContext: RequestContext,
            exception: Throwable) =
    // Failures never carry error rows, so rowsWithErrors stays None.
    new Data(requestContext, Left(exception))
}
