package com.ixvoza.bda.datasourcing.conversion.row.action.impl

/**
 * Mixin that replaces every match of regexpToReplace with replacedWith, using String.replaceAll.
 */
trait ReplaceWithRegexp {

  val regexpToReplace: String
  val replacedWith: String

  def replace(fieldValue: String): String = {
    fieldValue.replaceAll(regexpToReplace, replacedWith)
  }

}
