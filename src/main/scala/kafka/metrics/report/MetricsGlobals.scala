/*
 * Bundles the broker's server components (replica, admin and log managers, group and transaction
 * coordinators, controller, ZooKeeper client, config, caches, metrics, quotas and related
 * services) into one immutable value. The companion object holds a single shared, reassignable
 * slot for that value.
 */
package kafka.metrics.report

import org.apache.kafka.common.metrics.Metrics
import org.apache.kafka.common.utils.Time

import kafka.controller.KafkaController
import kafka.coordinator.transaction.TransactionCoordinator
import kafka.log.LogManager
import kafka.server._
import kafka.coordinator.group.GroupCoordinator
import kafka.zk.KafkaZkClient

case class MetricsGlobals(replicaManager : ReplicaManager,
                          adminManager: AdminManager,
                          groupCoordinator: GroupCoordinator,
                          txnCoordinator: TransactionCoordinator,
                          controller : KafkaController,
                          zkClient : KafkaZkClient,
                          brokerId : Int,
                          config : KafkaConfig,
                          metadataCache : MetadataCache,
                          metrics : Metrics,
                          quotas : QuotaFactory.QuotaManagers,
                          fetchManager : FetchManager,
                          brokerTopicStats : BrokerTopicStats,
                          clusterId : String,
                          time : Time,
                          tokenManager : DelegationTokenManager,
                          logManager : LogManager)

object MetricsGlobals {
  /**
   * Starts as null and is only changed by assignment, so any reader sees null until some code
   * stores a bundle here.
   */
  var instance : MetricsGlobals = null
}
