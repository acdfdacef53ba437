package com.ixvoza.bda.datasourcing.utils

import java.io.{BufferedWriter, File}

import org.slf4j.LoggerFactory

import scala.io._

/**
  * This class is a utility to convert a set of SQL-type data types to scala types.
  *
  */
object ScalaTypeConverter {

  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Value names double as the output text; timestamp kinds carry their format after the semicolon.
   */
  private object ScalaTypes extends Enumeration {
    val byte, integer, long, double, float, string = Value
    val date = Value("timestamp;yyyy-MM-dd")
    val timestamp0 = Value("timestamp;yyyy-MM-dd HH:mm:ss")
    val timestamp3 = Value("timestamp;yyyy-MM-dd HH:mm:ss.SSS")
    val timestamp6 = Value("timestamp;yyyy-MM-dd HH:mm:ss.SSSSSS")
  }

  import ScalaTypes._

  /**
    * regexes for using in matchers
    */
  val otherType = """([a-zA-Z]+)""".r

  val numberSingleParamPattern = """([a-zA-Z]+)\s*\(\s*(\d+)\s*\),*""".r

  val numberDoubleParamPattern = """([a-zA-Z]+)\s*\(\s*(\d+)\s*,\s*(\d+)\s*\),*""".r

  /**
   * Returns the type name, then any numeric parameters, so "DECIMAL(10,2)" gives [DECIMAL, 10, 2].
   */
  private def extractType(sqlType: String) = {
    if (numberSingleParamPattern.findAllMatchIn(sqlType).hasNext) {
      val numberSingleParamPattern(typeSql, count) = sqlType
      Array(typeSql, count)
    } else if (numberDoubleParamPattern.findAllMatchIn(sqlType).hasNext) {
      val numberDoubleParamPattern(typeSql, count, decimals) = sqlType
      Array(typeSql, count, decimals)
    } else {
      Array(otherType findFirstIn sqlType getOrElse sqlType)
    }
  }

  def convertType(sqlType: String): (String, String) = {
    // Uppercasing lets the match below ignore input case; the cleansed text is also returned.
    val cleansedSqlType = sqlType.trim.toUpperCase
    val extractedTypeParams = extractType(cleansedSqlType)
    val res: Value = extractedTypeParams(0) match {
      case "BIGINT" => long
      case "BYTE" => string
      case "BYTEINT" => integer
      case "CHAR" => string
      case "DATE" => date
      case "INTEGER" => integer
      case "SMALLINT" => integer
      case "TIME" => string
      // Precision sets the number of fractional-second digits; other precisions fall back to
      // string. Without a precision, TIMESTAMP takes the SQL default of 6.
      case "TIMESTAMP" => extractedTypeParams.lift(1).getOrElse("6").toInt match {
        case 0 => timestamp0
        case 3 => timestamp3
        case 6 => timestamp6
        case _ => string
      }
      case "VARCHAR" => string
      case "FLOAT" => float
      case "DECIMAL" =>
        val precision: Int = extractedTypeParams.lift(1).getOrElse("5").toInt
        // With scale 0 or absent, up to 9 digits is integer (DECIMAL(9,0)) and more is long
        // (DECIMAL(18)); any nonzero scale gives double (DECIMAL(10,2)). A bare DECIMAL is
        // DECIMAL(5,0), so integer.
        if (precision <= 9 && (extractedTypeParams.size <= 2 || extractedTypeParams(2).toInt == 0)) integer
        else if (precision > 9 && (extractedTypeParams.size <= 2 || extractedTypeParams(2).toInt == 0)) long
        else double
      case _ => string
    }

    (cleansedSqlType, res.toString)
  }
  def main(args: Array[String]){
    implicit val codec: Codec = Constants.DefaultEncoding
    if(args.size != 2) {
      logger.error("The number of input arguments doesn't match the expectations.")
      logger.error("The usage of the script is: ScalaTypeConverter <INPUT_FILE_PATH> <OUTPUT_FILE_PATH>")
      logger.error("Where <INPUT_FILE_PATH> should be a file containing ONLY the types to be converted, one per line.")
    }
    val source = scala.io.Source.fromFile(args(0))
    val outputFile: File = new File(args(1))
    outputFile.delete()

    val bw: BufferedWriter = new BufferedWriter(new java.io.PrintWriter(outputFile))


    try {
      for {
        // Only the converted type is written, one output line per input line, in the same order.
        line <- source.getLines().map(convertType)
      } {
        bw.write(line._2)
        bw.newLine()
      }
    }
    finally {
      bw.close()
      source.close()
    }
  }

}
