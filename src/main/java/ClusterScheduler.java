import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class ClusterScheduler implements Watcher {
    private ZooKeeper zk;
    private boolean rebalanceFailed;
    private final int totalWorkersRequired = 10;//total number of workers spread across all nodes
    private static final String ZOOKEEPER_ADDRESS = "192.168.184.101:2181,192.168.184.102:2181,192.168.184.103:2181";

    public void connect() throws IOException {
        // Session timeout is 5000 ms; the "zookeeper.address" system property overrides the
        // built-in ensemble list, and this object receives all connection and watch events.
        zk = new ZooKeeper(System.getProperty("zookeeper.address", ZOOKEEPER_ADDRESS), 5000, this);
    }
    
    public void manageCluster() throws KeeperException, InterruptedException {
        ensurePathExists("/nodes");
        ensurePathExists("/tasks");

        // Passing true re-registers the watch on "/nodes"; ZooKeeper watches fire once, so each
        // rebalance must call this again to hear about the next membership change.
        List<String> availableNodes = zk.getChildren("/nodes", true);
        // Task entries are keyed by node name, so any entry whose node has left is deleted before
        // new counts are written.
        for (String task : zk.getChildren("/tasks", false)) {
            if (!availableNodes.contains(task)) {
                zk.delete("/tasks/" + task, -1);
            }
        }

        if (availableNodes.isEmpty()) {
            System.out.println("Waiting for Agents to join...");
            return;
        }

        // With 10 workers and 3 nodes: 3 per node and a remainder of 1.
        int workersPerNode = totalWorkersRequired / availableNodes.size();
        int extraWorkers = totalWorkersRequired % availableNodes.size();

        for (String node : availableNodes) {
            // The post-decrement gives the remainder to the first nodes in list order, so the
            // counts are 4, 3, 3. extraWorkers going negative afterwards does no harm.
            int count = workersPerNode + (extraWorkers-- > 0 ? 1 : 0);
            updateNodeTask(node, count);
        }
    }
    

    private void updateNodeTask(String nodeIP, int count) throws KeeperException, InterruptedException {
        String path = "/tasks/" + nodeIP;
        String data = String.valueOf(count);
        // A version of -1 in setData matches any version, so an existing count is overwritten
        // unconditionally.
        if (zk.exists(path, false) == null) {
            zk.create(path, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } else {
            zk.setData(path, data.getBytes(), -1);
        }
        System.out.println("Assigned " + count + " workers to Node: " + nodeIP);
        logEvent("Scheduled " + count + " workers on " + nodeIP);
    }
        
    private void ensurePathExists(String path) throws KeeperException, InterruptedException {
        if (zk.exists(path, false) == null) {
            zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    private void logEvent(String message) {
        // Opened in append mode, so each event adds a line to the log.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("cluster_status.log", true)))) {
            out.println(new Date() + " - " + message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void process(WatchedEvent event) {
    	// re-balancing workers whenever the set of nodes changes
        if (event.getType() == Event.EventType.NodeChildrenChanged && event.getPath().equals("/nodes")
                || rebalanceFailed && event.getState() == Event.KeeperState.SyncConnected) {
            try {
                // The flag is cleared before the attempt and set again on any exception, so the
                // next SyncConnected event retries the rebalance.
                rebalanceFailed = false;
                manageCluster();
            } catch (Exception e) {
                rebalanceFailed = true;
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        ClusterScheduler scheduler = new ClusterScheduler();
        scheduler.connect();
        scheduler.manageCluster();
        // Keeps the process alive; rebalancing after startup happens only through watcher
        // callbacks.
        Thread.sleep(Long.MAX_VALUE);
    }
}
