/*
 * Resets each file request named on the command line through the injected RequestService and
 * merges the per-file outcomes into one Status. A successful reset is logged and counted as Ok,
 * and a failed one becomes an Error that names the file.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.util.UUID

import com.ixvoza.bda.datasourcing.command.Command
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.domain.Status.{Error, Ok}
import com.ixvoza.bda.datasourcing.service.RequestService
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

class ConversionResetCommand(commandLineParameters: ConversionCommandLineParameters)
                            (implicit val injector: Injector) extends Command with Injectable {

  private val logger = LoggerFactory.getLogger(getClass)
  private val requestService = inject[RequestService]

  override def execute(): Status = {

    // The loop runs over a Set, so its results are also a Set: repeated Ok results collapse into
    // one, while Errors stay distinct because each names a different file id.
    val statuses = for (fileId <- extractFileIds)
      yield requestService.resetRequest(fileId) match {
        case true => logger.info(s"File=[$fileId] has been reset"); Ok
        case false => Error(s"Couldn't reset File=[$fileId]. Please see logs for more information.")
      }

    Status.mergeStatuses(statuses.toSeq)
  }

  /**
   * With filesToRetry absent the set is empty, so execute resets nothing and merges an empty
   * sequence.
   */
  def extractFileIds: Set[UUID] = {
    commandLineParameters.filesToRetry.getOrElse(Set())
  }
}
