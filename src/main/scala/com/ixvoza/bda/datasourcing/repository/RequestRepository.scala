package com.ixvoza.bda.datasourcing.repository

import com.ixvoza.bda.datasourcing.domain.Request
import com.ixvoza.bda.datasourcing.repository.entity.RequestFilterParameters

/**
  * RequestRepository handles operations on the request table.
  */
trait RequestRepository {

  /**
    * Inserts a Request into the database.
    *
    * @param request to be inserted
    * @return true if successfully inserted, false in other case.
    */
  def insert(request: Request): Boolean

  /**
    * Update a Request in the database.
    *
    * @param request to be updated in the database
    * @return true if successfully updated, false in other case.
    */
  def update(request: Request): Boolean

  /**
    * Get a list of request from the database
    *
    * @param filterParameters optional filter parameters.
    * @return a list of requests.
    */
  def getAllFiltered(filterParameters: RequestFilterParameters): List[Request]

  /**
    * Deletes a request from the database
    *
    * @param request request to be deleted.
    * @return true if successful, false in other case.
    */
  def delete(request: Request): Boolean

}
