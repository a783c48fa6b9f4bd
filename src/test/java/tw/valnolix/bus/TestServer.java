package tw.valnolix.bus;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import busserver.BusServer;

/**
 * The stand-in bus server for tests (a rule, or start() and stop()): started on the server_url
 * setting's port, on a fresh copy of the sample data that a test may edit.
 */
public class TestServer extends ExternalResource {
	public Path data;
	private BusServer server;

	@Override
	protected void before() throws IOException {
		start();
	}

	@Override
	protected void after() {
		stop();
	}

	public void start() throws IOException {
		if (data == null) {
			data = Files.createTempFile("bus-data", ".txt");
			data.toFile().deleteOnExit();
		}
		Files.copy(Paths.get("stubs/server/sample-data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
		server = BusServer.start(port, data);
	}

	// 改寫資料檔（例如移動公車），伺服器下一個請求即重讀
	public void replace(String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		if (!text.contains(from))
			throw new IllegalArgumentException(from);
		Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
		Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 5000));
	}

	public void stop() {
		if (server != null)
			server.stop();
		server = null;
	}
}
