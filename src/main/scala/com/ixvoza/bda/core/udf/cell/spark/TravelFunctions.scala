package com.ixvoza.bda.core.udf.cell.spark

import com.vividsolutions.jts.geom.PrecisionModel
import com.ixvoza.bda.core.utils.geometry.GeomUtils
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

class TravelFunctions (self: DataFrame) extends Serializable {

  /**
    * Gives the minimum distance of a point from a MULTIPOLYGON, given its convex hull
    */
  def coversGivenConvHull(geom:String, convhull:String, coveredGeom:String, input_srid:Integer=4326, utm_srid:Integer=32630, precision:Double=100000D):Double = {
    val precisionModel = new PrecisionModel(precision)
    // All three are reprojected to the same projected SRID so distance is in its units (metres for
    // 32630).
    val geom_utm = GeomUtils.transformGeom(GeomUtils.parseWkt(geom, input_srid, precisionModel), utm_srid, precisionModel, reparseInput = true)
    val convhull_utm = GeomUtils.transformGeom(GeomUtils.parseWkt(convhull, input_srid, precisionModel), utm_srid, precisionModel, reparseInput = true)
    val coveredGeom_utm = GeomUtils.transformGeom(GeomUtils.parseWkt(coveredGeom, input_srid, precisionModel), utm_srid, precisionModel, reparseInput = true)

    // The hull check is the cheap first test: a point outside the convex hull cannot be covered by
    // geom, so it goes straight to distance.
    if(convhull_utm.covers(coveredGeom_utm)){
      if (GeomUtils.coversColl(geom_utm, coveredGeom_utm)){
        0D
      } else{
        geom_utm.distance(coveredGeom_utm)
      }
    } else{
      geom_utm.distance(coveredGeom_utm)
    }
  }

  /**
    * Gives the minimum distance between a set of points and the area of influence of an air interface, both the
    * area of influence and the convex hull are calculated previously to optimize calculations
    * @param points_name Column with the points
    */
  def distFromAreaInfluence(eventsDf:DataFrame, points_name:String="pointWkt", srid:Integer=4326, srid_utm:Integer=32630, precision:Double=1E5):DataFrame = {
    // The UDF captures this instance, which is why the class is Serializable.
    val coversUdf = udf((geom:String, convhull:String, coveredGeom:String) => coversGivenConvHull(geom, convhull, coveredGeom, srid, srid_utm, precision))

    // Inner join: events with no matching clientid_other are dropped, and duplicate keys multiply
    // rows.
    val joined_df = eventsDf.join(self.select("clientid_other", "convex_hull", "geom"), "clientid_other")
    joined_df.withColumn("distance", coversUdf(col("geom"),col("convex_hull"),col(points_name))).drop("geom").drop("convex_hull")

  }
}
