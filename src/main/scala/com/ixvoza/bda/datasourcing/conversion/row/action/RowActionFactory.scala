/*
 * Builds a row action from its name by reflection, so "addOffset" loads impl.AddOffsetFunction and
 * creates it with its no-argument constructor. Any exception, such as an unknown name or a class
 * that is not a RowAction, is logged and gives None.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action

import org.slf4j.LoggerFactory

object RowActionFactory {

  private val logger = LoggerFactory.getLogger(getClass)

  def getActionInstance(actionName: String): Option[_ <: RowAction] = {
    val actionObjectName = s"com.ixvoza.bda.datasourcing.conversion.row.action.impl.${actionName.capitalize}Function"
    try {
      val functionObject = Class.forName(actionObjectName)
      val action = functionObject.newInstance().asInstanceOf[RowAction]
      Some(action)
    } catch {
      case e: Exception =>
        logger.error(s"Can not create row action=[$actionName] " + s"because of exception=[${e.getMessage}]", e)
        None
    }
  }
}
