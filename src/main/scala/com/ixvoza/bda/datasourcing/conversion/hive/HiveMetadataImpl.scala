package com.ixvoza.bda.datasourcing.conversion.hive

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import org.apache.spark.sql.types._
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

/**
  * Implementation of [[HiveMetadata]]
  */
class HiveMetadataImpl(implicit val inj: Injector) extends HiveMetadata with Injectable {

  private val logger = LoggerFactory.getLogger(this.getClass)
  //injected (Scaldi)
  private val spark = inject[Spark]

  /**
    * It creates the table in Hive if the configuration is valid.
    * The table is stored in PARQUET, all the columns are treated as nullable and with no default value.
    *
    * @param dataConversion configuration to be used to create the hive table
    */
  override def createHiveTable(dataConversion: ConfigurationConversion): Unit = {
    logger.info("Hive table creation from HiveMetadata")

    val hiveCfg = dataConversion.conversionAction.writeAction.hiveAction
    // A missing or invalid Hive configuration only logs a warning, and nothing is thrown.
    if (hiveCfg.isDefined && hiveCfg.get.isValid) {
      val fullTableName = dataConversion.conversionAction.writeAction.hiveAction.get.getFullyQualifiedTableName()
      logger.info(s"Creation of table $fullTableName")

      // Because of IF NOT EXISTS, an existing table keeps its old definition even if the schema
      // changed.
      spark.getSparkSqlContext.sql(createHiveStatement(fullTableName, dataConversion))
      // MSCK REPAIR registers partition directories already under the table location, so existing
      // data becomes queryable.
      spark.getSparkSqlContext.sql(s"MSCK REPAIR TABLE $fullTableName")
    }
    else {
      logger.warn("Creation of hive table not executed. " +
        s"Configuration not defined for conversion[${dataConversion.configurationId}]")
    }
  }

  /**
    * It generates the CREATE TABLE HQL REQUEST in HIVE format
    */
  def createHiveStatement(fullTableName: String, dataConversion: ConfigurationConversion): String = {
    // With EXTERNAL, dropping the table leaves the Parquet files at the location.
    val stringBuilder: StringBuilder = new StringBuilder(s"CREATE EXTERNAL TABLE IF NOT EXISTS $fullTableName")

    //extract the description (if defined) from the schema
    def extractFieldDescription(field: String): String = {
      // Names match case-insensitively, the first schema field wins, and no match yields no
      // COMMENT clause.
      val descriptionOption = dataConversion.conversionSchema.fields
        .filter(_.name.toUpperCase() == field.toUpperCase)
        .map(_.description)
        .headOption

      if (descriptionOption.isDefined && !descriptionOption.get.isEmpty)
        // Quotes are replaced because one inside the text would end this literal early.
        s" COMMENT '${sanitizeHQLComment(descriptionOption.get)}'"
      else
        ""
    }

    //schema fields (not partition) definition
    stringBuilder.append(dataConversion.toStructType
      .fields
      .filter(field => !dataConversion.conversionPartitionFields.exists(partition => partition.partitionName == field.name)) //do not include partition columns
      .map(field => s"${field.name} ${toHiveType(field.dataType)} ${extractFieldDescription(field.name)}".trim)
      .mkString(" (", ", ", ") "))

    //partition fields definition
    stringBuilder.append(
      "PARTITIONED BY")
      .append(
        dataConversion.conversionPartitionFields
          .map(partitionField => s"${partitionField.partitionName} ${toHiveType(partitionField.fieldType)} ".concat(s"${extractFieldDescription(partitionField.partitionName)}").trim)
          .mkString(" (", ", ", ") "))

    stringBuilder.append(s"STORED AS PARQUET LOCATION '${spark.getDefaultFilesystemUri.concat(dataConversion.getDataLocation.toPath)}'")

    logger.info(s"HIVE STATEMENT: ${stringBuilder.toString()}")
    stringBuilder.toString()
  }

  //sanitize the comment
  private def sanitizeHQLComment(hql: String) = {

    //It shortens the comment if it's too long
    val MaxCommentSize = 256
    // Truncation comes first, and the quote swap keeps the length, so a comment never exceeds 256
    // characters.
    val hqlShortened = if (hql.length > MaxCommentSize) hql.substring(0, MaxCommentSize) else hql

    //replace the single quote with back quote
    hqlShortened.replaceAll("'", "`")
  }

  /**
    * It converts the Spark into Hive Type
    * @param sparkType spark type
    * @return hive type
    */
  private def toHiveType(sparkType: DataType): String = sparkType match {
    case BinaryType => "BINARY"
    case BooleanType => "BOOLEAN"
    case ByteType => "TINYINT"
    case CalendarIntervalType => "DATE"
    case DoubleType => "DOUBLE"
    case FloatType => "FLOAT"
    case IntegerType => "INT"
    case LongType => "BIGINT"
    case NullType => "STRING"
    case ShortType => "SMALLINT"
    case StringType => "STRING"
    case TimestampType => "TIMESTAMP"
    case ArrayType(elementType, _) => s"ARRAY<${toHiveType(elementType)}>" //recursion!!
  // Struct members render as name:type, e.g. STRUCT<a:INT,b:ARRAY<STRING>>.
  case StructType(fields) => s"STRUCT<${fields.map(f => convertStructFieldToHive(f)).mkString(",")}>" //recursion!!
  // Unlisted types such as DecimalType, DateType and MapType become STRING.
  case _ => "STRING"
  }

  private def convertStructFieldToHive(structField: StructField): String =
    s"${structField.name}:${toHiveType(structField.dataType)}"

  /**
   * Partition types arrive as strings and case is ignored, e.g. "Integer" gives INT and "string"
   * gives STRING.
   */
  private def toHiveType(stringType: String): String = stringType.toUpperCase match {
    case "INTEGER" => "INT"
    case "LONG" => "BIGINT"
    case default => default //string and the others...
  }
}
