/*
 * Builds one metrics row per partition of each non-internal topic, for the CSV file named by
 * getMetricFileName. collect reads the shared MetricsGlobals instance and walks every topic in the
 * metadata cache. For each topic it matches that topic's partitions and asks the replica manager
 * for the hosted partition. A row is added only when the partition is online and its leader
 * replica is found. Every row is a map keyed by the header names. If one partition fails, its
 * error is logged and only that row is skipped.
 */
package kafka.metrics.report

import org.apache.commons.lang3.StringUtils
import org.apache.kafka.common.errors.NotLeaderForPartitionException
import org.apache.kafka.common.internals.Topic

import kafka.server.HostedPartition

class TopicPartitionsReporter extends AbstractMetricsReporter {

  /**
   * Column order for the file; collect puts no value under SubConsumerGroups, State, ProduceRate,
   * CreateTime or ChangeTime, so those keys are absent from each row map.
   */
  val headers: List[String] =
    List("Time",
      "TopicName",
      "PartitionId",
      "LeaderId",
      "LeaderEpoch",
      "ReplicaIds",
      "ISR",
      "SubConsumerGroups",
      "Size",
      "State",
      "StartOffset",
      "HighWatermark",
      "OldestLogTime",
      "RetentionTime",
      "RetentionSize",
      "LimitUnconsumeOffsetEnable",
      "RetentionCommitOffsetEnable",
      "ProduceRate",
      "CreateTime",
      "ChangeTime")

  override def getHeaders: List[String] = headers

  override def getMetricFileName = "topic_partitions.csv"

  /**
   * Joins broker ids with a slash, e.g. replicas [1, 2, 3] become "1/2/3".
   */
  private def intList2String(list: java.util.List[Integer]): String = {
    StringUtils.join(list, "/")
  }

  override def collect(): MetricsDatas = {
    val mDatas: MetricsDatas = new MetricsDatas
    // Before the global instance is set, collect returns an empty result instead of failing.
    if (MetricsGlobals.instance == null)
      return mDatas

    val replicaManager = MetricsGlobals.instance.replicaManager
    // Read once, so every row from one collect call carries the same Time value.
    val curTime: String = String.valueOf(System.currentTimeMillis)
    MetricsGlobals.instance.metadataCache.getAllTopics()
      .filter(t => !Topic.isInternal(t))
      .foreach(topic => {
        // Every topic rescans all partitions in the cache, so the work grows with topics times
        // partitions.
        MetricsGlobals.instance.metadataCache.getAllPartitions().foreach(tp => {
          if (topic.equals(tp.topic)) {
            try
            {
              val hostedPartition = replicaManager.getPartition(tp)
              // The None and Offline cases are only logged; a row comes only from the Online case.
              hostedPartition match {
                case HostedPartition.None => {
                  trace("hosted partition none on reporter")
                }
                case HostedPartition.Offline => {
                  warn("Hosted partition offline on reporter")
                }
                case HostedPartition.Online(partition) => {
                  val replicaId = partition.leaderReplicaIdOpt
                  // A partition with no known leader gets no row.
                  if (!replicaId.isEmpty)
                  {
                    val replicaOpt = partition.getReplica(replicaId.get)
                    if (!replicaOpt.isEmpty)
                    {
                      val replica = replicaOpt.get
                      // A missing log config, partition info or log makes `.get` throw, which
                      // the Throwable handler catches, so that partition gets no row.
                      val topicConfig = replicaManager.getLogConfig(tp).get
                      val partitionState = MetricsGlobals.instance.metadataCache.getPartitionInfo(tp.topic(), tp.partition()).get
                      // Size is the whole log size, and OldestLogTime is the largest timestamp of
                      // the first log segment.
                      val mData: Map[String, String] = Map(
                        "Time" -> curTime,
                        "TopicName" -> topic,
                        "PartitionId" -> String.valueOf(tp.partition),
                        "LeaderId" -> String.valueOf(partitionState.leader),
                        "LeaderEpoch" -> String.valueOf(partitionState.leaderEpoch),
                        "ReplicaIds" -> intList2String(partitionState.replicas),
                        "ISR" -> intList2String(partitionState.isr),
                        "Size" -> String.valueOf(replicaManager.getLog(tp).get.size),
                        "StartOffset" -> String.valueOf(replica.logStartOffset),
                        "HighWatermark" -> String.valueOf(replica.lastSentHighWatermark),
                        "OldestLogTime" -> String.valueOf(replicaManager.getLog(tp).get.logSegments.head.largestTimestamp),
                        "RetentionTime" -> String.valueOf(topicConfig.retentionMs),
                        "RetentionSize" -> String.valueOf(topicConfig.retentionSize),
                        "LimitUnconsumeOffsetEnable" -> String.valueOf(topicConfig.limitUnconsumedOffsetEnable),
                        "RetentionCommitOffsetEnable" -> String.valueOf(topicConfig.retentionCommitOffsetEnable)
                      )
                      mDatas += mData
                    }
                  }
                }
              }
            }
            catch {
              // Losing leadership is routine, so it is logged at trace level and not as an error.
              case e1: NotLeaderForPartitionException =>
                trace("current broker is not the leader for partition %s".format(tp.toString))
              case e2: Throwable =>
                error("get partition[%s] failed, ex".format(tp.toString), e2)
            }
          }
        })
      })
    // Holds one map per reported partition, or none at all.
    mDatas
  }
}
