/*
 * Passes the value through NumberOnlyFunction. For format "yyyyMMddHHmmss" the result is cut to
 * its first 14 characters. Any other format keeps the whole result, because slice stops at the
 * string's end.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class StandardiseDatetimeFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, dateFormat: String, actionArguments: Map[String, String]): String = {

     val (dateStartPosition,dateEndPosition): (Int, Int) = dateFormat match {
      case "yyyyMMddHHmmss" => (0, 14);
      case _ => (0,fieldValue.length)
    }
    new NumberOnlyFunction()(fieldValue,"","",Map()).slice(dateStartPosition,dateEndPosition)

  }
}
