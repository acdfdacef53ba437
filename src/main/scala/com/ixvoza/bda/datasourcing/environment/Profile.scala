/*
 * Names the two run modes, LOCAL and DISTRIBUTED, as enumeration values.
 */
package com.ixvoza.bda.datasourcing.environment

object Profile extends Enumeration {
  type Profile = Value
  val LOCAL,DISTRIBUTED = Value
}
