package com.ixvoza.bda.datasourcing.conversion.configuration

/**
  * The input storage file type to be processed.
  * Defined file types:
  * 1. DELIMITED file, a general file type which fields are separated by a given delimiter
  * 2. FIXEDWIDTH file, where all fields have pre-defined length and do not need separators, so use length to read/write the fields from such file.
  * 3. PARQUET file, PARQUET columnar storage format
  * 4. XML file, XML format
  *
  * Only DELIMITED and FIXEDWIDTH are resolved by [[FileType.getFileType]].
  */
sealed trait FileType {
  def name: String
}

case object Delimited extends FileType {
  val name = "DELIMITED"
}

case object FixedWidth extends FileType {
  val name = "FIXEDWIDTH"
}

case object Parquet extends FileType {
  val name = "PARQUET"
}

case object Xml extends FileType {
  val name = "XML"
}

object FileType {

  /**
   * The input is upper-cased first, so "delimited" also resolves; a null name throws
   * NullPointerException.
   */
  def getFileType(name: String): FileType = {
    name.toUpperCase() match {
      // Delimited.name is a stable identifier, so this case tests equality instead of binding a
      // new variable.
      case Delimited.name  => Delimited
      case FixedWidth.name => FixedWidth
      // PARQUET and XML are not resolved here and throw like any unknown name.
      case _               =>
        throw new IllegalArgumentException(s"Error: $name is not a valid file type!")
    }
  }

}
