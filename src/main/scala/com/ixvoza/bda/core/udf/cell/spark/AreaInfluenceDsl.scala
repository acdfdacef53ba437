/*
 * Builds per-client "area of influence" geometries from event rows and matches client areas to
 * city points. generateAreaInfluence sums event hours per client and location, attaches each
 * location's geometry from a broadcast map, and merges each client's geometries into one
 * collection. From that collection it derives centroid, convex hull and minimum bounding circle,
 * and emits them as WKT strings in the layout of AreaInfluenceFunctions.Schema.
 * createClientFrequentCities takes such area rows and spatially joins them with city points. The
 * trait's implicit conversions let these calls be written directly on a DataFrame.
 */
package com.ixvoza.bda.core.udf.cell.spark

import com.vividsolutions.jts.algorithm.MinimumBoundingCircle
import com.vividsolutions.jts.geom.{Geometry, GeometryCollection}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DoubleType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
import com.ixvoza.bda.core.udf.cell.spark.CellDsl._
import com.ixvoza.bda.core.utils.BdaCoreUtils
import spatialspark.operator.SpatialOperator

import scala.language.implicitConversions
import scala.util.Try
import com.ixvoza.bda.core.utils.geometry.BroadcastSpatialJoinDsl._
import org.apache.spark.sql.functions._
import com.ixvoza.bda.core.utils.geometry.GeomUtils._

class AreaInfluenceFunctions(self: DataFrame) {

  /**
   * minimumHours is compared with the summed event_value, so only client/location pairs whose
   * total reaches it are kept.
   */
  def generateAreaInfluence(locationGeomsDF: DataFrame,
                            joinColumnName : String = "location_id",
                            geomColumnName: String = "geom",
                            sridColumnName: String = "srid",
                            useCentroids: Boolean = false,
                            minimumHours: Int = 0
                           ): DataFrame = {
    import self.sqlContext.implicits._

    // Lookups go through this broadcast map rather than a DataFrame join, so each executor
    // resolves geometries locally.
    val locationGeometriesBroadcast = locationGeomsDF.toBroadcastMap(joinColumnName, geomColumnName, sridColumnName)

    // joinColumnName is part of the grouping, giving one row per client, source and location; a
    // null sum fails the filter, because the comparison yields null.
    val aggregatedHours = self
      .groupBy("msisdn", "imsi", "imei", "clientid_other", "data_source", joinColumnName)
      .agg(min(col("begin_time")).as("begin_time"), max(col("end_time")).as("end_time"), sum(col("event_value")).as("event_value"))
      .filter(col("event_value") >= minimumHours.toDouble)

    //Step 1: Join data with location geometries
    //RDD(KEY(msisdn, imsi, imei, cilent_id_other),
    //VALUE(GEOM, begin_time, end_time, data_source, event_value) )

    import BdaCoreUtils.ViewFmt
    // The key holds the four client identifiers but not data_source, so step 2 merges a client's
    // areas across all sources.
    val joinedData: RDD[((String, String, String, String), (Geometry, Option[Long], Option[Long], String, Double))] = aggregatedHours.rdd
      .flatMap { r =>
        // rows whose location has no known geometry are dropped
        val geometry = Try(locationGeometriesBroadcast.value(r.getAs[String](joinColumnName))).toOption
        // A missing key makes the map lookup throw, which Try turns into None.
        if (geometry.isDefined) {
          // With centroids each location adds one point, so the merged hull and circle are spanned
          // by location centres.
          val geom = if (useCentroids) geometry.get.getCentroid else geometry.get
          Seq(
            (
              (r.getAs[String]("msisdn"), r.getAs[String]("imsi"), r.getAs[String]("imei"), r.getAs[String]("clientid_other")),
              (
                geom,
                Try(ViewFmt.parseDateTime(r.getAs[String]("begin_time")).getMillis).toOption,
                Try(ViewFmt.parseDateTime(r.getAs[String]("end_time")).getMillis).toOption,
                r.getAs[String]("data_source"),
                r.getAs[Double]("event_value")
              )
              )
          )
        }
        else {
          // An empty Seq lets flatMap drop the row.
          Seq()
        }
      }

    //Step 2: Join areas by client
    val areaInfluence = joinedData.reduceByKey { case (x, y) =>
      (
        new GeometryCollection((geomAsSimpleGeometries(x._1) ++ geomAsSimpleGeometries(y._1)).toArray, x._1.getFactory),
        //for begin_time peek minimal value
        AreaInfluenceFunctions.reduceLong(x._2, y._2, (l1, l2) => if (l1 >= l2) l2 else l1),
        //for end_time peek maximum value
        AreaInfluenceFunctions.reduceLong(x._3, y._3, (l1, l2) => if (l1 >= l2) l1 else l2),
        y._4,
        x._5 + y._5
      )
    }
      .filter(!_._2._1.isEmpty)
      .map { r =>
        // These are computed on the merged collection; for two points two units apart, the hull
        // area is 0 and the bounding circle has radius 1, centred at their midpoint.
        val centroid = r._2._1.getCentroid
        val convexHull = r._2._1.convexHull()
        val mbbCircle = new MinimumBoundingCircle(r._2._1)
        // Unparsable times were kept as None and become "" here, matching the non-nullable time
        // fields of Schema.
        Row(
          r._1._1, r._1._2, r._1._3, r._1._4,
          if (r._2._2.isDefined) ViewFmt.print(r._2._2.get) else "",
          if (r._2._3.isDefined) ViewFmt.print(r._2._3.get) else "",
          r._2._4, r._2._5,
          wktWgs84(r._2._1),
          wktWgs84(centroid),
          wktWgs84(convexHull),
          wktWgs84(convexHull.getCentroid),
          convexHull.getArea,
          wktWgs84(mbbCircle.getCircle),
          wktWgs84(mbbCircle.getCircle.getCentroid),
          mbbCircle.getRadius
        )
      }

    // The Row field order above must match Schema, or columns will be mislabeled.
    self.sqlContext.createDataFrame(areaInfluence, AreaInfluenceFunctions.Schema)
  }

