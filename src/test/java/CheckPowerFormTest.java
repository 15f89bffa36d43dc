/*
 * Tests CheckPowerForm end to end by launching it as a separate Java process whose working folder
 * holds its CheckPowerForm.conf, then comparing its combined output and exit code. One H2 TCP
 * server, started once for the class, serves a database built from task.sql and holding two task
 * numbers. Each test writes its own configuration file into a fresh per-test folder, or leaves it
 * absent, before calling run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CheckPowerForm as its users do, in a child JVM in a fresh folder, against an H2 server
 * that holds the shipped schema.
 */
public class CheckPowerFormTest {
	@ClassRule
	public static TemporaryFolder dbFolder = new TemporaryFolder();
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	static Server server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		String baseDir = dbFolder.getRoot().getAbsolutePath();
		// The embedded connection is closed by the end of this block, before the TCP server opens
		// the same database file.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + baseDir + "/powerform-db1", "sa", "CHANGE_ME")) {
			RunScript.execute(conn, Files.newBufferedReader(Paths.get("src/main/resources/task.sql")));
			PreparedStatement ps = conn.prepareStatement("INSERT INTO task (TaskNumber) VALUES (?)");
			for (String taskNumber : new String[] {"T-1001", "T-1002"}) {
				ps.setString(1, taskNumber);
				ps.executeUpdate();
			}
		}
		// Port 0 lets the server pick any free port; the configurations written later use the port
		// it actually got.
		server = Server.createTcpServer("-tcpPort", "0", "-baseDir", baseDir).start();
		port = server.getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the program in workDir and returns what it prints on stdout and stderr, then "exit N". */
	String run(String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath, so the child finds the same program
		// and driver classes.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "CheckPowerForm");
		pb.command().addAll(Arrays.asList(args));
		Process p = pb.directory(workDir.getRoot()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a full output pipe cannot stall the child.
		String out = new String(p.getInputStream().readAllBytes());
		return out + "exit " + p.waitFor();
	}

	@Test
	public void checksReferenceNumber() throws Exception {
		Path conf = workDir.getRoot().toPath().resolve("CheckPowerForm.conf");
		// Only address and port are given; the expected true answer relies on the program filling
		// in the other connection settings itself.
		Files.writeString(conf, "Version=v1.00\nDBIpAddr=127.0.0.1\nDBPortNo=" + port + "\n");
		assertEquals("retValue: true\nexit 0", run("T-1001"));
		assertEquals("retValue: false\nexit 0", run("T-9999"));
	}

	@Test
	public void createsDefaultConfiguration() throws Exception {
		Path conf = workDir.getRoot().toPath().resolve("CheckPowerForm.conf");
		assertEquals("CheckPowerForm configuration file is missing.\n"
				+ "Creating default configuration...\n"
				+ "Creation of default configuration completed.\n"
				+ "CheckPowerForm ticketno\nexit 0", run());
		String written = Files.readString(conf);
		// endsWith lets the file carry extra text before the settings; the file content is the
		// failure message.
		assertTrue(written, written.endsWith("Version=v1.00\nDBIpAddr=192.168.0.220\nDBName=powerform-db1\n"
				+ "DBPortNo=1433\nDBUserName=sa\nDBPasswd=CHANGE_ME\n"));
	}

	@Test
	public void rewritesOutdatedConfigurationWithValuesRead() throws Exception {
		Path conf = workDir.getRoot().toPath().resolve("CheckPowerForm.conf");
		// Keys are lower-case and the version is older; the expected rewrite keeps these values
		// under the canonical key names.
		Files.writeString(conf, "Version=v0.9\ndbipaddr=127.0.0.1\ndbname=powerform-db1\n"
				+ "dbportno=" + port + "\ndbusername=sa\ndbpasswd=CHANGE_ME\n");
		assertEquals("retValue: true\nexit 0", run("T-1002"));
		String written = Files.readString(conf);
		assertTrue(written, written.endsWith("Version=v1.00\nDBIpAddr=127.0.0.1\nDBName=powerform-db1\n"
				+ "DBPortNo=" + port + "\nDBUserName=sa\nDBPasswd=CHANGE_ME\n"));
	}

	@Test
	public void refusedConnectionAnswersFalse() throws Exception {
		Path conf = workDir.getRoot().toPath().resolve("CheckPowerForm.conf");
		// The server rejects this password, so the expected answer is false with exit code 1.
		Files.writeString(conf, "Version=v1.00\nDBIpAddr=127.0.0.1\nDBPortNo=" + port + "\nDBPasswd=wrong\n");
		assertEquals("retValue: false\nexit 1", run("T-1001"));
	}
}
