/*
 * Holds one metric record that is stored as an HBase row, with its value, source, optional
 * location and time fields, creation time in milliseconds, and year, month and day. getRowKey
 * passes the record's own fields to the companion's generateRowKey, so anything that calls
 * generateRowKey directly with the same values gets the same key.
 */
package com.ixvoza.bda.datasourcing.metric.entity

import java.util.Date

import com.ixvoza.bda.datasourcing.domain.HBaseRow
import com.ixvoza.bda.datasourcing.utils.Constants

/**
 * year, month and day are boxed Integers but are unboxed to Int when the key is built, so a null
 * in any of them makes getRowKey throw.
 */
case class DataMetric(metricName: String,
                      metricType: String,
                      metricColumnName: Option[String] = None,
                      metricColumnType: Option[String] = None,
                      metricValue: Option[Double],
                      metricValueString: String,
                      dataSource: String,
                      interface: String,
                      technologyVersion: String,
                      country:Option[String] = None,
                      fileId: Option[String]=None,
                      timeAgg: Option[String] = None,
                      nodeName: Option[String] = None,
                      nodeTypeKey: Option[String] = None,
                      nodeSubTypeKey: Option[String] = None,
                      beginTime:Option[String] = None,
                      endTime:Option[String] = None,
                      createdOn: Long,
                      year: Integer,
                      month: Integer,
                      day: Integer)extends HBaseRow {

  override def getRowKey():String = {
    // The fields are joined in a fixed order, and a missing fileId becomes an empty segment. For
    // example, a fileId of None gives name, source, interface, year, month, day, then two adjacent
    // separators, then createdOn.
    DataMetric.generateRowKey(metricName, dataSource, interface, year, month, day, fileId, createdOn)
  }

  /**
   * A missing metricValue prints as 0 and other missing options print as blank. createdOn is shown
   * through Date, which uses the JVM's default time zone. After stripMargin the text begins with a
   * newline.
   */
  override def toString(): String = {
    s"""
       |DataMetric:{metricName=[$metricName], metricType=[$metricType], metricColumnName=[${metricColumnName.getOrElse("")}],
       |metricColumnType=[${metricColumnType.getOrElse("")}], metricValue=[${metricValue.getOrElse(0)}],
       |metricValueString=[$metricValueString], dataSource=[$dataSource], interface=[$interface],
       |technologyVersion=[$technologyVersion], country=[${country.getOrElse("")}], fileId=[${fileId.getOrElse("")}],
       |timeAgg=[${timeAgg.getOrElse("")}], nodeName=[${nodeName.getOrElse("")}],
       |nodeTypeKey=[${nodeTypeKey.getOrElse("")}],nodeSubTypeKey=[${nodeSubTypeKey.getOrElse("")}],
       |beginTime=[${beginTime.getOrElse("")}], endTime=[${endTime.getOrElse("")}], createdOn=[${new Date(createdOn)}],
       |year=[$year],month=[$month],day=[$day]}
    """.stripMargin
  }
}

object DataMetric {

  /**
   * Numbers are written as plain decimals with no padding.
   */
  def generateRowKey(metricName:String,
                     dataSource:String ,
                     interface:String,
                     year:Int,
                     month:Int,
                     day:Int,
                     fileId: Option[String],
                     createdOn:Long):String = Array(metricName, dataSource, interface, year, month, day, fileId.getOrElse(""),  createdOn).mkString(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
}
