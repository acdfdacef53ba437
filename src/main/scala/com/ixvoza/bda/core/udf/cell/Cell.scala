/*
 * Models one radio cell record and moves it between a Spark Row, the typed Cell case class and a
 * flat array of strings. Header and Schema fix a single column order of 28 columns. The implicit
 * fromRow parser reads by position in that order. Cell.row writes the same order back, and
 * Cell.fields gives the same order as text. Technology and cell type are held as sealed case
 * objects: the parse methods turn text into them, and each object's identifier turns it back into
 * text. Coverage groups the antenna geometry and picks an effective range from its radii.
 */
package com.ixvoza.bda.core.udf.cell

import com.ixvoza.bda.core.utils.BdaCoreUtils.stringOption
import com.ixvoza.bda.core.utils.BdaCoreUtils.doubleOption
import com.ixvoza.bda.core.utils.parsing.RowParser
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{ DoubleType, IntegerType, StringType, StructField, StructType }

object Cell extends Serializable {

  /**
   * Holds the same 28 names in the same order as Schema and as Cell.fields, so a delimited line
   * built from fields lines up under this header.
   */
  val Header = Array("cellid", "mcc", "mnc", "lac", "enodebid", "frequency", "cell_type",
    "azimuth", "beamwidth", "radius_max", "radius_90", "radius_80", "radius_70", "power", "vendor",
    "technology", "longitude", "latitude", "altitude", "coverage_area_decl", "status", "effective_dt",
    "expiry_dt", "address", "region", "year", "month", "day")

  /**
   * fromRow reads these positions by index and Cell.row writes them. Each nullable column becomes
   * an Option field in Cell, except cell_type: a null there is mapped to Unknown by parseCellType
   * instead.
   */
  val Schema = new StructType(Array(
    StructField("cellid", StringType, nullable = false),
    StructField("mcc", StringType, nullable = false),
    StructField("mnc", StringType, nullable = false),
    StructField("lac", StringType, nullable = true),
    StructField("enodebid", StringType, nullable = true),
    StructField("frequency", StringType, nullable = true),
    StructField("cell_type", StringType, nullable = true),
    StructField("azimuth", DoubleType, nullable = false),
    StructField("beamwidth", DoubleType, nullable = false),
    StructField("radius_max", DoubleType, nullable = true),
    StructField("radius_90", DoubleType, nullable = true),
    StructField("radius_80", DoubleType, nullable = true),
    StructField("radius_70", DoubleType, nullable = true),
    StructField("power", DoubleType, nullable = true),
    StructField("vendor", StringType, nullable = true),
    StructField("technology", StringType, nullable = false),
    StructField("longitude", DoubleType, nullable = false),
    StructField("latitude", DoubleType, nullable = false),
    StructField("altitude", DoubleType, nullable = true),
    StructField("coverage_area_decl", StringType, nullable = true),
    StructField("status", IntegerType, nullable = false),
    StructField("effective_dt", StringType, nullable = false),
    StructField("expiry_dt", StringType, nullable = false),
    StructField("address", StringType, nullable = false),
    StructField("region", StringType, nullable = true),
    StructField("year", IntegerType, nullable = false),
    StructField("month", IntegerType, nullable = false),
    StructField("day", IntegerType, nullable = false)
  ))

