/*
 * Unpersists, in the order they were registered, the Spark data items held by a ConversionSession,
 * logging each one before calling unpersist on it.
 */
package com.ixvoza.bda.datasourcing.conversion.postprocessor

import org.slf4j.LoggerFactory

object UnpersistPostProcessor extends PostProcessor {
  
  private val logger = LoggerFactory.getLogger(this.getClass)

  def process(session: ConversionSession): Unit = {
    logger.info("Calling unpersist:")
    session.getSparkDatasToUnpersistAtTheEnd.map(data => {
      logger.info(s"Unpersisting Spark Data=$data.")
      data.unpersist
    })
  }
}
