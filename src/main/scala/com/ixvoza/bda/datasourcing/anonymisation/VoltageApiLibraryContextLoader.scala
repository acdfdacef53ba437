/*
 * Loads a native library and builds one LibraryContext on demand, both configured from
 * voltage_api.properties. getInstance hands out a single shared loader and creates it under the
 * companion object's lock. Constructing the loader runs System.load with the configured library
 * path. getLibraryContext returns the cached context or builds one under the loader's lock, with
 * memory caching and short FPE enabled, and may throw VeException.
 */
package com.ixvoza.bda.datasourcing.anonymisation

import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import com.renralia.securedata.enterprise.{LibraryContext, VeException}

object VoltageApiLibraryContextLoader {

	private val fileManager = new LocalFileManager

	val configFileName = "voltage_api.properties"
	/**
	 * Same lookup as the credentials file: ./ when reported as existing, otherwise the root.
	 */
	val configFilePath: String = if (fileManager.checkIfExists(configFileName)) "./" else "/"

	private val voltageApiProperties = ConfigurationPropertiesReader.getPropertiesFromFile(Option(configFilePath + configFileName))

	private var instance: Option[VoltageApiLibraryContextLoader] = None

	def getInstance: VoltageApiLibraryContextLoader = synchronized {
		instance match {
			case None =>
				instance = Some(new VoltageApiLibraryContextLoader())
				instance.get
			case Some(loader) => loader
		}
	}

}

class VoltageApiLibraryContextLoader() {

	import VoltageApiLibraryContextLoader._

	System.load(voltageApiProperties.getProperty("libvibesimplejava.location"))

	private var libraryContext: Option[LibraryContext] = None

	@throws[VeException]
	def getLibraryContext: LibraryContext = libraryContext match {
		case None => initLibraryContext
		case Some(libCtx) => libCtx
	}

	@throws[VeException]
	private def initLibraryContext: LibraryContext = synchronized {
		// Rechecked under the lock, so threads that passed the unsynchronised check in
		// getLibraryContext together reuse the first context built.
		libraryContext match {
			case None =>
				libraryContext = Some(new LibraryContext.Builder()
					.setPolicyURL(voltageApiProperties.getProperty("policy.url"))
					.setTrustStorePath(voltageApiProperties.getProperty("truststore.path"))
					.enableMemoryCache(true)
					.allowShortFPE(true)
					.build())
				libraryContext.get
			case Some(libCtx) => libCtx
		}
	}

}
