package com.ixvoza.bda.datasourcing.conversion.row.action.impl

object ReplaceEmail extends ReplaceWithRegexp {
  /**
   * Any e-mail address, so "mail jo.doe@example.com now" becomes "mail <email> now".
   */
  val regexpToReplace: String = raw"[\w.%+-]+@[\w.-]+\.[A-Za-z]{2,}"
  val replacedWith: String = "<email>"
}
