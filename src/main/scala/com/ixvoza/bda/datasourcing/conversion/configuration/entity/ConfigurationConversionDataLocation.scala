/*
 * Holds the folder paths a conversion run uses: the output root, the source folder, and the
 * converted-data, errors and metrics folders. The companion's apply builds every path from one
 * root plus suffixes, and passes each through ConfigurationConversion.replacePropertiesValue with
 * the given properties. getConvertingFolderDataLocation then derives a per-file layout under a
 * converting subfolder of that root.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import com.ixvoza.bda.datasourcing.utils.Constants.ConversionSchemaStaticFields._

case class ConfigurationConversionDataLocation(
	rootDataOutputPath: String,
	fromPath: String,
	toPath: String,
	errorsPath: String,
	metricsPath: String
) {
	/**
	 * Keeps fromPath and moves the other four paths under root/converting/FileId=fileId. For
	 * example, root /out and fileId 42 give a new root of /out/converting/<FileId>=42, with data,
	 * errors and metrics folders beneath it.
	 */
	def getConvertingFolderDataLocation(fileId: String): ConfigurationConversionDataLocation = {
    val convertingRootPath: String = s"$getConvertingFolderRootLocation/$FileId=$fileId"
		new ConfigurationConversionDataLocation(
			rootDataOutputPath = convertingRootPath,
			fromPath = fromPath,
			toPath = s"$convertingRootPath/data",
			errorsPath = s"$convertingRootPath/errors",
			metricsPath = s"$convertingRootPath/metrics"
		)
	}

	def getConvertingFolderRootLocation: String = s"$rootDataOutputPath/converting"
}

object ConfigurationConversionDataLocation {
	val DEFAULT_INPUT_DIRECTORY_NAME = "csv"
	val DEFAULT_OUTPUT_DIRECTORY_NAME = "parquet"
	val DEFAULT_ERROR_DIRECTORY_NAME = "errors"
	val DEFAULT_METRICS_DIRECTORY_NAME = "metrics"

	def apply(
		properties: List[ConfigurationProperty] = Nil,
		rootPath: String,
		fromPathSuffix: String = DEFAULT_INPUT_DIRECTORY_NAME,
		toPathSuffix: String = DEFAULT_OUTPUT_DIRECTORY_NAME,
		errorsPathSuffix: String = DEFAULT_ERROR_DIRECTORY_NAME,
		metricsPathSuffix: String = DEFAULT_METRICS_DIRECTORY_NAME
	): ConfigurationConversionDataLocation =
		new ConfigurationConversionDataLocation(
      ConfigurationConversion.replacePropertiesValue(properties, rootPath),
      buildPath(properties, rootPath, fromPathSuffix, DEFAULT_INPUT_DIRECTORY_NAME),
      buildPath(properties, rootPath, toPathSuffix, DEFAULT_OUTPUT_DIRECTORY_NAME),
      buildPath(properties, rootPath, errorsPathSuffix, DEFAULT_ERROR_DIRECTORY_NAME),
      buildPath(properties, rootPath, metricsPathSuffix, DEFAULT_METRICS_DIRECTORY_NAME)
    )

  private def buildPath(properties: List[ConfigurationProperty],
                        rootPath:String,
                        suffix:String,
                        defaultSuffix:String):String =
    // An empty suffix, such as one passed explicitly as "", falls back to the default folder name
    // instead of producing a path that ends in a slash.
    if(suffix.nonEmpty) {
      ConfigurationConversion.replacePropertiesValue(properties, s"$rootPath/$suffix")
    } else {
      ConfigurationConversion.replacePropertiesValue(properties, s"$rootPath/$defaultSuffix")
    }
}
