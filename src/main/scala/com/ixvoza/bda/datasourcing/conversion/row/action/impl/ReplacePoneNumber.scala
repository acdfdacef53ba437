package com.ixvoza.bda.datasourcing.conversion.row.action.impl

/**
 * Turns every run of four or more digits into "<phone number>".
 */
object ReplacePoneNumber extends ReplaceWithRegexp {
  val regexpToReplace: String = raw"\d{4,}"
  val replacedWith: String = "<phone number>"
}
