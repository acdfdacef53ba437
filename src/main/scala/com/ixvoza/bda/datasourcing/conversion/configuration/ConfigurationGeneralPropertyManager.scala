/*
 * Holds one debug flag, enabled by default, that any caller can read or change at any time.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

object ConfigurationGeneralPropertyManager {

  private var debugModeEnabled = true

  def isDebugModeEnabled() = debugModeEnabled

  def setDebugMode(debugMode: Boolean) = {
    debugModeEnabled = debugMode
  }
}
