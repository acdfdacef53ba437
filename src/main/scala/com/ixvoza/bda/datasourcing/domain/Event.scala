package com.ixvoza.bda.datasourcing.domain

import java.util.UUID

import org.joda.time.DateTime

/**
 * Audit record of a change to the configuration of a node
 * @param id - sorted key in the form createdOnMillis/opType/[nodeName/]eventName/node/uuid
 * @param sparkId - the spark application identifier
 * @param node - the node name
 * @param user - the person who made the change in the configuration
 * @param bdaVersion - the current BDA version
 * @param opType - type of operation
 * @param eventName - name of event, meaningful for humans
 * @param configurationId - the id for the file or the table modified
 * @param fileId - the ID of the file which was processed
 * @param filePath - the complete file path
 * @param createdOn - the timestamp when the event was created
 * @param level - the data level
 * @param nodeName - raw node name
 * @param year - year from date
 * @param month - month from date
 * @param day - day from date
 */
case class Event(id: String = UUID.randomUUID().toString, sparkId: String, node: String, user: String, bdaVersion: String,
                 opType: String, eventName: String, configurationId: UUID, configValue: String, fileId: UUID, filePath: String,
                 createdOn: DateTime = new DateTime(), level: Option[String] = None, nodeName: Option[String] = None,
                 year: Option[Int] = None, month: Option[Int] = None, day: Option[Int] = None) extends HBaseRow {

  override def toString(): String = s"id=[$id], sparkId=[$sparkId], node=[$node], user=[$user]bdaVersion=[$bdaVersion], " +
    s"opType=[$opType], eventName=[$eventName], configurationId=[$configurationId], configValue=[$configValue], " +
    s"fileId=[$fileId], filePath=[$filePath], createdOn=[$createdOn]${showRaMeta}"

  // Only shown when level, nodeName and the full date are all present
  def showRaMeta: String =
    level.flatMap(l => nodeName.flatMap(nn => year.flatMap(y => month.flatMap(m => day.map(d => s"level=[$l], nodeName=[$nn], date=[$y,$m,$d]")))))
      .getOrElse("")

  /**
   * The HBase row key is the id, so row order follows the key layout.
   */
  override def getRowKey(): String = id
}

object Event {
  def key(createdOn: DateTime, opType: String, node: String, randomPart: String, eventName: String, level: Option[String],
                               nodeName: Option[String], year: Option[Int], month: Option[Int], day: Option[Int]): String = {
    // A present nodeName is put in front of the event name, so Some("n1") with "ingest" gives
    // "n1/ingest" and None gives "ingest".
    val nameKeyPart = nodeName.map(nn => s"$nn/$eventName").getOrElse(eventName)
    // Millis come first so row keys sort by creation time, as long as every value has the same
    // digit count (13 digits for current dates). Example:
    // "1500000000000/load/n1/ingest/node7/<uuid>".
    s"${createdOn.getMillis}/${opType}/$nameKeyPart/$node/$randomPart"
  }

  /**
   * Building an Event directly keeps the default id, a bare UUID with no time prefix.
   */
  def makeEvent(sparkId: String, node: String, user: String, bdaVersion: String,
                opType: String, eventName: String, configurationId: UUID, configValue: String, fileId: UUID,
                filePath: String, createdOn: DateTime = new DateTime(), level: Option[String] = None,
                nodeName: Option[String] = None, year: Option[Int] = None, month: Option[Int] = None,
                day: Option[Int] = None): Event = {
    // The random UUID keeps ids distinct when time, op type, name and node are all equal.
    val id = Event.key(createdOn, opType, node, UUID.randomUUID().toString, eventName, level, nodeName, year, month, day)

    Event(id, sparkId, node, user, bdaVersion, opType, eventName, configurationId, configValue, fileId, filePath,
      createdOn, level, nodeName, year, month, day)
  }
}
