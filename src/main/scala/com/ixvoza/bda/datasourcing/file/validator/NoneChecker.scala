/*
 * Validator that accepts every file without inspecting it.
 */
package com.ixvoza.bda.datasourcing.file.validator

import com.ixvoza.bda.datasourcing.file.IngestionFile

object NoneChecker extends IntegrityChecker {
  override def check(ingestionFile: IngestionFile): Boolean = true
}