  /**
   * The input needs a geom column in a form spatialBcJoin accepts, such as the one
   * generateAreaInfluence writes.
   */
  def createClientFrequentCities(cities_df: DataFrame, city_in_area_buffer: Double = 0.3, srid: Integer = 4326, precision: Double = 100000.0): DataFrame = {

    // clientid_other is cast to Long because the join takes it as the left id column; non-numeric
    // ids become null.
    val client_area_df_sel = self.select("msisdn", "imsi", "imei", "clientid_other", "begin_time", "end_time", "data_source", "geom").withColumn("clientid_other", column("clientid_other").cast(LongType))
    // concat_ws joins with spaces, so longitude 2.35 and latitude 48.85 give "POINT ( 2.35 48.85
    // )", longitude first.
    val cities_df_sel = cities_df
      .select("latitude", "longitude", "geonameid")
      .withColumn("point_wkt", concat_ws(" ", lit("POINT ("), column("longitude").cast(StringType), column("latitude").cast(StringType), lit(")")))
      .withColumn("geonameid", column("geonameid").cast(LongType))

    // Each area is paired with the city points it contains, within the given buffer; the city id
    // then takes the event_value column.
    client_area_df_sel.spatialBcJoin(cities_df_sel, "geonameid", "point_wkt", "clientid_other", "geom", SpatialOperator.Contains, city_in_area_buffer, srid, precision)
      .withColumnRenamed("geonameid", "event_value").drop("geom").drop("latitude").drop("longitude").drop("point_wkt")
  }
}

object AreaInfluenceFunctions {

  /**
   * Lists the output columns of generateAreaInfluence in the order its Rows are built.
   */
  val Schema = StructType(
    Seq(
      StructField("msisdn", StringType, true),
      StructField("imsi", StringType, true),
      StructField("imei", StringType, true),
      StructField("clientid_other", StringType, true),
      StructField("begin_time", StringType, false),
      StructField("end_time", StringType, false),
      StructField("data_source", StringType, true),
      StructField("event_value", DoubleType, true),
      StructField("geom", StringType, false),
      StructField("centroid", StringType, false),
      StructField("convex_hull", StringType, false),
      StructField("convex_hull_centroid", StringType, false),
      StructField("convex_hull_area", DoubleType, false),
      StructField("mbb_circle", StringType, false),
      StructField("mbb_circle_centroid", StringType, false),
      StructField("mbb_circle_radius", DoubleType, false)
    )
  )

  /**
   * Combines two optional timestamps, so a missing side never overrides a present one.
   */
  def reduceLong(l1: Option[Long], l2: Option[Long], f: (Long, Long) => Long): Option[Long] = {
    (l1, l2) match {
      case (None, None) => l1
      case (Some(_), None) => l1
      case (None, Some(_)) => l2
      // With min, Some(3) and Some(7) give Some(3); Some(5) with None stays Some(5).
      case (Some(a), Some(b)) => Some(f(a, b))
    }
  }

}

trait AreaInfluenceDsl {

  /**
   * Importing AreaInfluenceDsl._ makes generateAreaInfluence callable on any DataFrame.
   */
  implicit def areaInfluenceFunctions(self: DataFrame): AreaInfluenceFunctions = new AreaInfluenceFunctions(self)
  implicit def travelFunctions(self: DataFrame): TravelFunctions = new TravelFunctions(self)

}

object AreaInfluenceDsl extends AreaInfluenceDsl
