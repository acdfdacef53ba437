/*
 * Converts a field's datetime text to UTC and returns it as "yyyy-MM-dd HH:mm:ss"; only fieldValue
 * is read, and the other parameters are ignored.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

case class UtcToLocalDatetimeFunction() extends RowAction {

  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

    val dateTimeValue = DateTime.parse(fieldValue)
      // The offset is dropped after the zone shift, so an input of 10:00 at offset +02:00 is
      // formatted as 08:00.
      val dateTimeUTC = dateTimeValue.withZone(DateTimeZone.UTC)

      dateTimeUTC.toLocalDateTime().toString(formatter)
  }
}
