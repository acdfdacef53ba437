/*
 * Fans each event out to every listener in list order on the calling thread, and each listener
 * decides whether to act on it.
 */
package com.ixvoza.bda.datasourcing.event

import org.slf4j.{Logger, LoggerFactory}

class SequentialEventPublisher(val eventListeners: List[EventListener]) {
  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  def triggerEvent(eventType: EventType,
                   eventContext: EventContext = new EventContext {}): Unit = {
    logger.debug(s"Triggering eventType={$eventType}")
    eventListeners.foreach(_.triggerEvent(eventType, eventContext))
  }
}
