/*
 * Builds a database client from the connector's options and, when TLS is switched on, a TLS policy
 * and SSL context for it. Key store and trust store are loaded from files, their passwords read
 * from further files, and list options are split on commas. The TLS name travels on the seed Host,
 * and the allowed-peer-name check throws before any client is created.
 */
package com.aerospike.spark.sql

import java.io.FileInputStream
import java.math.BigInteger
import java.nio.file.{Files, Paths}
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

import com.aerospike.client.{AerospikeClient, Host}
import com.aerospike.client.policy.{ClientPolicy, TlsPolicy, AuthMode => ClientAuthMode}
import com.aerospike.spark.utility.AerospikeConstants._

object AerospikeConnection {
  /**
   * A new client on each call: the filter classes set their filter on the client's default scan
   * policy, so partitions read in parallel must never share one.
   */
  def getClient(config: AerospikeConfig): AerospikeClient = {
    val policy = new ClientPolicy
    // Stays null when TLS is off, so the seed Host then carries no TLS name.
    var tlsName: String = null
    // An absent option means no TLS, and a value that toBoolean can't parse throws.
    if (config.get(EnableTls).exists(_.toBoolean)) {
      val tls = new TlsPolicy
      tls.context = sslContext(config)
      config.get(TlsProtocols).foreach(p => tls.protocols = list(p))
      config.get(TlsCiphers).foreach(c => tls.ciphers = list(c))
      // Serial numbers in hexadecimal, as certificates show them.
      config.get(RevokedCertificates).foreach(r => tls.revokeCertificates = list(r).map(new BigInteger(_, 16)))
      config.get(ForLoginOnly).foreach(f => tls.forLoginOnly = f.toBoolean)
      // The option is upper-cased before the lookup, so "internal" and "INTERNAL" name the same
      // mode.
      config.get(AuthMode).foreach(m => policy.authMode = ClientAuthMode.withName(m.toUpperCase))
      policy.tlsPolicy = tls
      tlsName = config.get(TlsName).orNull
      // An absent or empty list sets no limit. Otherwise the TLS name must match one entry
      // exactly, so a missing TLS name fails. For example, "db.test,db.other" with name db.third
      // throws.
      val allowed = config.get(AllowedPeerNames).map(list).getOrElse(Array())
      if (allowed.nonEmpty && !allowed.contains(tlsName))
        throw new IllegalArgumentException(s"TLS name $tlsName is none of the allowed peer names")
    }
    new AerospikeClient(policy, new Host(config.seedHost, tlsName, config.port))
  }

  /**
   * Blank entries are dropped, so "a, b,,c" gives a, b and c.
   */
  private def list(value: String): Array[String] = value.split(',').map(_.trim).filter(_.nonEmpty)

  private def password(config: AerospikeConfig, file: String): Option[Array[Char]] =
    // The whole file is read and trimmed, so a password file holding "secret\n" yields "secret".
    // An unset option gives None.
    config.get(file).map(f => new String(Files.readAllBytes(Paths.get(f)), "UTF-8").trim.toCharArray)

  private def store(config: AerospikeConfig, file: String, storeType: String, passwordFile: String) =
    config.get(file).map { f =>
      // Without a type option the JVM's default key store type is used.
      val store = KeyStore.getInstance(config.get(storeType).getOrElse(KeyStore.getDefaultType))
      val in = new FileInputStream(f)
      // With no password file the store loads with a null password. The stream is closed even when
      // the load fails, for example on a wrong password.
      try store.load(in, password(config, passwordFile).orNull) finally in.close()
      store
    }

  /** Keys from the key store and trust from the trust store, each where its file is given. */
  private def sslContext(config: AerospikeConfig): SSLContext = {
    val keyManagers = store(config, KeystoreStoreFile, KeystoreStoreType, KeystoreStorePasswordFile).map { keys =>
      val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      // The key password file wins, and the store password file serves when it is absent.
      factory.init(keys, password(config, KeystoreKeyPasswordFile)
        .orElse(password(config, KeystoreStorePasswordFile)).orNull)
      factory.getKeyManagers
    }
    val trustManagers = store(config, TruststoreStoreFile, TruststoreStoreType, TruststoreStorePasswordFile).map { trust =>
      val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      factory.init(trust)
      factory.getTrustManagers
    }
    val context = SSLContext.getInstance("TLS")
    // A side whose store file is not given passes null, so JSSE falls back to its default managers
    // for that side.
    context.init(keyManagers.orNull, trustManagers.orNull, null)
    context
  }
}
