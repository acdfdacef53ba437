package com.renralia.securedata.enterprise

import java.io.File

/** The SDK over the native stand-in that stubs/native/build.sh builds (tests run from the checkout root). */
object StandIn {
  val Library: String = new File("stubs/native/target/libvibesimplejava.so").getAbsolutePath
  System.load(Library)

  /** A context built as the callers build theirs (Anonymiser, VoltageApiLibraryContextLoader). */
  lazy val context: LibraryContext = new LibraryContext.Builder()
    .setPolicyURL("https://localhost/policy.xml")
    .setTrustStorePath("/tmp")
    .enableMemoryCache(true)
    .allowShortFPE(true)
    .build()

  def fpe(identity: String, format: String = "AUTO"): FPE =
    context.getFPEBuilder(format).setIdentity(identity).setUsernamePassword("bda", "bda-secret").build()
}
