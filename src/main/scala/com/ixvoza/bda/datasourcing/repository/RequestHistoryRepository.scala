package com.ixvoza.bda.datasourcing.repository

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.RequestHistory

/**
  * RequestHistoryRepository handles operations on the request_history table.
  */
trait RequestHistoryRepository {

  /**
    * Inserts a Request History into the database.
    *
    * @param requestHistory to be inserted
    * @return true if successfully inserted, false in other case.
    */
  def insert(requestHistory: RequestHistory): Boolean

  /**
    * Get a Request History List from the database.
    *
    * @param fileId of the request to be retrieved
    * @return List(RequestHistory)
    */
  def getRequestHistoryByFileId(fileId: UUID): List[RequestHistory]

  /**
    * Get a Request History List from the database.
    *
    * @param fileName of the request to be retrieved
    * @param checksum of the request to be retrieved
    * @return List(RequestHistory)
    */
  def getRequestHistoryByFileNameAndChecksum(fileName: String, checksum:String): List[RequestHistory]
}
