/*
 * Joins two DataFrames spatially by broadcasting one side: the right DataFrame's WKT geometries
 * are collected to the driver, indexed by envelope in an STRtree, and the tree is broadcast to the
 * executors. Each left row's geometry is parsed and queried against the tree, producing (left id,
 * right id) pairs. The right id is appended to the left row as a new column, and the result is
 * equi-joined back to the right DataFrame on that column. The implicit conversion lets any
 * DataFrame call the join directly.
 */
package com.ixvoza.bda.core.utils.geometry

import com.vividsolutions.jts.geom.{Geometry, PrecisionModel}
import com.vividsolutions.jts.index.strtree.{ItemBoundable, ItemDistance, STRtree}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.{DataFrame, Row}
import spatialspark.operator.SpatialOperator
import spatialspark.operator.SpatialOperator.SpatialOperator

import language.implicitConversions

class BroadcastSpatialJoinFunctions(self: DataFrame) extends Serializable {

  /**
   * Tree items are (id, geometry) tuples, as inserted by spatialBcJoin; the query envelope is
   * widened by radius before lookup.
   */
  def queryRtree(rtree: => Broadcast[STRtree], leftId: Long, geom: Geometry, predicate: SpatialOperator, radius: Double): Array[(Long, Long)] = {
    val queryEnv = geom.getEnvelopeInternal
    queryEnv.expandBy(radius)
    // Lazy, so the NearestD branch never runs the envelope range query.
    lazy val candidates = rtree.value.query(queryEnv).toArray
    predicate match {
      // envelope candidates are refined with an exact covers test
      case SpatialOperator.Contains =>
        candidates.filter { case (_, geom_) => GeomUtils.coversColl(geom, geom_.asInstanceOf[Geometry]) }
          .map { case (id_, _) => (leftId, id_.asInstanceOf[Long]) }
      case SpatialOperator.Within | SpatialOperator.WithinD | SpatialOperator.Intersects | SpatialOperator.Overlaps => throw new IllegalArgumentException("Operator not implemented/unit tested yet")
      case SpatialOperator.NearestD =>
        // The probe item's 0L id is never read; distance compares only the geometries, so the
        // returned tuple carries the matched right id.
        val nearest_item = rtree.value.nearestNeighbour(queryEnv, (0L, geom), new ItemDistance() {
          override def distance(item1: ItemBoundable, item2: ItemBoundable): Double = {
            val geom1 = item1.getItem().asInstanceOf[(Long, Geometry)]._2
            val geom2 = item2.getItem().asInstanceOf[(Long, Geometry)]._2
            geom1.distance(geom2);
          }
        }).asInstanceOf[(Long, Geometry)]
        Array((leftId, nearest_item._1))
      // Any other operator yields no pairs, so the left row disappears from the join.
      case _ => Array.empty[(Long, Long)]
    }
  }

  def spatialBcJoin(right_df: DataFrame,
                    right_on: String, right_geom_col: String,
                    left_on: String, left_geom_col: String,
                    predicate: SpatialOperator,
                    radius: Double = .0, srid: Integer = 4326, precision: Double = 1e5d) = {

    val precision_model = new PrecisionModel(precision)
    val precision_model_bc = right_df.sqlContext.sparkContext.broadcast(precision_model)

    val strtree = new STRtree()
    // The whole right side is collected to the driver, so it must fit in driver memory.
    val rightGeometryWithIdLocal = right_df.rdd.map(
      row => (row.getAs[Long](right_on), GeomUtils.parseWkt(row.getAs[String](right_geom_col), srid, precision_model_bc.value))
    ).collect()
    rightGeometryWithIdLocal.foreach(row => {
      val envelope = row._2.getEnvelopeInternal
      // Right envelopes are widened too, so an envelope match tolerates a gap of up to twice
      // radius before the exact test.
      envelope.expandBy(radius)
      strtree.insert(envelope, row)
    })
    val rtreeBroadcast = right_df.sqlContext.sparkContext.broadcast(strtree)
    val joined_key_rdd = self.rdd.flatMap(row =>
      queryRtree(
        rtreeBroadcast,
        row.getAs[Long](left_on),
        GeomUtils.parseWkt(row.getAs[String](left_geom_col), srid, precision_model_bc.value),
        predicate, radius).map(r => Row.fromSeq(row.toSeq :+ r._2))
    )

    // A left row with no match emits nothing from flatMap and is dropped. Joining by column name
    // keeps a single right_on column in the result.
    self.sqlContext.createDataFrame(joined_key_rdd, self.schema.add(right_on, LongType, true)).join(right_df, right_on)
  }

}

trait BroadcastSpatialJoinDsl {
  implicit def broadcastSpatialJoin(self: DataFrame):
  BroadcastSpatialJoinFunctions = new BroadcastSpatialJoinFunctions(self)
}

object BroadcastSpatialJoinDsl extends BroadcastSpatialJoinDsl
