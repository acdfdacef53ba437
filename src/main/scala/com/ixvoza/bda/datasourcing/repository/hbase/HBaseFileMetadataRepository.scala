/*
 * Stores file metadata records as rows of one HBase table and reads them back, either by a single
 * row key or through a filtered scan. Every value is written as a string cell in the metadata
 * column family, and both readers pass rows to convert, which parses those strings back into a
 * FileMetadata. Each public method opens its own Table from the inherited connection and closes it
 * in finally. An IOException is logged and turned into None or an empty list, while other
 * exceptions propagate.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import java.io.IOException
import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.repository.FileMetadataRepository
import com.ixvoza.bda.datasourcing.repository.entity.FileMetadataFilterParameters
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp
import org.apache.hadoop.hbase.filter.{FilterList, SingleColumnValueFilter}
import org.apache.hadoop.hbase.util.Bytes
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._

class HBaseFileMetadataRepository(configurationFile: Option[String])
	extends HBaseRepository(configurationFile) with FileMetadataRepository {

	private val logger = LoggerFactory.getLogger(this.getClass)

	override val tableName = "file_metadata"
	/**
	 * These are column qualifiers inside the metadata family; Checksum is only read, by convert,
	 * and is never written by insert.
	 */
	private val ConfigurationID = "configuration_id"
	private val Filename = "filename"
	private val FileType = "file_type"
	private val FileSize = "file_size"
	private val FilePath = "file_path"
	private val FilePartitions = "file_partitions"
	private val Checksum = "checksum"
	private val CreatedOn = "created_on"

	override def insert(fileMetadata: FileMetadata): Option[UUID] = {
		val fileMetadataTable: Table = hbaseConnection.getTable(hbaseTableName)
		// The cell timestamp is the record's creation time in milliseconds rather than the
		// server's write time, so rewriting a record with the same createdOn replaces that same
		// version.
		val put: Put = new Put(Bytes.toBytes(fileMetadata.getRowKey()), fileMetadata.createdOn.getMillis)
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(ConfigurationID), Bytes.toBytes(fileMetadata.configurationId.toString))
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(Filename), Bytes.toBytes(fileMetadata.fileName))
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(FileType), Bytes.toBytes(fileMetadata.fileType))
		// Sizes are stored as decimal text, so 1024 becomes the bytes of "1024"; this is why the
		// size filter in getBaseFiltersList compares against fileSize.toString.
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(FileSize), Bytes.toBytes(fileMetadata.fileSize.toString))
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(FilePath), Bytes.toBytes(fileMetadata.filePath))
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(FilePartitions), Bytes.toBytes(fileMetadata.filePartitions))
		put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(CreatedOn), Bytes.toBytes(fileMetadata.createdOn.toString))

		try {
			fileMetadataTable.put(put)
			logger.info(s"Added FileMetadata=[$fileMetadata]")
			Some(fileMetadata.fileId)
		} catch {
			case ex: IOException => {
				logger.error(s"FileMetadata=[$fileMetadata]", ex)
				None
			}
		} finally {
			fileMetadataTable.close()
		}
	}

	/**
	 * A missing row and a failed read both return None, so callers cannot tell the two apart.
	 */
	override def get(fileMetadataId: UUID): Option[FileMetadata] = {
		val fileMetadataTable: Table = hbaseConnection.getTable(hbaseTableName)
		try {
			// The key is the UUID's text form, and convert expects the same form when it parses
			// row keys back into UUIDs.
			val result = fileMetadataTable.get(new Get(Bytes.toBytes(fileMetadataId.toString)))
			logger.debug(s"Get FileMetadataId=[$fileMetadataId]")
			// A missing row comes back as an empty result
			if (result.isEmpty) None else Some(convert(result))
		} catch {
			case ex: IOException => {
				logger.error(s"FileMetadataId=[$fileMetadataId]", ex)
				None
			}
		} finally {
			fileMetadataTable.close()
		}
	}

	override def getAllFiltered(filterParameters: FileMetadataFilterParameters): List[FileMetadata] = {
		val metadataTable: Table = hbaseConnection.getTable(hbaseTableName)
		val combinedFilters = getBaseFiltersList(filterParameters)

		val scan: Scan = new Scan()
		// Every column compared in getBaseFiltersList is also requested here, because the filters
		// can only test columns that the scan returns.
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(ConfigurationID))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(Filename))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FilePath))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FileSize))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FileType))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FilePartitions))
		scan.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(CreatedOn))

		scan.setFilter(combinedFilters)

		try {
			val result: ResultScanner = metadataTable.getScanner(scan)

			// convertFileMetadata drains the scanner into a List before close is called, so no row
			// is read from a closed scanner.
			val fileMetadataRequests = convertFileMetadata(result)
			result.close()
			logger.info(s"Get FileMetadata FileMetadataFilterParameters=[$filterParameters], FileMetadataCount=[${fileMetadataRequests.length}]")
			fileMetadataRequests
		} catch {
			case ex: IOException => {
				logger.error(s"FilterParameters=[$filterParameters]", ex)
				List()
			}
		} finally {
			metadataTable.close()
		}
	}

	// One equality filter per parameter that is set; all of them must match
	private def getBaseFiltersList(filterParameters: FileMetadataFilterParameters) = {
		// Each parameter becomes an Option of a filter, and flatten drops the unset ones; if only
		// fileName and fileSize are given, the list holds two filters.
		val filterArray = Array(
			filterParameters.configurationId.map { config =>
				// The comparison is byte equality on the stored text, and a row that lacks the
				// column still passes, since filterIfMissing keeps its default of false.
				new SingleColumnValueFilter(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(ConfigurationID), CompareOp.EQUAL, Bytes.toBytes(config.toString))
			},
			filterParameters.fileName.map { fileName =>
				new SingleColumnValueFilter(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(Filename), CompareOp.EQUAL, Bytes.toBytes(fileName))
			},
			filterParameters.filePath.map { filePath =>
				new SingleColumnValueFilter(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FilePath), CompareOp.EQUAL, Bytes.toBytes(filePath))
			},
			filterParameters.fileSize.map { fileSize =>
				new SingleColumnValueFilter(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FileSize), CompareOp.EQUAL, Bytes.toBytes(fileSize.toString))
			},
			filterParameters.filePartitions.map { filePartitions =>
				new SingleColumnValueFilter(HBaseUtils.metadataColumnFamilyName.getBytes, Bytes.toBytes(FilePartitions), CompareOp.EQUAL, Bytes.toBytes(filePartitions))
			}
		).flatten

		// With no parameter set the list is empty, and the scan returns every row of the table.
		new FilterList(FilterList.Operator.MUST_PASS_ALL, filterArray: _*)
	}

	def convertFileMetadata(resultScanner: ResultScanner): List[FileMetadata] = {
		// The implicit JavaConversions wrapper turns the Java iterator into a Scala one, and
		// toList reads every remaining row eagerly.
		resultScanner.iterator().map { result =>
			convert(result)
		}.toList
	}

	private def convert(result: Result): FileMetadata = {
		// Row keys must be UUID text; any other key makes UUID.fromString throw
		// IllegalArgumentException, which neither reader catches.
		val fileId = UUID.fromString(new String(result.getRow))
		val configurationId = HBaseUtils.getUUID(result, ConfigurationID)
		val fileName = HBaseUtils.getString(result, Filename)
		val fileType = HBaseUtils.getString(result, FileType)
		val fileSize = HBaseUtils.getLong(result, FileSize)
		val filePath = HBaseUtils.getString(result, FilePath)
		val filePartitions = HBaseUtils.getString(result, FilePartitions)
		val checksum = HBaseUtils.getOptionalString(result, Checksum)
		val createdOn = HBaseUtils.getDateTime(result, CreatedOn)
		FileMetadata(fileId, configurationId, fileName, fileType, fileSize, filePath, filePartitions, checksum, createdOn)
	}
}
