package com.ixvoza.bda.datasourcing.domain

import org.slf4j.Logger

import scala.collection.GenSeq

/**
  * Representation of the app status, OK in case of run without issues, Error otherwise
  **/
sealed trait Status {
  def code: Int

  def hasWarning: Boolean

  def hasFailed: Boolean

  def logMsg(logger: Logger): Unit

  def getTerminatedMsg: String = "Terminated " + {
    if (hasFailed) "with some failures" else "succesfully"
  }

}

object Status {

  def mergeStatuses(statuses: GenSeq[Status]): Status =
    // An empty list gives Ok rather than a ComposedStatus, since max over no codes would throw
    // when code is read.
    if (statuses.isEmpty) Ok else ComposedStatus(statuses)

  /**
    * Status of an operation that represents a set of sub-operations statuses
    **/
  case class ComposedStatus(statuses: GenSeq[Status]) extends Status {
    override def code: Int = statuses.map(_.code).max

    override def hasWarning: Boolean = statuses.exists(_.hasWarning)

    override def hasFailed: Boolean = statuses.exists(_.hasFailed)

    override def logMsg(logger: Logger): Unit = {
      // A summary line is written only for two or more sub-statuses; a single one logs just its
      // own message.
      if (statuses.size > 1) {
        val numFailed = statuses.count(_.hasFailed)
        // Counts only direct Warning instances, so Errors and warnings inside nested
        // ComposedStatuses are not counted here, though hasWarning includes them.
        val numWarning = statuses.filter(_.isInstanceOf[Warning]).size
        val warningMsg = if (numWarning > 0) s", $numWarning terminating with WARNINGS:" else ""
        if (numFailed == 0)
          logger.info(s"All the ${statuses.size} sub-operations have been processed successfully without any failures $warningMsg")
        else
          logger.error(s"Failed $numFailed out of ${statuses.size} sub-operations, ${statuses.size - numFailed} processed successfully without failures $warningMsg")
      }
      // Sub-statuses log after the summary, and nested composed statuses add their own summaries.
      statuses.foreach(_.logMsg(logger))
    }
  }

  /**
    * Normal successful status, code 0
    **/
  case object Ok extends Status {
    val code: Int = 0

    override def hasWarning: Boolean = false

    override def hasFailed: Boolean = false

    override def logMsg(logger: Logger): Unit = {}
  }

  /**
    * Status with a message associated
    **/
  sealed trait WithMessage extends Status {
    protected def message: String

    def getMsg(): String = message
  }

  /**
    * Error status, code 1
    *
    * @param message   Description of the error
    * @param exception Optional, exception thrown (if any)
    **/
  case class Error(message: String, exception: Option[Throwable] = None) extends WithMessage {
    val code: Int = 1

    /**
     * An Error also counts as a warning, so any failure makes a ComposedStatus report hasWarning.
     */
    override def hasWarning: Boolean = true

    override def hasFailed: Boolean = true

    override def logMsg(logger: Logger): Unit = logger.error(message)
  }

  /**
    * Warning status, code 0 to be considered a normal termination but abnormal behaviours observed
    *
    * @param message Description of the warning
    **/
  case class Warning(message: String) extends WithMessage {
    val code: Int = 0

    override def hasWarning: Boolean = true

    override def hasFailed: Boolean = false

    override def logMsg(logger: Logger): Unit = logger.warn(message)
  }

}
