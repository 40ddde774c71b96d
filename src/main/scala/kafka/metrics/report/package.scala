package kafka.metrics

import kafka.log.LogConfig

package object report {
  /** Topic settings of these names, false when the topic config does not hold them. */
  implicit class OffsetLogConfig(val config: LogConfig) extends AnyVal {
    def limitUnconsumedOffsetEnable: Boolean = config.originals.getOrDefault("limit.unconsumed.offset.enable", "false").toString.toBoolean
    def retentionCommitOffsetEnable: Boolean = config.originals.getOrDefault("retention.commit.offset.enable", "false").toString.toBoolean
  }
}
