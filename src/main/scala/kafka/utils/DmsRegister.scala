/*
 * Reads a broker's server properties file and, when the key dms.register.enable is present,
 * records cluster and broker descriptions as JSON in the ZooKeeper ensemble named by
 * dms.zookeeper.connect. main loads the properties and creates the chroot path through a client on
 * the bare host list. It then opens a chrooted client and writes the cluster node before the
 * broker node under /clusters/<clusterId>. Each write ensures the node exists, reads its version
 * and replaces the data only if that version is still current. The JSON is built by hand from
 * string maps.
 */
package kafka.utils

import java.io._
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.{Locale, Properties}

import kafka.zk.KafkaZkClient
import org.apache.kafka.common.utils.Time

import scala.collection.mutable

object DmsRegister extends Logging{

  /**
   * Fixed ZooKeeper client settings, in milliseconds where timed: a 30 second session and a 10
   * minute connection wait.
   */
  val ZkSessionTimeoutMs: Int = 30 * 1000
  val ZkEnableSecureAcls: Boolean = false
  val ZkMaxInFlightRequests: Int = 10
  val ZkConnectionTimeoutMs: Int = 10 * 60 * 1000

  @throws(classOf[Exception])
  def main(args: Array[String]) : Unit = {

    // args(0) is the path of the server properties file; calling with no argument throws
    // ArrayIndexOutOfBoundsException.
    val serverConfigPath = args(0);
    var reader: Reader = null;
    var prop: Properties = null;
    var fileInputStream:FileInputStream = null;
    try{
      // If opening or parsing fails, the exception leaves main; closeQuiet tolerates the streams
      // that are still null.
      fileInputStream = new FileInputStream(serverConfigPath);
      reader = new InputStreamReader(fileInputStream, "UTF-8");
      prop = new Properties();
      prop.load(reader);

    }finally {
      closeQuiet(reader);
      closeQuiet(fileInputStream);
    }

    // Only the key's presence is tested, so any value, "false" included, turns registration on.
    if(!prop.containsKey("dms.register.enable")){
      return;
    }

    // The part after the first "/" is a chroot. It is created through a client on the bare host
    // list first, so the chrooted client below has a root to work in: "zk1:2181/a/b" creates "/a/b".
    val zkaddr = prop.getProperty("dms.zookeeper.connect").trim.split("/")
    if(zkaddr.length > 1){
      val zkClient = createZkClient(zkaddr(0))
      try {
        zkClient.makeSurePersistentPathExists("/"+zkaddr.drop(1).mkString("/"))
      } finally {
        zkClient.close();
      }
    }

    // The full string, chroot included, so the cluster and broker paths below resolve inside the
    // chroot.
    val dmsZkClient = createZkClient(prop.getProperty("dms.zookeeper.connect"));
    val clusterId = prop.getProperty("dms.clusterId");
    val clusterPath = "/clusters/"+clusterId;

    try {
      writeClusterData(dmsZkClient,clusterId,clusterPath,prop);
      writeBrokerData(dmsZkClient,clusterPath,prop);
    } finally {
      dmsZkClient.close();
    }
  }

  def writeBrokerData(dmsZkClient:KafkaZkClient,clusterPath:String,prop:Properties){

    // Every directory in log.dirs holds the same meta.properties; the first one is read.
    val fileMeta = prop.getProperty("log.dirs").split(",")(0).trim+"/meta.properties"
    var fi:FileInputStream = null;
    var rd:Reader = null;
    var propMeta: Properties = null;
    var brokerId: String = null;

    try {
      fi = new FileInputStream(fileMeta);
      rd = new InputStreamReader(fi, "UTF-8");
      propMeta = new Properties();
      propMeta.load(rd);

    } catch {
      // Both FileNotFoundException and UnsupportedEncodingException are IOException subclasses, so
      // they must precede the IOException case. Each failure is only logged and then surfaces as
      // the IllegalStateException below.
      case e: UnsupportedEncodingException => logger.error("Failed to load config file: "+ fileMeta +" which is unsupported encoding exception  and exception:",e)

      case e: FileNotFoundException => logger.error("Failed to load config file: meta.properties")

      case e: IOException => logger.error("Failed to load config file: "+ fileMeta +" which is IO exception exception:" ,e)

    }finally {
      closeQuiet(rd);
      closeQuiet(fi);
    }

    if (propMeta != null) {
      brokerId = propMeta.getProperty("broker.id");
    }
    if (brokerId == null) {
      throw new IllegalStateException("broker.id is not found in " + fileMeta)
    }

    // For example, clusterPath "/clusters/c1" and broker.id "3" give "/clusters/c1/brokers/3".
    val brokerPath = String.format(Locale.ROOT,"%s/brokers/%s",clusterPath,brokerId);
    val broker = new java.util.HashMap[String,String];
    broker.put("id",brokerId);
    broker.put("listeners",getBrokerListeners(prop));
    val brokerBytes = genJsonBytes(broker);
    dmsZkClient.makeSurePersistentPathExists(brokerPath);
    // The version is read just before the conditional update. If another writer changes the node
    // in between, the update returns false, nothing is logged and there is no retry.
    val(_,zkVersion) = dmsZkClient.getDataAndVersion(brokerPath);
    val (succeeded,_)= dmsZkClient.conditionalUpdatePath(brokerPath,brokerBytes,zkVersion);
    if(succeeded){
      logger.info("{} successfully update to {} with version: {}",brokerPath,broker,zkVersion);
    }

  }

