/*
 * Common contract for validators: check returns true when a file passes.
 */
package com.ixvoza.bda.datasourcing.file.validator

import com.ixvoza.bda.datasourcing.file.IngestionFile

trait IntegrityChecker {
  def check(ingestionFile: IngestionFile): Boolean
}
