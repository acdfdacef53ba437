/*
 * Pairs a request with a spark id and creation time, rendered as a separated text line and an
 * HBase row key.
 */
package com.ixvoza.bda.datasourcing.domain

import com.ixvoza.bda.datasourcing.domain.FormattedResponse._
import com.ixvoza.bda.datasourcing.utils.Constants.HBaseConfiguration.RowKeyPrefixSeparator
import org.joda.time.DateTime

case class RequestHistory(request: Request,
                          sparkId: String = "",
                          createdOn: DateTime)
    extends FormattedResponse
    with HBaseRow {

  val format: String = request.format
    .concat(fieldSeparator)
    .concat(sparkId)
    .concat(fieldSeparator)
    .concat(createdOn.getMillis.toString)

  /**
   * Appending the creation millis to the request key separates history entries whose creation
   * times differ.
   */
  override def getRowKey(): String =
    request.getRowKey
      .concat(RowKeyPrefixSeparator)
      .concat(createdOn.getMillis.toString)

}
