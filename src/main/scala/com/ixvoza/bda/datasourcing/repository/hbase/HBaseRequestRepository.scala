/*
 * Stores and reads request records in an HBase table, one row per request under its row key, with
 * every field written as a string-encoded cell in the metadata column family. insert writes all
 * eight cells and update rewrites only the mutable three. getAllFiltered combines optional
 * equality filters, an OR group of statuses and an optional cell time range into one scan, then
 * rebuilds Request values through convertRequest and the HBaseUtils readers. Each method opens its
 * own Table from the shared hbaseConnection and closes it in a finally block.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import java.io.IOException

import com.ixvoza.bda.datasourcing.domain.{Request, RequestStatus}
import com.ixvoza.bda.datasourcing.repository.RequestRepository
import com.ixvoza.bda.datasourcing.repository.entity.RequestFilterParameters
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client._
import HBaseUtils._
import org.apache.hadoop.hbase.filter.{CompareFilter, Filter, FilterList, SingleColumnValueFilter}
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConversions._

class HBaseRequestRepository(configurationFile: Option[String]) extends HBaseRepository(configurationFile) with RequestRepository {

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  override val tableName = "request"

  private val FileID = "file_id"
  private val ConfigurationID = "configuration_id"
  private val InputFilePath = "input_file_path"
  private val RequestType = "request_type"
  private val CreatedOn = "created_on"
  private val UpdatedOn = "updated_on"
  private val Status = "status"
  private val Retries = "retries"

  /**
   * Fallback for the retries cell when a row lacks it, read in convertRequest as the string "0".
   */
  private val defaultRetries = 0

  override def insert(request: Request): Boolean = {
    // All cells of one request share the createdOn timestamp as their version. Values are stored
    // as strings, so retries 3 becomes the bytes of "3" rather than a 4-byte int, and every filter
    // below must compare string bytes too.
    val put: Put = new Put(Bytes.toBytes(request.getRowKey), request.createdOn.getMillis)
    val requestTable: Table = hbaseConnection.getTable(hbaseTableName)

    put.addColumn(metadataColumnFamilyNameInBytes, FileID.getBytes, Bytes.toBytes(request.fileId.toString))
    put.addColumn(metadataColumnFamilyNameInBytes, ConfigurationID.getBytes, Bytes.toBytes(request.configurationId.toString))
    put.addColumn(metadataColumnFamilyNameInBytes, InputFilePath.getBytes, Bytes.toBytes(request.filePath))
    put.addColumn(metadataColumnFamilyNameInBytes, RequestType.getBytes, Bytes.toBytes(request.requestType))
    put.addColumn(metadataColumnFamilyNameInBytes, CreatedOn.getBytes, Bytes.toBytes(request.createdOn.toString))
    put.addColumn(metadataColumnFamilyNameInBytes, UpdatedOn.getBytes, Bytes.toBytes(request.updatedOn.toString))
    put.addColumn(metadataColumnFamilyNameInBytes, Status.getBytes, Bytes.toBytes(request.status.value))
    put.addColumn(metadataColumnFamilyNameInBytes, Retries.getBytes, Bytes.toBytes(request.retries.toString))

    try {
      requestTable.put(put)
      logger.info(s"Added Request=[$request]")
      true
    } catch {
      case ioe: IOException =>
        logger.error(s"Request=[$request]", ioe)
        false
      // Any non-IO failure also yields false rather than propagating, but only its message is
      // logged, without the stack trace.
      case e: Throwable =>
        logger.error(s"Request insertion failed: Exception=[${e.getMessage}]")
        false
    } finally {
      requestTable.close()
    }
  }

  /**
   * Only three cells are written. A row created earlier by insert keeps its other fields. If no
   * such row exists, this creates a partial row without file_id, which convertRequest later skips.
   * Unlike insert, only IOException is caught here; other exceptions propagate after the table is
   * closed.
   */
  def update(request: Request): Boolean = {
    // Like insert, the cells take createdOn as their timestamp, replacing the inserted version, so
    // the time-range scan in getAllFiltered still finds the request by creation time.
    val put: Put = new Put(Bytes.toBytes(request.getRowKey), request.createdOn.getMillis)
    val requestTable: Table = hbaseConnection.getTable(hbaseTableName)

    put.addColumn(metadataColumnFamilyNameInBytes, UpdatedOn.getBytes, Bytes.toBytes(request.updatedOn.toString))
    put.addColumn(metadataColumnFamilyNameInBytes, Status.getBytes, Bytes.toBytes(request.status.value))
    put.addColumn(metadataColumnFamilyNameInBytes, Retries.getBytes, Bytes.toBytes(request.retries.toString))

    try {
      requestTable.put(put)
      logger.info(s"Added Request=[$request]")
      true
    } catch {
      case ioe: IOException =>
        logger.error(s"Request=[$request]", ioe)
        false
    } finally {
      requestTable.close()
    }
  }

  override def getAllFiltered(filterParameters: RequestFilterParameters): List[Request] = {
    val requestTable: Table = hbaseConnection.getTable(hbaseTableName)

    val combinedFilters = getBaseFiltersList(filterParameters)
    // applyStatusFilter adds to combinedFilters in place, so it must run before the list is handed
    // to setFilter.
    applyStatusFilter(filterParameters, combinedFilters)

    val scan: Scan = new Scan()
    // SingleColumnValueFilter can only test columns the scan returns, so every filtered column is
    // selected here.
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(FileID))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(ConfigurationID))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(InputFilePath))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(RequestType))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(CreatedOn))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(UpdatedOn))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(Status))
    scan.addColumn(metadataColumnFamilyNameInBytes, Bytes.toBytes(Retries))

    scan.setFilter(combinedFilters)

    if (filterParameters.startDateTime.isDefined && filterParameters.endDateTime.isDefined) {
      // The time range applies to cell timestamps, which insert and update set to createdOn. HBase treats
      // the start as inclusive and the end as exclusive, and the range is applied only when both
      // bounds are given.
      scan.setTimeRange(filterParameters.startDateTime.get.getMillis, filterParameters.endDateTime.get.getMillis)
    }

    try {
      val result: ResultScanner = requestTable.getScanner(scan)
      // convertRequest builds a strict List, so the scanner is fully read before it is closed on
      // the next line.
      val requests: List[Request] = convertRequest(result)
      result.close()

      // Statuses are checked again on the client. With statuses None, forall is true and every row
      // is kept. With Some(List(Ingested)), a row whose status cell is missing passes the server
      // filter (filterIfMissing defaults to false), is read back as Ingested and is kept. With
      // Some(empty list), no server filter is added, but contains is false for every row, so the
      // result is Nil.
      val statusFilteredRequests: List[Request] = requests.filter(request => filterParameters.statuses.forall(_.contains(request.status)))

      logger.debug(s"Get Request FilterParameters=[$filterParameters],RequestCount=[${statusFilteredRequests.length}]")
      statusFilteredRequests
    } catch {
      case ioe: IOException =>
        logger.error(s"FilterParameters=[$filterParameters]", ioe)
        Nil
    } finally {
      requestTable.close()
    }
  }

  /**
   * Builds one EQUAL filter per status and ORs them, for example two statuses giving status = a OR
   * status = b. That group is then ANDed with the base filters.
   */
  private def applyStatusFilter(filterParameters: RequestFilterParameters, combinedFilters: FilterList): Unit = {
    if (filterParameters.statuses.isDefined && filterParameters.statuses.get.nonEmpty) {
      val orFilterList = new FilterList(FilterList.Operator.MUST_PASS_ONE)
      filterParameters.statuses.get.map(
        status => {
          val requestStatusFilter = new SingleColumnValueFilter(metadataColumnFamilyNameInBytes, Bytes.toBytes(Status), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(status.value))
          orFilterList.addFilter(requestStatusFilter)
        }
      )
      combinedFilters.addFilter(orFilterList)
    }
  }

  private def getFilterList(filterParameters: RequestFilterParameters): FilterList = {
    val requiredFilterList: FilterList = getBaseFiltersList(filterParameters)

    val statusFilters = new FilterList(FilterList.Operator.MUST_PASS_ONE)
    filterParameters.statuses.get.foreach(requestStatus => {
      val statusFilter = new SingleColumnValueFilter(metadataColumnFamilyNameInBytes, Bytes.toBytes(Status), CompareFilter.CompareOp.EQUAL, Bytes.toBytes(requestStatus.value))
      statusFilters.addFilter(statusFilter)
    })

    new FilterList(FilterList.Operator.MUST_PASS_ALL, requiredFilterList, statusFilters)
  }

  private def getBaseFiltersList(filterParameters: RequestFilterParameters): FilterList = {
    logger.debug(s"filterParameters: $filterParameters")

    // Each defined parameter becomes an equality test on the bytes of its toString. This matches
    // insert, which stores fileId and configurationId as their UUID strings.
    val activeFilters = List(
      (FileID, filterParameters.fileId),
      (ConfigurationID, filterParameters.configurationId),
      (InputFilePath, filterParameters.filePath),
      (RequestType, filterParameters.requestType)

    ).filter(_._2.isDefined).map {
      case (fieldName, filterValue) => new SingleColumnValueFilter(
        metadataColumnFamilyNameInBytes,
        Bytes.toBytes(fieldName),
        CompareFilter.CompareOp.EQUAL,
        Bytes.toBytes(filterValue.get.toString))
    }

    new FilterList(FilterList.Operator.MUST_PASS_ALL, seqAsJavaList[Filter](activeFilters))
  }

  override def delete(request: Request): Boolean = {

    val requestTable: Table = hbaseConnection.getTable(hbaseTableName)
    // A Delete covers every version with a timestamp up to the given one. Because cells carry
    // createdOn, this removes the whole family for any request created before now plus five
    // seconds.
    val delete: Delete = new Delete(Bytes.toBytes(request.getRowKey), new DateTime().getMillis + 5000)
    delete.addFamily(metadataColumnFamilyNameInBytes)

    try {
      requestTable.delete(delete)
      logger.info(s"Deleted Request=[${request}] with rowKey=[${request.getRowKey}]")
      true
    } catch {
      case ioe: IOException =>
        logger.error(s"Request=[${request}]", ioe)
        false
    } finally {
      requestTable.close()
    }
  }

  /**
   * Rows where getUUID gives null for file_id, such as partial rows written by update alone, are
   * dropped. File name, checksum and request id are parsed from the row key. A missing updatedOn
   * falls back to createdOn and a missing status to Ingested. The retries string is parsed with
   * toInt, which throws on non-numeric text.
   */
  private def convertRequest(resultScanner: ResultScanner): List[Request] = {
    resultScanner.iterator().filter(result => Option(getUUID(result, FileID)).isDefined).map { result =>
      Request(getRequestFileNameFromRowKey(result),
        getChecksumFromRowKey(result),
        getRequestIdFromRowKey(result),
        getUUID(result, FileID),
        getUUID(result, ConfigurationID),
        getString(result, InputFilePath),
        getString(result, RequestType),
        getDateTime(result, CreatedOn),
        getDateTimeOrDefault(result, UpdatedOn, getDateTime(result, CreatedOn)),
        getStatusOrDefault(result, Status, RequestStatus.Ingested),
        getStringOrDefault(result, Retries, defaultRetries.toString).toInt
      )
    }.toList
  }

}
