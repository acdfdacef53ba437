/*
 * Pairs a failed input line with its exception, and uses the exception's message as its typeValue
 * category.
 */
package com.ixvoza.bda.core.utils.parsing

import com.ixvoza.bda.core.utils.metrics.MeasurableByType

case class ParsingError(line: String, error: Throwable) extends MeasurableByType {
  override def typeValue: String = error.getMessage
}
