/*
 * Reverses string values as a mock protect step and keeps a lazily built map from anonymisation
 * method names to descriptive text. apply stores the feed's conversion configuration. The first
 * accessFpeObjects call then gathers every anonymise action method from that configuration plus
 * three fixed ones, and fpeGenerate adds an entry for each name found in acceptableIdentities. The
 * map stays filled until reInitFpeObjects clears it, and a JVM shutdown hook empties it again. All
 * state lives in this single object, so every caller shares one configuration and one map.
 */
package com.ixvoza.bda.datasourcing.anonymisation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import org.slf4j.LoggerFactory

import scala.collection.mutable

object PrepareMockAnonymiser {

	private val logger = LoggerFactory.getLogger(getClass)

	/**
	 * Holds an empty ConfigurationConversion() until apply is called, and is read only when the
	 * map is built.
	 */
	private var dataConversionConfiguration: ConfigurationConversion = ConfigurationConversion()

	/**
	 * Keyed by method name, such as bdpranonukid; each value embeds the method, its chosen format
	 * and the username.
	 */
	private val fpeObjects = mutable.Map[String, String]()

	private var libCtx: String = "VoltageApiLibraryContextLoader.getInstance.getLibraryContext"

	/**
	 * Scratch list that is cleared and refilled on each build; duplicates are removed before it is
	 * used.
	 */
	private val anonMethodsListBuffer = scala.collection.mutable.ListBuffer.empty[String]

	private val fileManager = new LocalFileManager

	val configFileName = "user_credentials.properties"
	/**
	 * Uses ./ when fileManager reports the file name as existing, otherwise looks for the file at
	 * the filesystem root.
	 */
	val configFilePath: String = if (fileManager.checkIfExists(configFileName)) "./" else "/"

	private val userCredentialProperties = ConfigurationPropertiesReader.getPropertiesFromFile(Option(configFilePath + configFileName))

	/**
	 * Read once when the object initialises, then copied into every mock entry.
	 */
	private val username = userCredentialProperties.getProperty("user.name")

	/*
	 Anonymisation methods for which mock fpe objects are built.
	 */
	// format: off
	private val acceptableIdentities = List(
	"bdpranonitimei", "bdpranonitimsi", "bdpranonitmsisdn", "bdpranonmkaddressline", "bdpranonmkcompanyname", "bdpranonmkdatetime",
	"bdpranonmkemailaddress", "bdpranonmkfreetext", "bdpranonmkid", "bdpranonmkimei", "bdpranonmkimsi", "bdpranonmkipaddress",
	"bdpranonmkmsisdn", "bdpranonmkname", "bdpranonmkpostcode", "bdpranonmktime", "bdpranonmkusername", "bdpmanonptaddressline",
	"bdpmanonptcompanyname", "bdpmanonptdatetime", "bdpmanonptemailaddress", "bdpmanonptfreetext", "bdpmanonptid", "bdpmanonptimei",
	"bdpmanonptimsi", "bdpmanonptipaddress", "bdpmanonptmsisdn", "bdpmanonptname", "bdpmanonptpostcode", "bdpmanonpttime",
	"bdpmanonptusername", "bdpranonukaddressline", "bdpranonukcompanyname", "bdpranonukdatetime", "bdpranonukemailaddress",
	"bdpranonukfreetext", "bdpranonukid", "bdpranonukimei", "bdpranonukimsi", "bdpranonukipaddress", "bdpranonukmsisdn", "bdpranonukname",
	"bdpranonukpostcode", "bdpranonuktime", "bdpranonukusername", "bdpmanonesaddressline", "bdpmanonescompanyname", "bdpmanonesdatetime",
	"bdpmanonesemailaddress", "bdpmanonesfreetext", "bdpmanonesid", "bdpmanonesimei", "bdpmanonesimsi", "bdpmanonesipaddress",
	"bdpmanonesmsisdn", "bdpmanonesname", "bdpmanonespostcode", "bdpmanonestime", "bdpmanonesusername", "bdpranondeimei", "bdpranondemsisdn",
	"bdpranondedatetime", "bdpranondefreetext", "bdpranondeimsi", "bdpranondeusername", "bdpranondeipaddress", "bdpranondeusername",
	"bdpranondecompanyname", "bdpranondeid", "bdpranondename", "bdpranondeaddressline", "bdpranondepostcode", "bdpranondetime",
	"bdpranondeemailaddress", "bdpmanonitaddressline", "bdpmanonitcompanyname", "bdpmanonitdatetime", "bdpmanonitemailaddress",
	"bdpmanonitfreetext", "bdpmanonitid", "bdpmanonitimei", "bdpmanonitimsi", "bdpmanonitipaddress", "bdpmanonitmsisdn", "bdpmanonitname",
	"bdpmanonitpostcode", "bdpmanonittime", "bdpmanonitusername", "bdpranonieaddressline", "bdpranoniecompanyname", "bdpranoniedatetime",
	"bdpranonieemailaddress", "bdpranoniefreetext", "bdpranonieid", "bdpranonieimei", "bdpranonieimsi", "bdpranonieipaddress", "bdpranoniemsisdn",
	"bdpranoniename", "bdpranoniepostcode", "bdpranonietime", "bdpranonieusername")
	// format: on

