/*
 * Defines an enumeration with two coverage model values.
 */
package com.ixvoza.bda.core.utils.geometry

object CoverageModel extends Enumeration {
  /**
   * Ids follow declaration order: CircularSectors is 0, Petals is 1.
   */
  val CircularSectors, Petals = Value
}
