/*
 * Stores only selected event kinds. When the event's class is in the supported list, it reads the
 * manifest for the version and inserts the built Event through the injected repository. Other
 * events are ignored.
 */
package com.ixvoza.bda.datasourcing.event.listener

import com.ixvoza.bda.datasourcing.event.types._
import com.ixvoza.bda.datasourcing.event.{EventContext, EventListener, EventType}
import com.ixvoza.bda.datasourcing.repository.EventRepository
import com.ixvoza.bda.datasourcing.utils.{ManifestPropertiesHolder, ManifestReader}
import scaldi.Injector
import scaldi.Injectable

class DatasourcingEventListener(implicit val inj: Injector) extends EventListener with Injectable {

  val eventRepository = inject[EventRepository]
  val manifestReader = inject[ManifestReader]

  val supportedEvents = List(
    classOf[StartConversion],
    classOf[EndConversion],
    classOf[DeleteParquetRetentionPolicy],
    classOf[ErrorIngestion],
    classOf[ErrorConversion],
    classOf[ErrorOperation]
  )

  override def triggerEvent(eventType: EventType, eventContext: EventContext = new EventContext {}): Unit = {
    // Compares the exact runtime class, so a subclass of a listed type is not recorded.
    if (supportedEvents.contains(eventType.getClass))
    {
      // A missing manifest falls back to a default holder, so the insert still goes ahead with
      // that holder's bdaVersion.
      val manifest = manifestReader.getManifestFile.getOrElse(new ManifestPropertiesHolder())
      eventRepository.insert(eventType.toEvent(manifest.bdaVersion))
    }
  }
}
