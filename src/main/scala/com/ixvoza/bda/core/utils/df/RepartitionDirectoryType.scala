/*
 * Defines a closed set of five singleton values, each carrying a human-readable label in
 * identifier.
 */
package com.ixvoza.bda.core.utils.df

/**
 * Being sealed, it lets a pattern match over these objects be checked for exhaustiveness.
 */
sealed trait RepartitionDirectoryType {
  /**
   * The label mostly differs from the object name: NotADirectory gives "Not a directory", and only
   * Repartitioned matches its own name.
   */
  val identifier: String
}

case object Repartitioned extends RepartitionDirectoryType {
  override val identifier: String = "Repartitioned"
}

case object NotADirectory extends RepartitionDirectoryType {
  override val identifier: String = "Not a directory"
}

case object FilteredDirectory extends RepartitionDirectoryType {
  override val identifier: String = "Filtered directory"
}

case object CorrectlyPartitioned extends RepartitionDirectoryType {
  override val identifier: String = "Correctly partitioned"
}

case object NotAParquetDirectory extends RepartitionDirectoryType {
  override val identifier: String = "Not a parquet directory"
}
