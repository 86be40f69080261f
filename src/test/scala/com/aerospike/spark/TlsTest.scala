/*
 * Writes a record over TLS to a server that answers to the name db.test. It then reads the record
 * through Spark, with every TLS option set and backed by one empty PKCS12 file used as both key
 * store and trust store. Four changed option sets must each fail with their own message. With no
 * TLS the server refuses the connection. A peer name that passes the client's allowed list but
 * doesn't match the server is refused by the server. A name outside the list is rejected by the
 * client, and a wrong trust store password fails when the store is loaded.
 */
package com.aerospike.spark

import java.io.FileOutputStream
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.SSLContext

import com.aerospike.client.{AerospikeClient, Bin, Host, Key}
import com.aerospike.client.policy.{ClientPolicy, TlsPolicy}
import com.aerospike.spark.TestSupport._
import com.aerospike.spark.utility.AerospikeConstants._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType
import org.junit.Assert._
import org.junit.Test
import standin.StandInServer

class TlsTest {
  @Test def readsOverTlsAndIsRefusedWithoutIt(): Unit = {
    val server = StandInServer.start("127.0.0.1", 3401, tlsName = "db.test")
    val policy = new ClientPolicy
    policy.tlsPolicy = new TlsPolicy
    // The direct write uses the JVM's default SSL context, not the stores built below.
    policy.tlsPolicy.context = SSLContext.getDefault
    new AerospikeClient(policy, new Host("127.0.0.1", "db.test", 3401))
      .put(null, new Key("test", "secure", 1), new Bin("n", 1L))

    // An empty PKCS12 store serves as key store and trust store, its password in a file.
    val dir = Files.createTempDirectory("tls")
    val (storeFile, passwordFile, wrongFile) = (dir.resolve("store.p12"), dir.resolve("password"), dir.resolve("wrong"))
    val store = KeyStore.getInstance("PKCS12")
    store.load(null, null)
    val out = new FileOutputStream(storeFile.toFile)
    try store.store(out, "secret".toCharArray) finally out.close()
    // The trailing newline checks that passwords read from files are trimmed.
    Files.write(passwordFile, "secret\n".getBytes)
    Files.write(wrongFile, "wrong\n".getBytes)
    val tls = Map(EnableTls -> "true", TlsName -> "db.test", KeystoreStoreFile -> storeFile.toString,
      KeystoreStorePasswordFile -> passwordFile.toString, KeystoreKeyPasswordFile -> passwordFile.toString,
      KeystoreStoreType -> "PKCS12", TruststoreStoreFile -> storeFile.toString,
      TruststoreStorePasswordFile -> passwordFile.toString, TruststoreStoreType -> "pkcs12",
      TlsProtocols -> "TLSv1.2, TLSv1.3", TlsCiphers -> "TLS_AES_128_GCM_SHA256", RevokedCertificates -> "0f3a",
      ForLoginOnly -> "false", AuthMode -> "internal", AllowedPeerNames -> "db.test,db.other")
    val schema = StructType.fromDDL("n LONG")
    assertEquals(Seq(Row(1L)), read(schema, 3401, "secure", tls.toSeq: _*).collect().toSeq)

    def refused(options: Map[String, String], why: String): Unit = {
      val e = assertThrows(classOf[Exception], () => read(schema, 3401, "secure", options.toSeq: _*).collect())
      assertTrue(e.getMessage, e.getMessage.contains(why))
    }
    refused(Map(), "the client has no SSL context")
    // db.other is in the allowed list, so the client check passes, and the server rejects the
    // name.
    refused(tls + (TlsName -> "db.other"), "answers to TLS name db.test, not db.other")
    refused(tls + (TlsName -> "db.third"), "none of the allowed peer names")
    refused(tls + (TruststoreStorePasswordFile -> wrongFile.toString), "Integrity check failed")
    server.stop()
  }
}
