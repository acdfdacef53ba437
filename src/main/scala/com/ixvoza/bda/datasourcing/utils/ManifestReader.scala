/*
 * Loads the first manifest on the classpath matching nameFilter and caches it. init does the
 * loading under a lock, and getManifestFile then exposes the version attribute read from that
 * manifest.
 */
package com.ixvoza.bda.datasourcing.utils

import java.net.URL
import java.util.Enumeration
import java.util.jar.Manifest

import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

class ManifestReader(nameFilter: String = "META-INF/MANIFEST.MF") {

  private val logger = LoggerFactory.getLogger(this.getClass)

  private var manifestFile: Option[Manifest] = None;

  def init: Unit = this.synchronized {
    readMetaInfFile();
  }

  /**
   * None until init has loaded a manifest, and None when that manifest lacks the version attribute.
   */
  def getManifestFile: Option[ManifestPropertiesHolder] = manifestFile.flatMap { manifest: Manifest => Option(getManifestProperty(manifest, Constants.ManifestProperties.BdaVersion))}.map(new ManifestPropertiesHolder(_))

  private def readMetaInfFile(): Unit = {
    // Once a manifest is cached, later init calls do nothing.
    if(!manifestFile.isDefined) {
      Try(getManifestEnumeration) match {
        case Success(enumeration: Enumeration[URL]) => findManifestFile(enumeration)
        // On failure nothing is cached, so a later init can try again.
        case Failure(ex) => logger.error("Couldn't read the manifest file due to [" + ex.getMessage + "]")
      }
    }
  }

  private def getManifestEnumeration: Enumeration[URL] =
    getClass.getClassLoader.getResources(nameFilter)

  private def findManifestFile(enum: Enumeration[URL]): Unit =
    // Stops at the first resource that parses into a Manifest.
    while(!manifestFile.isDefined && enum.hasMoreElements())
      filterManifest(enum.nextElement())

  private def filterManifest(url: URL): Unit = {
    val stream = url.openStream()
    try manifestFile = Some(new Manifest(stream)) finally stream.close()
  }

  private def getManifestProperty(manifest: Manifest, propertyName: String): String = manifest.getMainAttributes.getValue(propertyName)
}

/**
 * getManifestFile always passes a value, so the default applies only to direct construction.
 */
case class ManifestPropertiesHolder(bdaVersion: String = "UNDEFINED")