  def writeClusterData(dmsZkClient:KafkaZkClient,clusterId:String,clusterPath:String,prop:Properties){

    val metaServers = prop.getProperty("zookeeper.connect");

    var dlIndexServers = prop.getProperty("dms.deadletter.index.servers");
    if(dlIndexServers == null){
      dlIndexServers = metaServers;
    }

    var redeliverIndexServers = prop.getProperty("dms.redeliver.index.servers");
    // The redeliver index defaults to the dead-letter servers with "_redeliver" added, and so does
    // a value equal to them. "zk1:2181/dl" becomes "zk1:2181/dl_redeliver", while "zk1:2181",
    // which has no chroot, becomes "zk1:2181/_redeliver".
    if(redeliverIndexServers == null || redeliverIndexServers.compareTo(dlIndexServers)==0){
      val zkAddres = dlIndexServers.trim.split("/");
      if(zkAddres.length > 1){
        redeliverIndexServers = dlIndexServers + "_redeliver";
      }else{
        redeliverIndexServers = dlIndexServers + "/"+"_redeliver";
      }
    }

    var clusterType =  prop.getProperty("dms.cluster.type");
    if(clusterType == null){
      clusterType = "dms_cloud";
    }

    val cluster = new java.util.HashMap[String,String];
    cluster.put("id",clusterId);
    cluster.put("dlIndexServers",dlIndexServers);
    cluster.put("metaServers",metaServers);
    cluster.put("dmsClusterType",clusterType);
    cluster.put("redeliverIndexServers",redeliverIndexServers);

    val clusterBytes = genJsonBytes(cluster);
    dmsZkClient.makeSurePersistentPathExists(clusterPath);
    val(_,zkVersion) = dmsZkClient.getDataAndVersion(clusterPath);
    val (succeeded,_)= dmsZkClient.conditionalUpdatePath(clusterPath,clusterBytes,zkVersion);
    if(succeeded){
      logger.info("{} successfully update to {} with version: {}",clusterPath,cluster,zkVersion);
    }

  }

  private def getBrokerListeners(prop:Properties) : String = {
    val result = new StringBuilder
    val listeners = prop.getProperty("listeners");
    // SASL listeners are left out of the registered listener list
    listeners.split(",").foreach(listener => {
      // NFKC normalization runs before the prefix test, so compatibility forms of characters match
      // the plain "SASL_" prefix.
      val normalizedListener = Normalizer.normalize(listener, Normalizer.Form.NFKC);
      if(!normalizedListener.startsWith("SASL_")){
        result.append(normalizedListener).append(",");
      }
    });

    // Reached when every listener is a SASL one.
    if(result.isEmpty)
      throw new IllegalArgumentException("broker listener config is not correct: "+listeners);

    result.setLength(result.length - 1)
    result.toString()
  }

  private def addString(sb: mutable.StringBuilder, key: String, value: String):Unit = {
    // Key and value are placed between quotes exactly as given.
    val str = String.format(Locale.ROOT,"\"%s\":\"%s\"",key,value);
    sb.append(str)
  }

  private def genJsonBytes(map: java.util.Map[String,String]):Array[Byte] = {
    val sb = new StringBuilder();
    sb.append("{");

    import scala.jdk.CollectionConverters._
    // Entries follow the map's iteration order, which for a HashMap is not the order of put.
    for(entry <- map.asScala){
      addString(sb,entry._1,entry._2)
      sb.append(",")
    }

    // Removes the last comma only if an entry was written, so an empty map gives "{}".
    if(!map.isEmpty)
      sb.setLength(sb.length-1)

    sb.append("}");
    sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Close failures are swallowed so that cleanup in a finally block cannot replace the exception
   * already in flight.
   */
  private def closeQuiet(closeable: Closeable) {
    try{
      if (closeable != null)
        closeable.close()
    } catch {
      case e: IOException => //do nothing
    }
  }

  /**
   * Every client here uses the same fixed settings, with secure ACLs off.
   */
  private def createZkClient(zkConnect:String) : KafkaZkClient = {
    KafkaZkClient(zkConnect, ZkEnableSecureAcls, ZkSessionTimeoutMs, ZkConnectionTimeoutMs,
      ZkMaxInFlightRequests, Time.SYSTEM, name = Some("DmsRegister"))
  }
}
