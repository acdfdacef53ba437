/*
 * Contract for row actions: maps one field value to its converted string.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action

trait RowAction {
  def apply(fieldValue: String, fieldName: String = "", fieldMethod: String = "", actionArguments: Map[String,String]): String
}
