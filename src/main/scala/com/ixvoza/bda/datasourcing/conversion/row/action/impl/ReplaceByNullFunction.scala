package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

/**
  * Replace a value by NULL if equals
  */
class ReplaceByNullFunction extends RowAction {
  /**
    *
    * @param fieldValue - field that is being processed
    * @param fieldName - name of the field that is being processed
    * @param actionParameter - value that the user wishes to cast into NULL
    * @param actionArguments - arguments passed to the application
    * @return fieldValue either as it is or as NULL if equals actionParameter
    */
  override def apply(fieldValue: String, fieldName: String, actionParameter: String, actionArguments: Map[String, String]): String = {
    // String equality is exact and case-sensitive, and only a whole-value match becomes null. A
    // null fieldValue with a null parameter also gives null.
    if (fieldValue == actionParameter) null
    else fieldValue
  }
}