	sys.addShutdownHook(closeConnection(fpeObjects))

	/**
	 * Replaces the shared configuration and returns the object for chaining. A map that is already
	 * built is not rebuilt, so call reInitFpeObjects before the new configuration can take effect.
	 */
	def apply(dataConversionConfiguration: ConfigurationConversion): PrepareMockAnonymiser.type = {
		this.dataConversionConfiguration = dataConversionConfiguration
		this
	}

	def reInitFpeObjects(): Unit = {
		fpeObjects.clear()
	}

	def accessFpeObjects(): mutable.Map[String, String] = {
		// Cheap unsynchronised check; initFpeObjects repeats it under the lock, so concurrent
		// first callers build the map only once. The three default methods are all in
		// acceptableIdentities, so the map is never empty after a build.
		if(fpeObjects.isEmpty) {
			initFpeObjects(dataConversionConfiguration)
		}
		this.fpeObjects
	}

	/**
	  * Mock protect method
	  *
	  * @param valueToAnonymise - Data that requires anonymisation
	  * @return - Mock Anonymised value
	  */
	def protect(valueToAnonymise: String): String = {
		// Empty input is returned unchanged, and a leading minus stays in front: -123 becomes
		// -321, while abc becomes cba.
		if (valueToAnonymise.isEmpty)
			valueToAnonymise
		else if (valueToAnonymise.startsWith("-"))
			"-" + valueToAnonymise.substring(1).reverse
		else
			valueToAnonymise.reverse
	}

	/**
	  * Builds a mock fpe object for the given anonymisation method.
	  *
	  * @param identity - An input String
	  */
	private def fpeGenerate(identity: String): Unit = {
		// The suffix after the first ten characters picks the format. bdpranonukdatetime leaves
		// datetime and maps to bdprfrdatetime, while bdpranonukmsisdn leaves msisdn and falls back
		// to AUTO.
		val identityMethodStartPosition = 10
		val identityMethodEndPosition = identity.length

		val format = identity.slice(identityMethodStartPosition, identityMethodEndPosition) match {
			case "datetime" => "bdprfrdatetime"
			case "time" => "bdprfrtime"
			case _ => "AUTO"
		}
		logger.debug("Building fpeObject for anonymisation method " + identity)

		// Names outside acceptableIdentities are still logged but get no entry, so the map
		// returned by accessFpeObjects lacks that key.
		if (acceptableIdentities.contains(identity)) {
			fpeObjects(identity) = "MockFPE: [" + identity + "] Format: [" + format + "] Username: [" + username + "]"
		}
	}

	/**
	  * Method that calculates the anonymisedMethods and Kickstarts the fpe Objects which are used for anonymisation
	  *
	  * @param dataConversionConfiguration : The data conversion configuration defined for the feed.
	  */
	private def initFpeObjects(dataConversionConfiguration: ConfigurationConversion): Unit = {
		synchronized {
			if (fpeObjects.isEmpty) {
				anonMethodsListBuffer.clear()
				dataConversionConfiguration.fieldActions
						.foreach(fieldActionElement => {
							// Only actions whose parameter equals anonymise contribute their
							// method name, and the match is exact and case sensitive.
							if (fieldActionElement.actionParameter == "anonymise") {
								anonMethodsListBuffer += fieldActionElement.actionMethod
							}
						}
						)
				/*
					Default methods that are always built besides the configured ones.
				*/
				anonMethodsListBuffer += "bdpranonukmsisdn"
				anonMethodsListBuffer += "bdpranonukid"
				anonMethodsListBuffer += "bdpranonmkfreetext"

				// distinct keeps the first occurrence, so a configured method that repeats a
				// default is generated only once.
				anonMethodsListBuffer.toList.distinct.foreach(fpeGenerate(_))

			}
		}
	}

	/**
	  * Removes the mock fpe objects and clears the library context
	  */
	private def closeConnection(fpeObjects: mutable.Map[String, String]) {
		// Called with the shared map by the shutdown hook registered when the object initialises.
		for ((identity, fpeObject) <- fpeObjects) {
			fpeObjects.remove(identity)
		}
		libCtx = null
		logger.debug("Deleting anonymiser voltage API library context")
	}

}
