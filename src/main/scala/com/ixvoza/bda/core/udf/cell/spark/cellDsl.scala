/*
 * Implicit extensions for cell data in Spark: writing an RDD of Cell to Parquet, parsing Rows back
 * into Cells, and enriching a cell DataFrame with coverage shapes. withCoverage builds a composite
 * identifier, filters rows through filterByDate on that identifier, tags them with the planar
 * SRID, and adds a WKT geometry column and a range column through two registered UDFs.
 * toBroadcastMap reads those identifier, geometry and SRID columns back, parses them on the driver
 * and broadcasts the result as a lookup map. Importing CellDsl brings all three conversions into
 * scope.
 */
package com.ixvoza.bda.core.udf.cell.spark

import com.vividsolutions.jts.geom.Geometry
import com.ixvoza.bda.core.udf.cell.{Cell, Coverage}
import com.ixvoza.bda.core.utils.BdaCoreUtils.toDoubleWithoutZeros
import com.ixvoza.bda.core.utils.df.spark.UtilsDsl.dataFrameUtilsFunctions
import com.ixvoza.bda.core.utils.geometry.CellCoverage
import com.ixvoza.bda.core.utils.geometry.GeomUtils
import com.ixvoza.bda.core.utils.parsing.spark.{ParsedItemsDsl, SparkParser, RowWriter}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.{coalesce, col, concat_ws, lit}
import org.apache.spark.sql.{DataFrame, Row}

import scala.util.Try

/**
  * functions available on RDD[Cell]
  */
class CellWriter(self: RDD[Cell]) {

  def saveAsParquetFile(path: String, mode: String = "overwrite"): Unit = {
    // Each Cell is converted to its Row so the data matches Cell.Schema.
    RowWriter.saveAsParquetFile(self.map(_.row), path, Cell.Schema, mode, "year", "month", "day")
  }

}

/**
  * functions available on RDD[Row] with cell schema
  */
class CellRowReader(self: RDD[Row]) {

  def toCell: RDD[Cell] = {
    SparkParser.fromRow[Cell](self)
  }
}

/**
  * functions available on DataFrame
  */
class CellFunctions(self: DataFrame) {

  def withCoverage(sridPlanar: Integer, year: Integer, month: Integer, day: Integer): DataFrame = {

    // Null parts are turned into empty strings because concat_ws would otherwise skip them and
    // shift positions; for example mcc 214, mnc null, lac 5, enodebid 7 and cellid 3 give
    // "214__5_7_3".
    val cellsLocationId = self.withColumn("cell_identifier", concat_ws("_",
      coalesce(col("mcc"), lit("")),
      coalesce(col("mnc"), lit("")),
      coalesce(col("lac"), lit("")),
      coalesce(col("enodebid"), lit("")),
      coalesce(col("cellid"), lit(""))
    ))

    val cellsMerged = cellsLocationId.filterByDate(year, month, day, col("cell_identifier"))

    // The srid column stores the planar reference given here, so toBroadcastMap can later parse
    // each geometry with it.
    val cellsWithSrid = cellsMerged.drop(col("row_number")).withColumn("srid", lit(sridPlanar))

    val sridWgs84 = 4326

    // Azimuth and beamwidth are passed as zero because only the range of the coverage is read.
    val rangeFunction = cellsWithSrid.sqlContext.udf.register("rangeFunction", (radius_max: java.lang.Double, radius_90: java.lang.Double, radius_80: java.lang.Double, radius_70: java.lang.Double, power: java.lang.Double) =>
      Coverage(
        0d, 0d,
        toDoubleWithoutZeros(radius_max),
        toDoubleWithoutZeros(radius_90),
        toDoubleWithoutZeros(radius_80),
        toDoubleWithoutZeros(radius_70),
        toDoubleWithoutZeros(power)
      ).range
    )

    val geomFunction = cellsWithSrid.sqlContext.udf.register("geomFunction", (longitude: Double, latitude: Double, altitude: java.lang.Double, azimuth: Double, beamwidth: Double, radius_max: java.lang.Double, radius_90: java.lang.Double, radius_80: java.lang.Double, radius_70: java.lang.Double, power: java.lang.Double) =>
      CellCoverage.cellShape(
        sridWgs84,
        sridPlanar,
        longitude,
        latitude,
        altitude match {
          // Null or NaN altitude becomes None; any other value is passed on as Some.
          case a: java.lang.Double if !a.isNaN => Some(a)
          case _ => None
        },
        Coverage(
          azimuth, beamwidth,
          toDoubleWithoutZeros(radius_max),
          toDoubleWithoutZeros(radius_90),
          toDoubleWithoutZeros(radius_80),
          toDoubleWithoutZeros(radius_70),
          toDoubleWithoutZeros(power)
        )
      ).toText
    )

    val cellsGeoms = cellsWithSrid.withColumn("geom", geomFunction(
      col("longitude"),
      col("latitude"),
      col("altitude"),
      col("azimuth"),
      col("beamwidth"),
      col("radius_max"),
      col("radius_90"),
      col("radius_80"),
      col("radius_70"),
      col("power")
    ))

    cellsGeoms.withColumn("range", rangeFunction(col("radius_max"), col("radius_90"), col("radius_80"), col("radius_70"), col("power")))

  }

  def toBroadcastMap(idColumnName: String = "cell_identifier", geomColumnName: String = "geom", sridColumnName: String = "srid"): Broadcast[Map[String, Geometry]] = {

    val rows = self.rdd.flatMap[(String, Geometry)](row => {
      // Any missing column or failed WKT parse becomes None, so the row is dropped instead of
      // failing the job.
      val id = Try(row.getAs[String](idColumnName)).toOption
      val geom = Try(GeomUtils.parseWkt(row.getAs[String](geomColumnName), row.getAs[Integer](sridColumnName))).toOption
      // Empty or invalid geometries are also dropped.
      if (id.isDefined && geom.isDefined && !geom.get.isEmpty && geom.get.isValid) {
        Seq((id.get, geom.get))
      } else {
        Seq.empty
      }
    }).collect().toMap

    self.sqlContext.sparkContext.broadcast(rows)
  }

}

trait CellDsl {
  implicit def cellWriter(self: RDD[Cell]): CellWriter = new CellWriter(self)

  implicit def cellRowReader(self: RDD[Row]): CellRowReader = new CellRowReader(self)

  implicit def cellFunctions(self: DataFrame): CellFunctions = new CellFunctions(self)
}

object CellDsl extends CellDsl with ParsedItemsDsl
