/*
 * Stores and reads request history entries in an HBase table, one row per entry. insert writes ten
 * string-encoded columns in the metadata family under the entry's row key. The two lookups each
 * scan those same ten columns, narrow the scan by a filter (file id column equality, or a row key
 * prefix of file name, separator and checksum), and rebuild each row through
 * convertRequestHistory. Every method opens its own table handle from the inherited connection and
 * closes it in finally. Lookups return entries newest first, and an empty list on IOException.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import java.io.IOException
import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.{Request, RequestHistory}
import com.ixvoza.bda.datasourcing.repository.RequestHistoryRepository
import org.apache.hadoop.hbase.client.{Put, Scan}
import org.apache.hadoop.hbase.filter.{CompareFilter, PrefixFilter, SingleColumnValueFilter}
import org.apache.hadoop.hbase.util.Bytes
import org.slf4j.LoggerFactory
import com.ixvoza.bda.datasourcing.utils.{Constants, HBaseUtils}

import scala.collection.JavaConversions._

/**
 * hbaseConnection and hbaseTableName are not declared here; they come from an inherited type, and
 * every method takes a fresh table from them per call.
 */
class HBaseRequestHistoryRepository(
    configurationFile: Option[String]
) extends HBaseRepository(configurationFile)
    with RequestHistoryRepository {

    private val logger = LoggerFactory.getLogger(getClass)

    override val tableName: String = "request_history"

    /**
     * Column qualifiers in the metadata family; insert writes them and both lookups request and
     * read them by these same names, so a rename here must stay consistent, and rows already
     * stored keep the old qualifier.
     */
    private val RequestFileID = "file_id"
    private val RequestConfigurationID = "configuration_id"
    private val RequestInputFilePath = "input_file_path"
    private val RequestRequestType = "request_type"
    private val RequestCreatedOn = "created_on"
    private val RequestUpdatedOn = "updated_on"
    private val RequestStatus = "status"
    private val RequestRetries = "retries"
    private val SparkId = "spark_id"
    private val RequestHistoryCreatedOn = "request_history_created_on"

    /**
     * Used when a row has no retries cell; it is stored as the string "0" and parsed back with
     * toInt.
     */
    private val defaultRetries = 0

    override def insert(requestHistory: RequestHistory): Boolean = {
        val requestTable = hbaseConnection.getTable(hbaseTableName)
        // Every cell of this Put gets the entry's createdOn millis as its version timestamp, so
        // writing the same row key with the same createdOn again replaces those cells.
        val put = new Put(Bytes.toBytes(requestHistory.getRowKey), requestHistory.createdOn.getMillis)

        // All values are written as strings: UUIDs and dates through toString, and retries such as
        // 3 as "3", which convertRequestHistory turns back into an Int.
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestFileID.getBytes, Bytes.toBytes(requestHistory.request.fileId.toString))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestConfigurationID.getBytes, Bytes.toBytes(requestHistory.request.configurationId.toString))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestInputFilePath.getBytes, Bytes.toBytes(requestHistory.request.filePath))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestRequestType.getBytes, Bytes.toBytes(requestHistory.request.requestType))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestCreatedOn.getBytes, Bytes.toBytes(requestHistory.request.createdOn.toString))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestUpdatedOn.getBytes, Bytes.toBytes(requestHistory.request.updatedOn.toString))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestStatus.getBytes, Bytes.toBytes(requestHistory.request.status.value))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestRetries.getBytes, Bytes.toBytes(requestHistory.request.retries.toString))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, SparkId.getBytes, Bytes.toBytes(requestHistory.sparkId))
        put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, RequestHistoryCreatedOn.getBytes, Bytes.toBytes(requestHistory.createdOn.toString))

        // Only IOException is caught and turned into false; other exceptions propagate, and the
        // table is closed in both cases.
        try {
            requestTable.put(put)
            logger.info(s"Added RequestHistory=[$requestHistory]")
            true
        } catch {
            case ex: IOException => {
                logger.error(s"RequestHistory=[$requestHistory]", ex)
                false
            }
        } finally {
            requestTable.close()
        }
    }

    override def getRequestHistoryByFileId(fileId: UUID): List[RequestHistory] = {

        val requestTable = hbaseConnection.getTable(hbaseTableName)

        // The scan fetches only these ten columns; a row missing one of them falls back to the
        // defaults in convertRequestHistory or fails there.
        val scan = new Scan
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestFileID))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestConfigurationID))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestInputFilePath))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestRequestType))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestCreatedOn))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestUpdatedOn))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestStatus))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestRetries))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(SparkId))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestHistoryCreatedOn))

        try {
            // Matches rows whose file_id cell equals the UUID string; by the HBase default for
            // this filter, rows with no file_id cell at all are not excluded.
            val fileIdFilter = new SingleColumnValueFilter(
                HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestFileID),
                CompareFilter.CompareOp.EQUAL, Bytes.toBytes(fileId.toString)
            )
            val result = requestTable.getScanner(scan.setFilter(fileIdFilter))

            // The inner try closes the scanner even if conversion throws. Sorting ascending by the
            // entry's createdOn millis and then reversing gives newest first, for example 1000,
            // 3000, 2000 becomes 3000, 2000, 1000; equal times end up in reverse scan order.
            try convertRequestHistory(result).sortBy(_.createdOn.toDate.getTime).reverse finally result.close()

        } catch {
            // An IOException yields an empty list, the same result as a file id with no history.
            case ex: IOException => {
                logger.error(s"RequestHistory.fileId=[$fileId]", ex)
                List()
            }
        } finally {
            requestTable.close()
        }
    }

    /**
     * updatedOn falls back to createdOn, status to Ingested and retries to 0. The file name,
     * checksum and request id are parsed from the row key, and the other columns have no default
     * here. The closing toList is needed because the mapped iterator is lazy; it must read every
     * row before the caller closes the scanner.
     */
    private def convertRequestHistory(resultScanner: org.apache.hadoop.hbase.client.ResultScanner): List[RequestHistory] = {
        resultScanner.iterator()
            .map(
                result =>
                    RequestHistory(
                        Request(
                            HBaseUtils.getRequestFileNameFromRowKey(result),
                            HBaseUtils.getChecksumFromRowKey(result),
                            HBaseUtils.getRequestIdFromRowKey(result),
                            HBaseUtils.getUUID(result, RequestFileID),
                            HBaseUtils.getUUID(result, RequestConfigurationID),
                            HBaseUtils.getString(result, RequestInputFilePath),
                            HBaseUtils.getString(result, RequestRequestType),
                            HBaseUtils.getDateTime(result, RequestCreatedOn),
                            HBaseUtils.getDateTimeOrDefault(result, RequestUpdatedOn, HBaseUtils.getDateTime(result, RequestCreatedOn)),
                            // fully qualified: the column name val RequestStatus shadows the domain object here
                            HBaseUtils.getStatusOrDefault(result, RequestStatus, com.ixvoza.bda.datasourcing.domain.RequestStatus.Ingested),
                            HBaseUtils.getStringOrDefault(result, RequestRetries, defaultRetries.toString).toInt
                        ),
                        HBaseUtils.getString(result, SparkId),
                        HBaseUtils.getDateTime(result, RequestHistoryCreatedOn)
                    )).toList
    }

    override def getRequestHistoryByFileNameAndChecksum(fileName: String, checksum: String): List[RequestHistory] = {
        val requestTable = hbaseConnection.getTable(hbaseTableName)

        val scan = new Scan
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestFileID))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestConfigurationID))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestInputFilePath))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestRequestType))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestCreatedOn))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestUpdatedOn))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestStatus))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestRetries))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(SparkId))
        scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(RequestHistoryCreatedOn))

        try {
            // The prefix is the file name, the configured separator and the checksum joined in
            // that order, matching the leading part of the row key. Any row whose key merely
            // starts with this text matches too, including keys whose checksum only begins with
            // the given one.
            val prefixBytes = Bytes.toBytes(fileName.concat(Constants.HBaseConfiguration.RowKeyPrefixSeparator).concat(checksum))
            logger.info(s"Performing prefix scan in HBase with rowKey=[${new String(prefixBytes)}]")
            val fileNameFilter = new PrefixFilter(prefixBytes)
            val result = requestTable.getScanner(scan.setFilter(fileNameFilter))

            // Same as the file id lookup: the scanner is closed in every case, and the result is
            // ordered newest first by the entry's createdOn.
            try convertRequestHistory(result).sortBy(_.createdOn.toDate.getTime).reverse finally result.close()

        } catch {
            // Failures are logged with the file name only and reported as an empty list.
            case ex: IOException => {
                logger.error(s"RequestHistory.fileName=[$fileName]", ex)
                List()
            }
        } finally {
            requestTable.close()
        }
    }

}
