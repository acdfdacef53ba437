/*
 * Runs a field's configured actions in list order over its string value, feeding each action's
 * result into the next.
 */
package com.ixvoza.bda.datasourcing.conversion.row

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversionField, ConfigurationConversionFieldAction}
import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

import scala.collection.mutable

object DynamicRowFunctionExecutor {
  def applyFunctions(dataConversionField: ConfigurationConversionField, fieldActions: List[ConfigurationConversionFieldAction], value: Any, rowActionMap: mutable.Map[String, RowAction]): String = {
    // value must be non-null, since toString is called on it.
    var valueToApplyFunctions = value.toString
    fieldActions.foreach(fieldAction => {
      // Actions whose actionParameter has no entry in rowActionMap are skipped and leave the value
      // unchanged, so for actions [a, unknown, b] only a then b apply.
      if (rowActionMap.contains(fieldAction.actionParameter)) {
        val action = rowActionMap(fieldAction.actionParameter)
        valueToApplyFunctions = action.apply(valueToApplyFunctions, fieldAction.fieldName, fieldAction.actionMethod, fieldAction.actionArguments)
      } else {
        valueToApplyFunctions
      }
    })
    valueToApplyFunctions
  }
}
