package com.ixvoza.bda.datasourcing.utils

import java.net.InetAddress

object NetworkUtils {
  /**
   * Resolved once, when the object is first used.
   */
  val hostName = InetAddress.getLocalHost.getHostName
}
