/*
 * Adds getters to KafkaConfig for the broker's keystore, truststore, key passwords and cipher
 * suites. It also adds ssl.workkey.name, which is read from the raw originals rather than from a
 * defined config key.
 */
package kafka

import kafka.server.KafkaConfig
import org.apache.kafka.common.config.types.Password

package object metrics {
  /**
   * The SSL settings MqMonitorReporter reads: the broker's own ssl.* settings, and ssl.workkey.name,
   * which server.properties carries beside them.
   */
  implicit class SslKafkaConfig(val config: KafkaConfig) extends AnyVal {
    def sslKeystoreLocation: String = config.getString(KafkaConfig.SslKeystoreLocationProp)
    def sslKeystorePassword: Password = config.getPassword(KafkaConfig.SslKeystorePasswordProp)
    def sslKeyPassword: Password = config.getPassword(KafkaConfig.SslKeyPasswordProp)
    def sslTruststoreLocation: String = config.getString(KafkaConfig.SslTruststoreLocationProp)
    def sslTruststorePassword: Password = config.getPassword(KafkaConfig.SslTruststorePasswordProp)
    def sslCipher: java.util.List[String] = config.getList(KafkaConfig.SslCipherSuitesProp)
    /**
     * Gives null when server.properties has no ssl.workkey.name, because the cast passes null
     * through.
     */
    def sslWorkkeyName: String = config.originals.get("ssl.workkey.name").asInstanceOf[String]
  }
}
