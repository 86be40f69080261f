/*
 * Defines the configuration key names for TLS connections to Aerospike, each made by appending a
 * suffix to one shared prefix, so the trust store file key, for example, reads
 * aerospike.tls.truststore-store-file.
 */
package com.aerospike.spark.utility

object AerospikeConstants {

  /**
   * Changing this prefix renames every key below at once, since each is interpolated from it.
   */
  val TlsPrefix = "aerospike.tls"
  val EnableTls = s"${TlsPrefix}.enabletls"
  val TlsName = s"${TlsPrefix}.tlsname"
  val TruststoreStoreFile = s"${TlsPrefix}.truststore-store-file"
  val TruststoreStorePasswordFile = s"${TlsPrefix}.truststore-store-password-file"
  val TruststoreKeyPasswordFile = s"${TlsPrefix}.truststore-key-password-file"
  val TruststoreStoreType = s"${TlsPrefix}.truststore-store-type"
  val KeystoreStoreFile = s"${TlsPrefix}.keystore-store-file"
  val KeystoreStorePasswordFile = s"${TlsPrefix}.keystore-store-password-file"
  val KeystoreKeyPasswordFile = s"${TlsPrefix}.keystore-key-password-file"
  val KeystoreStoreType = s"${TlsPrefix}.keystore-store-type"
  val TlsProtocols = s"${TlsPrefix}.protocols"
  val TlsCiphers = s"${TlsPrefix}.ciphers"
  val RevokedCertificates = s"${TlsPrefix}.revokecertificates"
  val AllowedPeerNames = s"${TlsPrefix}.allowedpeerNames"
  val ForLoginOnly = s"${TlsPrefix}.forloginonly"
  val AuthMode = s"${TlsPrefix}.authmode"
}
