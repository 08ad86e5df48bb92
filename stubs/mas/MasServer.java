/*
 * Stand-in for the MAS update server, which can't be had here. It listens on loopback and
 * answers from a folder of app releases: the folder's name is the mobilet's id, each subfolder
 * one version of the whole app, named by its version (dot-separated numbers, so 1.10 is newer
 * than 1.9) and holding its Info.txt.
 *   mobiletMeta?reqJson={"mobiletId":...}      -> {"result":"0","responseData":<newest Info.txt>},
 *                                                 or {"result":"1"} for an unknown mobilet
 *   downloadMobiletDiff?reqJson={"mobilet":...,"localVer":...}
 *                                              -> a zip with one top folder holding the newest
 *                                                 release's files that are new or differ from
 *                                                 release localVer (all of them for an unknown one)
 * The app sends mobiletMeta's JSON unencoded, so the request line is read here, not by an HTTP
 * library that would refuse it.
 */
package mas;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MasServer {
	private final File releases;
	private final ServerSocket socket;

	public MasServer(File releases) throws IOException {
		this.releases = releases;
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "MasServer");
		thread.setDaemon(true);
		thread.start();
	}

	/** The address for HttpUtil.MAS_SERVER. */
	public String url() {
		return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/mas-b2c/mobile/";
	}

	private void serve() {
		while (true) {
			try (Socket client = socket.accept()) {
				String[] request = readLine(client.getInputStream()).split(" ");
				while (!readLine(client.getInputStream()).isEmpty()) {
					// headers are not needed
				}
				answer(request.length > 1 ? request[1] : "", client.getOutputStream());
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void answer(String target, OutputStream out) throws IOException {
		int query = target.indexOf("?reqJson=");
		String path = query < 0 ? target : target.substring(0, query);
		JsonObject req = query < 0 ? new JsonObject()
				: JsonParser.parseString(URLDecoder.decode(target.substring(query + 9), "UTF-8")).getAsJsonObject();
		if (path.endsWith("/mobiletMeta")) {
			File newest = newest(req.get("mobiletId").getAsString());
			JsonObject body = new JsonObject();
			body.addProperty("result", newest == null ? "1" : "0");
			if (newest != null) {
				body.add("responseData", JsonParser.parseString(new String(Files.readAllBytes(new File(newest, "Info.txt").toPath()), StandardCharsets.UTF_8)));
			}
			respond(out, "200 OK", "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.endsWith("/downloadMobiletDiff")) {
			File newest = newest(req.get("mobilet").getAsString());
			if (newest != null) {
				respond(out, "200 OK", "application/zip", diff(newest, new File(releases, req.get("localVer").getAsString())));
				return;
			}
		}
		respond(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** The newest release of the mobilet, or null when this server doesn't know it. */
	private File newest(String mobiletId) {
		File[] versions = releases.listFiles(File::isDirectory);
		if (!releases.getName().equals(mobiletId) || versions == null || versions.length == 0) {
			return null;
		}
		return Arrays.stream(versions).max(Comparator.comparing((File f) -> Arrays.stream(f.getName().split("\\.")).mapToLong(Long::parseLong).toArray(), Arrays::compare)).get();
	}

	/** The diff zip: the files of release newest that are new or differ from those of release local. */
	protected byte[] diff(File newest, File local) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(newest.toPath())) {
			String top = newest.getName() + "/";
			zip.putNextEntry(new ZipEntry(top));
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			for (Path file : files) {
				String name = newest.toPath().relativize(file).toString().replace(File.separatorChar, '/');
				Path old = new File(local, name).toPath();
				byte[] content = Files.readAllBytes(file);
				if (!Files.isRegularFile(old) || !Arrays.equals(content, Files.readAllBytes(old))) {
					zip.putNextEntry(new ZipEntry(top + name));
					zip.write(content);
				}
			}
		}
		return bytes.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}
}
