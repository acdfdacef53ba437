/*
 * Declares how a JobLoad is read from JSON, by id or from a string, and written back.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.nio.file.Path
import java.util.UUID

trait JobLoadParser {
  def parseJsonFile(jobLoadId: UUID): JobLoad

  def parseJsonString(jobLoadJson: String): JobLoad

  def toJsonStr(jobLoad: JobLoad): String

  def writeToJsonFile(jobLoad: JobLoad, folderPath: Option[Path]): Unit
}
