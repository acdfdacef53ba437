/*
 * Extends Measurable with a string category, typeValue, and a shared "Non Defined" label,
 * NonDefined.
 */
package com.ixvoza.bda.core.utils.metrics

trait MeasurableByType extends Measurable {
  def typeValue: String
  val NonDefined = "Non Defined"
}
