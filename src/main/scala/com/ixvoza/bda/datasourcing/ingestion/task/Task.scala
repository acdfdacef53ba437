/*
 * Declares the single-step contract: take an optional context and checker, return the next
 * context.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker

trait Task {
  def execute(context: Option[IngestionTaskContext] = None, integrityChecker: IntegrityChecker): Option[IngestionTaskContext]
}