  /**
   * Being implicit in the companion, this is found wherever a RowParser[Cell] is required. It
   * reads by position, not by field name, so the incoming row must follow Schema order.
   */
  implicit val fromRow: RowParser[Cell] = new RowParser[Cell] {
    // Columns 7 to 13 fill Coverage in its parameter order: azimuth, beamwidth, the four radii,
    // then power. Optional columns pass through stringOption or doubleOption, and the required
    // ones are cast directly.
    override def fromRow(row: Row): Cell = Cell(
      cellid = row(0).asInstanceOf[String],
      mcc = row(1).asInstanceOf[String],
      mnc = row(2).asInstanceOf[String],
      lac = stringOption(row(3)),
      enodebid = stringOption(row(4)),
      frequency = stringOption(row(5)),
      cell_type = parseCellType(row(6).asInstanceOf[String]),
      coverage = Coverage(
        row(7).asInstanceOf[Double],
        row(8).asInstanceOf[Double],
        doubleOption(row(9)),
        doubleOption(row(10)),
        doubleOption(row(11)),
        doubleOption(row(12)),
        doubleOption(row(13))
      ),
      vendor = stringOption(row(14)),
      technology = parseTechnology(row(15).asInstanceOf[String]),
      longitude = row(16).asInstanceOf[Double],
      latitude = row(17).asInstanceOf[Double],
      altitude = doubleOption(row(18)),
      coverage_area_decl = stringOption(row(19)),
      status = row(20).asInstanceOf[Int],
      effective_dt = row(21).asInstanceOf[String],
      expiry_dt = row(22).asInstanceOf[String],
      address = row(23).asInstanceOf[String],
      region = stringOption(row(24)),
      year = row(25).asInstanceOf[Int],
      month = row(26).asInstanceOf[Int],
      day = row(27).asInstanceOf[Int]
    )
  }

  /**
   * Trims and uppercases first, so " 4g_fdd " gives FourGFdd. Unlike parseCellType there is no
   * default case, so text outside the five identifiers throws a MatchError.
   */
  def parseTechnology(techText: String): Technology = techText.trim().toUpperCase() match {
    case "2G" => TwoG
    case "3G" => ThreeG
    case "4G" => FourG
    case "4G_FDD" => FourGFdd
    case "4G_TDD" => FourGTdd
  }

  /**
   * Any unrecognised text, including an empty string or null, maps to Unknown, so this never fails.
   */
  def parseCellType(cellTypeText: String): CellType = Option(cellTypeText).getOrElse("").trim.toUpperCase() match {
    case "RDU" => Rdu
    case "CRANE" => Crane
    case "MACRO" => Macro
    case "RT" => Rt
    case "MICRO" => Micro
    case "TOWER" => Tower
    case "INDOOR" => Indoor
    case "MONOPOLE" => Monopole
    case "RDS" => Rds
    case "OUTLET" => Outlet
    case "PARKING" => Parking
    case "PICO" => Pico
    case _ => Unknown
  }
}

/**
 * Option fields correspond to the nullable schema columns. cell_type and technology are kept as
 * sealed values and become their identifier strings again in fields and row.
 */
case class Cell(
    cellid: String,
    mcc: String,
    mnc: String,
    lac: Option[String],
    enodebid: Option[String],
    frequency: Option[String],
    cell_type: CellType,
    coverage: Coverage,
    vendor: Option[String],
    technology: Technology,
    longitude: Double,
    latitude: Double,
    altitude: Option[Double],
    coverage_area_decl: Option[String],
    status: Int,
    effective_dt: String,
    expiry_dt: String,
    address: String,
    region: Option[String],
    year: Int,
    month: Int,
    day: Int
) {

  /**
   * Lists values in Header order as text. A None becomes an empty string, and doubles use
   * toString, so radius_90 Some(1500.0) gives "1500.0" while None gives "".
   */
  def fields: Array[String] = Array(
    cellid, mcc, mnc, lac.getOrElse(""), enodebid.getOrElse(""), frequency.getOrElse(""), cell_type.identifier,
    coverage.azimuth.toString, coverage.beamwidth.toString, coverage.radius_max.getOrElse("").toString,
    coverage.radius_90.getOrElse("").toString, coverage.radius_80.getOrElse("").toString,
    coverage.radius_70.getOrElse("").toString, coverage.power.getOrElse("").toString, vendor.getOrElse(""),
    technology.identifier, longitude.toString, latitude.toString, altitude.getOrElse("").toString,
    coverage_area_decl.getOrElse(""), status.toString, effective_dt, expiry_dt, address,
    region.getOrElse(""), year.toString, month.toString, day.toString
  )

  /**
   * Values follow Schema order, with None written as null and the sealed values as their
   * identifier strings. Those identifiers are uppercase without spaces, so parseTechnology and
   * parseCellType map them back to the same objects when the row is read again.
   */
  def row: Row = Row(
    cellid, mcc, mnc, lac.getOrElse(null), enodebid.getOrElse(null), frequency.getOrElse(null), cell_type.identifier,
    coverage.azimuth, coverage.beamwidth, coverage.radius_max.getOrElse(null),
    coverage.radius_90.getOrElse(null), coverage.radius_80.getOrElse(null),
    coverage.radius_70.getOrElse(null), coverage.power.getOrElse(null), vendor.getOrElse(null),
    technology.identifier, longitude, latitude, altitude.getOrElse(null),
    coverage_area_decl.getOrElse(null), status, effective_dt, expiry_dt, address,
    region.getOrElse(null), year, month, day
  )
}

