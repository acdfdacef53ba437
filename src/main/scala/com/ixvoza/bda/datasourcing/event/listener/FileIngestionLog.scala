/*
 * Reports the progress of an ingestion run as events arrive, and keeps per-dataflow statistics.
 * StartOfDataFlow records the start time and resets the counters. Each EndOfFileIngestion adds one
 * file and its size in MB. EndOfDataFlow prints the elapsed whole minutes and the totals. All of
 * this state lives in fields shared across calls, so one dataflow's events must reach a single
 * instance in start, files, end order.
 */
package com.ixvoza.bda.datasourcing.event.listener

import com.ixvoza.bda.datasourcing.event.types._
import com.ixvoza.bda.datasourcing.event.{EventContext, EventListener, EventType}
import com.ixvoza.bda.datasourcing.utils.FileUtils
import org.joda.time.{DateTime, Minutes}
import org.slf4j.LoggerFactory

/**
  * Implements operations for listening to file ingestion events when they are triggered,
  * by collecting and propagating events information.
  */
class FileIngestionLog extends EventListener {
  private val logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Set by StartOfDataFlow and read by EndOfDataFlow to compute the duration.
   */
  private var startOfDataFlowEvent: DateTime = _
  private var endOfDataFlowEvent: DateTime = _
  /**
   * Reset at each StartOfDataFlow, so the totals cover only the current dataflow.
   */
  private var totalFilesIngested: Long = 0
  /**
   * Sums each file's size already converted to MB, not the raw bytes.
   */
  private var totalSizeOfFilesIngested: Long = 0

  /**
    * Triggers a specific event providing the right event context.
    *
    * @param eventType    the event type to trigger.
    * @param eventContext the context related to the event that is triggered.
    */
  override def triggerEvent(eventType: EventType, eventContext: EventContext = new EventContext {}): Unit = {
    eventType match {
      case _: OnStartIngestion =>
        val message = s"Starting ingestion at [${new DateTime}]..."
        println(message)
      case event: StartOfDataFlow =>
        startOfDataFlowEvent = new DateTime
        totalFilesIngested = 0
        totalSizeOfFilesIngested = 0
        val message = s"Starting [${event.dataFlow.name}] dataflow ingestion at [$startOfDataFlowEvent]."
        println(message)
      case event: StartOfFileIngestion =>
        logger.info(s"Started ingesting file [${event.ingestionFile.filename}]")
      case event: EndOfFileIngestion =>
        val fileSizeInMegabytes = FileUtils.convertBytesToMB(event.ingestionFile.size)
        totalFilesIngested += 1
        totalSizeOfFilesIngested += fileSizeInMegabytes
        logger.info(s"End ingesting file [${event.ingestionFile.filename}] with size [$fileSizeInMegabytes] MB")
      case event: EndOfDataFlow =>
        endOfDataFlowEvent = new DateTime
        // minutesBetween counts whole minutes only, so a 90-second dataflow reports 1.
        val durationInMinutes = Minutes.minutesBetween(startOfDataFlowEvent, endOfDataFlowEvent).getMinutes
        val endOfDataFlowEventMessage = s"End [${event.dataFlow.name}] dataflow ingestion at [$endOfDataFlowEvent] with duration of [$durationInMinutes] minutes."
        println(endOfDataFlowEventMessage)
        val totalStatisticsMessage = s"The [${event.dataFlow.name}] dataflow ingested a total of [$totalFilesIngested] files with total size of [$totalSizeOfFilesIngested] MB."
        println(totalStatisticsMessage)
      case _: OnEndIngestion =>
        val message = s"Ending ingestion at [${new DateTime}]..."
        println(message)
      // Other event types are ignored, so the match never throws a MatchError.
      case _ =>
    }
  }
}
