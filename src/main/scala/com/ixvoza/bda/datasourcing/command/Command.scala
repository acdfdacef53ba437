/*
 * Runnable jobs implement execute, which does the work and returns a Status.
 */
package com.ixvoza.bda.datasourcing.command

import com.ixvoza.bda.datasourcing.domain.Status

trait Command {
  def execute(): Status
}