/**
 * azimuth and beamwidth are always present. The radii and power are optional and only affect range
 * through the radius fields.
 */
case class Coverage(
    azimuth: Double,
    beamwidth: Double,
    radius_max: Option[Double],
    radius_90: Option[Double],
    radius_80: Option[Double],
    radius_70: Option[Double],
    power: Option[Double]
) {

  // First positive radius, from the widest to the narrowest; 0.0 when none is set
  def range: Double = {
    // Zero or negative radii are skipped the same as missing ones. For example, radius_max
    // Some(0.0), radius_90 None and radius_80 Some(900.0) give 900.0.
    if (radius_max.isDefined && radius_max.get > 0) {
      radius_max.get
    } else if (radius_90.isDefined && radius_90.get > 0) {
      radius_90.get
    } else if (radius_80.isDefined && radius_80.get > 0) {
      radius_80.get
    } else if (radius_70.isDefined && radius_70.get > 0) {
      radius_70.get
    } else 0.0
  }
}

/**
 * Because the trait is sealed, every subtype is in this file. The identifier is the text written
 * by fields and row and accepted back by parseTechnology.
 */
sealed trait Technology {
  val identifier: String
}

case object TwoG extends Technology {
  override val identifier: String = "2G"
}

case object ThreeG extends Technology {
  override val identifier: String = "3G"
}

case object FourG extends Technology {
  override val identifier: String = "4G"
}

case object FourGFdd extends Technology {
  override val identifier: String = "4G_FDD"
}

case object FourGTdd extends Technology {
  override val identifier: String = "4G_TDD"
}

/**
 * Because the trait is sealed, every subtype is in this file. The identifier is the text written
 * out and matched by parseCellType.
 */
sealed trait CellType {
  val identifier: String
}

case object Rdu extends CellType {
  override val identifier: String = "RDU"
}

case object Crane extends CellType {
  override val identifier: String = "CRANE"
}

case object Macro extends CellType {
  override val identifier: String = "MACRO"
}

case object Rt extends CellType {
  override val identifier: String = "RT"
}

case object Micro extends CellType {
  override val identifier: String = "MICRO"
}

case object Tower extends CellType {
  override val identifier: String = "TOWER"
}

case object Indoor extends CellType {
  override val identifier: String = "INDOOR"
}

case object Monopole extends CellType {
  override val identifier: String = "MONOPOLE"
}

case object Rds extends CellType {
  override val identifier: String = "RDS"
}

case object Outlet extends CellType {
  override val identifier: String = "OUTLET"
}

case object Parking extends CellType {
  override val identifier: String = "PARKING"
}

case object Pico extends CellType {
  override val identifier: String = "PICO"
}

/**
 * "UNKNOWN" has no case of its own in parseCellType. It still falls to the default there and comes
 * back as Unknown, so writing and re-reading keeps this value.
 */
case object Unknown extends CellType {
  override val identifier: String = "UNKNOWN"
}
