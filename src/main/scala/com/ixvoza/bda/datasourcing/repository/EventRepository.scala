package com.ixvoza.bda.datasourcing.repository

import com.ixvoza.bda.datasourcing.domain.Event

/**
  * EventRepository handles operations on the event table.
  */
trait EventRepository {

  /**
    * Inserts an Event into the database.
    *
    * @param event Event to be inserted
    * @return true if successfully inserted, false in other case.
    */
  def insert(event: Event): Boolean

  /**
    * Get an Event from the database.
    *
    * @param rowKey of the event to be retrieved
    * @return Some(Event) if found, or None if not found.
    */
  def get(rowKey: String): Option[Event]

}
