/*
 * Turns camelCase text into lowercase underscore form, e.g. fooBar1 becomes foo_bar_1.
 */
package com.ixvoza.bda.datasourcing.utils

object StringUtils {

  def fromCamelCaseToUnderscore(value: String): String = {
    // Empty input is returned unchanged.
    if (value.nonEmpty) {
      val firstLetterInLowerCase = value.head.toString.toLowerCase + value.tail
      "[A-Z\\d]".r.replaceAllIn(firstLetterInLowerCase, m =>
        "_" + m.group(0).toLowerCase()
      )
    } else value
  }

}
