package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class TrimQuotesFunction extends RowAction {
  // TODO: UPDATE TO REMOVE ESCAPED QUOTES BY REFINING THE CASE MATCH ALGORITHM
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    // One quote is removed from each end only, and inner quotes stay. A lone '"' also matches and
    // becomes empty.
    if(fieldValue.nonEmpty && fieldValue(0) == '"' && fieldValue(fieldValue.length-1) == '"') {
      fieldValue.dropRight(1).reverse.dropRight(1).reverse
    } else { //field does not start and finish with quotes
      fieldValue
    }
  }

}
