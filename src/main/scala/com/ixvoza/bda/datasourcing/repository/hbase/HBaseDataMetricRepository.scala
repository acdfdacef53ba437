/*
 * Stores and reads data metrics as single HBase rows in the "data_metric" table, with every value
 * kept under one column family. An insert turns a DataMetric into a Put keyed by the metric's row
 * key and versioned with its creation time. A read rebuilds the same kind of key from the metric's
 * identifiers, fetches the row and maps each column back into a DataMetric field. Each call opens
 * its own Table from hbaseConnection and closes it in finally, so no table handle is shared
 * between calls. IO failures are logged rather than thrown: insert returns normally and get
 * returns None.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.repository.DataMetricRepository
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client.{Get, Put, Result, Table}
import org.apache.hadoop.hbase.util.Bytes
import org.slf4j.{Logger, LoggerFactory}

import java.io.IOException

class HBaseDataMetricRepository(configurationFile: Option[String]) extends HBaseRepository(configurationFile) with DataMetricRepository {
  private val logger: Logger = LoggerFactory.getLogger(getClass)

  override val tableName: String = "data_metric"

  /**
   * Writes put every column in this family, while convert passes only column names to HBaseUtils,
   * so reads rely on the lookup using this same family.
   */
  private val metadataColumnFamilyName = "metadata"
  /**
   * Column qualifiers stored as written; renaming one hides that column in rows already stored
   * under the old name.
   */
  private val MetricName = "metric_name"
  private val MetricType = "metric_type"
  private val MetricColumnName = "metric_column_name"
  private val MetricColumnType = "metric_column_type"
  /**
   * Holds the numeric value as the text of the Double, e.g. 3.5 is stored as "3.5" and parsed back
   * in convert.
   */
  private val MetricValue = "metric_value_num"
  private val MetricValueString = "metric_value_string"
  private val DataSource = "data_source"
  private val Interface = "interface"
  private val TechnologyVersion = "technology_version"
  private val Country = "country"
  private val FileId = "file_id"
  private val TimeAgg = "time_agg"
  private val NodeName = "node_name"
  private val NodeTypeKey = "node_type_key"
  private val NodeSubTypeKey = "node_sub_type_key"
  private val BeginTime = "begin_time"
  private val EndTime = "end_time"
  private val CreatedOn = "created_on"
  private val Year = "year"
  private val Month = "month"
  private val Day = "day"

  /**
    * Inserts the given data metric into the underlying table.
    *
    * @param metric the data metric to be added
    */
  override def insert(metric: DataMetric): Unit = {
    // Opened outside the try, so a failure to get the table reaches the caller instead of being
    // logged.
    val conversionMetricsTable: Table = hbaseConnection.getTable(hbaseTableName)
    val put: Put = createTimestampedPutOperationForRow(metric)
    try {
      conversionMetricsTable.put(put)
      logger.info(s"Added Data Metric=[$metric]")
    } catch {
      // Only IOException is caught; any other exception propagates after finally has closed the
      // table.
      case ex: IOException => logger.error(s"DataMetric=[$metric]", ex)
    } finally {
      conversionMetricsTable.close()
    }
  }

  /**
    * Retrieves the data metric from the underlying table.
    *
    * @param metricName   the metric name of given data metric
    * @param dataSource   the data source of given data metric
    * @param interface    the interface of given data metric
    * @param year         the created year of data metric
    * @param month        the created month of data metric
    * @param day          the created day of data metric
    * @param createdOn    the created on of given data metric
    * @param fileId       the optional file id of given data metric
    *
    * @return the data metric, if any, for the given data metric identifiers; None otherwise
    */
  override def get(metricName: String, dataSource: String, interface: String, year: Int, month: Int, day: Int,
                   fileId: Option[String], createdOn: Long): Option[DataMetric] = {
    // Lookups find a row only when this generated key equals the one getRowKey produced when the
    // metric was inserted.
    get(DataMetric.generateRowKey(metricName, dataSource, interface, year, month, day, fileId, createdOn))
  }

  override def get(rowKeyValue: String): Option[DataMetric] = {
    val conversionMetricsTable: Table = hbaseConnection.getTable(hbaseTableName)
    try {
      // Encoded with Bytes.toBytes, the same encoding the insert path uses for the key, so equal
      // strings give equal keys.
      val rowKey: Array[Byte] = Bytes.toBytes(rowKeyValue)
      // A Get with no time range returns the newest version of each column.
      val result = conversionMetricsTable.get(new Get(rowKey))
      logger.info(s"Get row=[$rowKeyValue]")
      // A missing row comes back as an empty result
      if (result.isEmpty) None else Some(convert(rowKey, result))
    } catch {
      case ex: IOException =>
        logger.error(s"Row=[$rowKeyValue]", ex)
        // To the caller, an IO failure looks the same as a missing row.
        None
    } finally {
      conversionMetricsTable.close()
    }
  }

  // Builds the Put for the metric's row, versioned with its creation time; optional columns are written only when set
  private def createTimestampedPutOperationForRow(dataMetric: DataMetric) = {
    val rowKey: String = dataMetric.getRowKey
    // Every cell in the Put carries createdOn as its timestamp, so re-inserting the same metric
    // with the same createdOn writes over the same cell versions.
    val put: Put = new Put(Bytes.toBytes(rowKey), dataMetric.createdOn)
    put.addColumn(metadataColumnFamilyName.getBytes, MetricName.getBytes, Bytes.toBytes(dataMetric.metricName))
    put.addColumn(metadataColumnFamilyName.getBytes, MetricType.getBytes, Bytes.toBytes(dataMetric.metricType))
    // Optional fields that are None add no column at all, and that absent column is what convert
    // reads back through getOptionalString.
    dataMetric.metricColumnName.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, MetricColumnName.getBytes, Bytes.toBytes(value)))
    dataMetric.metricColumnType.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, MetricColumnType.getBytes, Bytes.toBytes(value)))
    dataMetric.metricValue.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, MetricValue.getBytes, Bytes.toBytes(value.toString)))
    // Required fields are written unconditionally, so convert can read them with the non-optional
    // getters.
    put.addColumn(metadataColumnFamilyName.getBytes, MetricValueString.getBytes, Bytes.toBytes(dataMetric.metricValueString))
    put.addColumn(metadataColumnFamilyName.getBytes, DataSource.getBytes, Bytes.toBytes(dataMetric.dataSource))
    put.addColumn(metadataColumnFamilyName.getBytes, Interface.getBytes, Bytes.toBytes(dataMetric.interface))
    put.addColumn(metadataColumnFamilyName.getBytes, TechnologyVersion.getBytes, Bytes.toBytes(dataMetric.technologyVersion))
    dataMetric.country.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, Country.getBytes, Bytes.toBytes(value)))
    dataMetric.fileId.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, FileId.getBytes, Bytes.toBytes(value)))
    dataMetric.timeAgg.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, TimeAgg.getBytes, Bytes.toBytes(value)))
    dataMetric.nodeName.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, NodeName.getBytes, Bytes.toBytes(value)))
    dataMetric.nodeTypeKey.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, NodeTypeKey.getBytes, Bytes.toBytes(value)))
    dataMetric.nodeSubTypeKey.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, NodeSubTypeKey.getBytes, Bytes.toBytes(value)))
    dataMetric.beginTime.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, BeginTime.getBytes, Bytes.toBytes(value)))
    dataMetric.endTime.foreach(value => put.addColumn(metadataColumnFamilyName.getBytes, EndTime.getBytes, Bytes.toBytes(value)))
    // createdOn, year, month and day are written as decimal text, e.g. month 7 becomes "7", not as
    // binary numbers, so anything reading these cells must parse text.
    put.addColumn(metadataColumnFamilyName.getBytes, CreatedOn.getBytes, Bytes.toBytes(dataMetric.createdOn.toString))
    put.addColumn(metadataColumnFamilyName.getBytes, Year.getBytes, Bytes.toBytes(dataMetric.year.toString))
    put.addColumn(metadataColumnFamilyName.getBytes, Month.getBytes, Bytes.toBytes(dataMetric.month.toString))
    put.addColumn(metadataColumnFamilyName.getBytes, Day.getBytes, Bytes.toBytes(dataMetric.day.toString))
    put
  }

  /**
   * Rebuilds a DataMetric from the fetched columns, using getString for required fields and
   * getOptionalString for the ones the insert path may skip. A NumberFormatException from parsing
   * metricValue is not an IOException, so it escapes the catch in get.
   */
  private def convert(rowKey: Array[Byte], result: Result): DataMetric = DataMetric(
    metricName = HBaseUtils.getString(result, MetricName),
    metricType = HBaseUtils.getString(result, MetricType),
    metricColumnName = HBaseUtils.getOptionalString(result, MetricColumnName),
    metricColumnType = HBaseUtils.getOptionalString(result, MetricColumnType),
    metricValue = HBaseUtils.getOptionalString(result, MetricValue) map {
      // Reverses the toString done on insert, e.g. "3.5" becomes 3.5; text that is not a number
      // throws here.
      _.toDouble
    },
    metricValueString = HBaseUtils.getString(result, MetricValueString),
    dataSource = HBaseUtils.getString(result, DataSource),
    interface = HBaseUtils.getString(result, Interface),
    technologyVersion = HBaseUtils.getString(result, TechnologyVersion),
    country = HBaseUtils.getOptionalString(result, Country),
    fileId = HBaseUtils.getOptionalString(result, FileId),
    timeAgg = HBaseUtils.getOptionalString(result, TimeAgg),
    nodeName = HBaseUtils.getOptionalString(result, NodeName),
    nodeTypeKey = HBaseUtils.getOptionalString(result, NodeTypeKey),
    nodeSubTypeKey = HBaseUtils.getOptionalString(result, NodeSubTypeKey),
    beginTime = HBaseUtils.getOptionalString(result, BeginTime),
    endTime = HBaseUtils.getOptionalString(result, EndTime),
    createdOn = HBaseUtils.getLong(result, CreatedOn),
    year = HBaseUtils.getInt(result, Year),
    month = HBaseUtils.getInt(result, Month),
    day = HBaseUtils.getInt(result, Day))
}
