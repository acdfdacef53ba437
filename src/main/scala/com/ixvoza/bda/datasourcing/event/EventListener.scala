/*
 * Callback contract for reacting to event types, with an optional context.
 */
package com.ixvoza.bda.datasourcing.event

trait EventListener {

  def triggerEvent(eventType: EventType, eventContext: EventContext = new EventContext {}): Unit

}
