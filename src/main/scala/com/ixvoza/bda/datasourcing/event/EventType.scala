/*
 * Describes an operation kind that can become a stored Event: implementations supply opType and
 * may override the protected defaults, and toEvent joins these with a caller-given version.
 * DataSourcingType classifies each event into one of four kinds.
 */
package com.ixvoza.bda.datasourcing.event

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.Event
import com.ixvoza.bda.datasourcing.event.EventType.DataSourcingType
import com.ixvoza.bda.datasourcing.utils.{Constants, NetworkUtils}

trait EventType {
  /**
   * Taken from the runtime class, so each implementation reports its own name without overriding
   * this.
   */
  val name = this.getClass.getSimpleName

  protected val sparkId = ""
  protected val node = NetworkUtils.hostName
  /**
   * getenv returns null when the variable is unset, so this falls back to an empty string.
   */
  protected val user = Option(System.getenv(Constants.ExternalPropertiesMap.User)).getOrElse("")
  protected val configurationId: UUID = Constants.EmptyUUID
  protected val configurationValue = ""
  protected val fileId: UUID = Constants.EmptyUUID
  protected val filePath = ""

  def opType: DataSourcingType

  /**
   * opType.toString gives the case object's name, e.g. Conversion yields "Conversion".
   */
  def toEvent(version: String): Event =
    Event.makeEvent(
      sparkId,
      node,
      user,
      version,
      opType.toString,
      name,
      configurationId,
      configurationValue,
      fileId,
      filePath)
}

object EventType {

  sealed trait DataSourcingType

  case object Conversion extends DataSourcingType

  case object Retention extends DataSourcingType

  case object Ingestion extends DataSourcingType

  case object Operation extends DataSourcingType

  val dataSourcingTypes = Seq(Conversion, Retention, Ingestion, Operation)
}
