/*
 * Tests a ZooKeeper-backed worker scheduler against an in-process test server, which each test
 * starts fresh along with its own client. The client creates agent nodes under /nodes and reads
 * the worker counts written under /tasks. Assertions check console output, lines appended to a log
 * file, and how ten workers are split and rebalanced as agents join and leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClusterSchedulerTest {
    /**
     * Resolved against the working directory and never cleared, so a test can only check the lines
     * added after it starts.
     */
    private final Path log = Path.of("cluster_status.log");
    private TestingServer server;
    private ZooKeeper zk;

    @Before
    public void start() throws Exception {
        server = new TestingServer();
        // Set before any test body builds a scheduler, so the server's address is available from
        // system properties.
        System.setProperty("zookeeper.address", server.getConnectString());
        zk = new ZooKeeper(server.getConnectString(), 5000, event -> { });
    }

    @After
    public void stop() throws Exception {
        zk.close();
        server.close();
    }

    private void startScheduler() throws Exception {
        ClusterScheduler scheduler = new ClusterScheduler();
        scheduler.connect();
        scheduler.manageCluster();
    }

    private void create(String path) throws Exception {
        zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    private String count(String agent) throws Exception {
        // Yields null while an agent has no task node yet, which lets waitFor poll before the
        // count is written. Bytes are decoded with the platform default charset.
        return zk.exists("/tasks/" + agent, false) == null ? null : new String(zk.getData("/tasks/" + agent, false, null));
    }

    @Test
    public void startWithNoAgentsMakesBothPathsAndWaits() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the printed text visible at once, and the finally block restores stdout
        // even if startup throws.
        System.setOut(new PrintStream(printed, true));
        try {
            startScheduler();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("Waiting for Agents to join..."));
        assertTrue(zk.getChildren("/nodes", false).isEmpty());
        assertTrue(zk.getChildren("/tasks", false).isEmpty());
    }

    @Test
    public void splitsTenWorkersAndLogsEachAssignment() throws Exception {
        create("/nodes");
        List<String> agents = List.of("a", "b", "c"), counts = new ArrayList<>();
        for (String agent : agents) {
            create("/nodes/" + agent);
        }
        int before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        startScheduler();
        List<String> added = Files.readAllLines(log);
        // For example, if the file held 6 lines and now holds 9, subList(6, 9) keeps just this
        // run's three lines.
        added = added.subList(before, added.size());
        assertEquals(3, added.size());
        for (String agent : agents) {
            String count = count(agent);
            assertTrue(added.stream().anyMatch(logged -> logged.endsWith(" - Scheduled " + count + " workers on " + agent)));
            counts.add(count);
        }
        // Sorting drops any dependence on which agent gets the extra worker: ten over three agents
        // gives 3, 3 and 4.
        counts.sort(null);
        assertEquals(List.of("3", "3", "4"), counts);
    }

    @Test
    public void rebalancesWhenAgentsJoinAndLeave() throws Exception {
        create("/nodes");
        create("/nodes/a");
        create("/nodes/b");
        startScheduler();
        create("/nodes/c");
        // Rebalancing happens after startScheduler returns, so the test polls. With three agents,
        // c expects 3, and once a leaves, ten over two gives 5 each.
        waitFor("c", "3");
        zk.delete("/nodes/a", -1);
        waitFor("b", "5");
        assertEquals("5", count("c"));
    }

    private void waitFor(String agent, String expected) throws Exception {
        // Polls every 50 ms for up to 10 seconds, and the final assertion reports the last value
        // seen if time runs out.
        long deadline = System.currentTimeMillis() + 10000;
        while (!expected.equals(count(agent)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, count(agent));
    }
}
