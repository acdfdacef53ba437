/*
 * Rejects files modified within the last five minutes, measured against the current clock on each
 * call, so files still being written are held back; rejections are logged with the file name.
 */
package com.ixvoza.bda.datasourcing.file.validator

import com.ixvoza.bda.datasourcing.file.IngestionFile
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

object TimeIntegrityChecker extends IntegrityChecker {
  private val logger = LoggerFactory.getLogger(getClass)

  override def check(ingestionFile: IngestionFile): Boolean = {
    val wasLastModifiedMoreThanFiveMinutesAgo = ingestionFile.wasLastModifiedBefore(new DateTime().minusMinutes(5))
    if(!wasLastModifiedMoreThanFiveMinutesAgo) {
      logger.error(s"The file ${ingestionFile.filename} was modified in the last 5 minutes")
    }
    wasLastModifiedMoreThanFiveMinutesAgo
  }
}
